/*
 * Orders the words of the word list either by Word.compareTo or by the collated title of each
 * word's kind. Null entries sort last. When desc is set, the whole result is negated.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GMQuery;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 词列表的排序：按名称或按词的类别
 *
 */
public class WordComparator implements Comparator<Object> {
	public static final byte TYPE_NAME = 0;
	public static final byte TYPE_KIND = 1;

	protected byte type;

	protected boolean desc;

	public WordComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	public int compare(Object o1, Object o2) {
		int result;
		// Nulls come after words in ascending order. Because desc negates the result, they come
		// first when the order is descending.
		if (o1 == null) {
			result = o2 == null ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			Word w1 = (Word) o1;
			Word w2 = (Word) o2;
			if (type == TYPE_KIND) {
				result = compareText(GMQuery.getWordTypeName(w1), GMQuery.getWordTypeName(w2));
			} else {
				result = w1.compareTo(w2);
			}
		}
		return desc ? -result : result;
	}

	/**
	 * Default locale collation; a null text sorts after the others.
	 */
	private static int compareText(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : 1;
		} else if (s2 == null) {
			return -1;
		}
		// A new Collator is taken on each comparison, using the current default locale.
		return Collator.getInstance(Locale.getDefault()).compare(s1, s2);
	}
}
