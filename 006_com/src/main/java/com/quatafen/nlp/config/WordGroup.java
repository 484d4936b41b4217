/*
 * Wraps an array of words and orders groups by the first word's name through Lexicon.compare. The
 * array is kept as passed; an empty one makes getWordName and compareTo throw.
 */
package com.quatafen.nlp.config;

/**
 * 词组。
 * 
 */
public class WordGroup implements Comparable<WordGroup> {
	private Word[] words;

	public WordGroup(Word[] words) {
		this.words = words;
	}

	public WordGroup(Word word) {
		this.words = new Word[] { word };
	}

	public int getWordCount() {
		return words.length;
	}

	public Word getWord(int i) {
		return words[i];
	}

	public Word[] getWords() {
		return words;
	}

	public String getWordName() {
		return words[0].getName();
	}

	/*
	 * 根据第一个词的名称排列
	 */
	public int compareTo(WordGroup other) {
		return Lexicon.compare(words[0].getName(), other.words[0].getName());
	}
}
