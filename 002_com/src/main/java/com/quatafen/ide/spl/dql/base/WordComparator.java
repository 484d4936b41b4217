package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.spl.dql.GMDql;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class WordComparator implements Comparator {
	/**
	 * 名称
	 */
	public static final byte TYPE_NAME = 0;

	/**
	 * 类型
	 */
	public static final byte TYPE_KIND = 1;

	/**
	 * 表
	 */
	public static final byte TYPE_TABLE = 2;

	/**
	 * 字段
	 */
	public static final byte TYPE_FIELD = 3;

	/**
	 * 字段类型
	 */
	public static final byte TYPE_TYPE = 4;

	/**
	 * 类型
	 */
	protected byte type;
	/**
	 * 排列方式升续或降序
	 */
	protected boolean desc;

	/**
	 * 构造函数
	 * 
	 * @param type
	 *            byte
	 * @param desc
	 *            boolean
	 */
	public WordComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	/**
	 * 构造函数
	 * 
	 * @param type
	 *            byte
	 */
	public WordComparator(byte type) {
		this.type = type;
		desc = false;
	}

	/**
	 * 比较o1,o2
	 * 
	 * @param o1
	 *            Object
	 * @param o2
	 *            Object
	 * @return int 0 : 相等 负数:o1<o2 正数:o1>o2
	 */
	public int compare(Object o1, Object o2) {
		// Stays 0 when the type is TYPE_FIELD, TYPE_TYPE or unknown, so such comparators
		// report two non-null words equal.
		int result = 0;
		// Nulls sort after all non-null words; two nulls are equal.
		if (o1 == null) {
			result = (o2 == null) ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			Word w1 = (Word) o1;
			Word w2 = (Word) o2;
			switch (type) {
			case TYPE_NAME:
				result = w1.compareTo(w2);
				break;
			case TYPE_KIND:
				String typeName1 = GMDql.getWordTypeName(w1);
				String typeName2 = GMDql.getWordTypeName(w2);
				// A missing type name sorts after any present name, matching the null rule for
				// words.
				if (typeName1 == null) {
					result = typeName2 == null ? 0 : 1;
				} else if (typeName2 == null) {
					result = -1;
				} else {
					// Collation uses the default locale, so the order of kind names follows the
					// user's language.
					result = Collator.getInstance(Locale.getDefault()).compare(
							typeName1, typeName2);
				}
				break;
			case TYPE_TABLE:
				typeName1 = GMDql.getWordTableName(w1);
				typeName2 = GMDql.getWordTableName(w2);
				// The table name is compared with the same null-last and collator rules as the
				// kind name.
				if (typeName1 == null) {
					result = typeName2 == null ? 0 : 1;
				} else if (typeName2 == null) {
					result = -1;
				} else {
					result = Collator.getInstance(Locale.getDefault()).compare(
							typeName1, typeName2);
				}
				break;
			}

		}
		// Negating reverses every case, including nulls, which then sort first.
		if (desc) {
			result = -result;
		}
		return result;
	}

	/**
	 * 比较int大小
	 * 
	 * @param i1
	 *            int
	 * @param i2
	 *            int
	 * @return int
	 */
	private int compareInt(int i1, int i2) {
		if (i1 == i2) {
			return 0;
		} else if (i1 > i2) {
			return 1;
		} else {
			return -1;
		}
	}

}
