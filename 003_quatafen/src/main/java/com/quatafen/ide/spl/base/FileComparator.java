/*
 * Orders FileInfo entries by file name, last-modified time or file type, comparing text with the
 * default locale's Collator. A null object, name or type sorts after non-null ones. The desc flag
 * negates the final result, so in descending order nulls come first.
 */
package com.quatafen.ide.spl.base;

import com.quatafen.ide.custom.FileInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 文件排序类
 */
public class FileComparator implements Comparator {
	/**
	 * 以名称为关键字
	 */
	public static final byte TYPE_NAME = 1;

	/**
	 * 以日期为关键字
	 */
	public static final byte TYPE_DATE = 2;

	/**
	 * 以类型为关键字
	 */
	public static final byte TYPE_TYPE = 3;

	/**
	 * 排序关键字
	 */
	protected byte type;

	/**
	 * 排序方法，升或降
	 */
	protected boolean desc;

	/**
	 * 设置排序关键字
	 * @param type 关键字
	 * @param desc 排序方法，升或降
	 */
	public FileComparator(byte type, boolean desc) {
		super();
		this.type = type;
		this.desc = desc;
	}

	/**
	 * 比较两个文件
	 * @param o1 文件1
	 * @param o2 文件2
	 * @return -1小于;0等于;1大于
	 */
	public int compare(Object o1, Object o2) {
		// An unrecognised type keeps result 1, so every non-null pair compares as greater, or as
		// -1 when desc is set.
		int result = 1;
		if (o1 == null) {
			result = o2 == null ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			FileInfo f1 = (FileInfo) o1;
			FileInfo f2 = (FileInfo) o2;
			String s1, s2;
			switch (type) {
			case TYPE_NAME:
				s1 = f1.getFilename();
				s2 = f2.getFilename();
				if (s1 == null) {
					result = s2 == null ? 0 : 1;
				} else if (s2 == null) {
					result = -1;
				} else {
					result = Collator.getInstance(Locale.getDefault()).compare(
							s1, s2);
				}
				break;
			case TYPE_DATE:
				long t1 = f1.getLastModified();
				long t2 = f2.getLastModified();
				// Ascending order puts older files first, e.g. time 100 before 200.
				result = new Long(t1).compareTo(new Long(t2));
				break;
			case TYPE_TYPE:
				s1 = JPanelFileFilter.getFileType(f1);
				s2 = JPanelFileFilter.getFileType(f2);
				if (s1 == null) {
					result = s2 == null ? 0 : 1;
				} else if (s2 == null) {
					result = -1;
				} else {
					result = Collator.getInstance(Locale.getDefault()).compare(
							s1, s2);
				}
				break;
			}
		}
		if (desc) {
			// Negation applies to every branch, including null handling and Collator results.
			result = -result;
		}

		return result;
	}
}
