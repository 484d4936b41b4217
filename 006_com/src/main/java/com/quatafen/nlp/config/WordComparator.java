/*
 * Orders words longest name first, then by String.compareTo, so "abc" sorts before "ab".
 */
package com.quatafen.nlp.config;

import java.util.Comparator;

public class WordComparator implements Comparator<Word> {

	@Override
	public int compare(Word w1, Word w2) {
		String name1 = w1.getName();
		String name2 = w2.getName();
		
		int len1 = name1.length();
		int len2 = name2.length();
		if (len1 > len2) {
			return -1;
		} else if (len1 < len2) {
			return 1;
		} else {
			return name1.compareTo(name2);
		}
	}

}
