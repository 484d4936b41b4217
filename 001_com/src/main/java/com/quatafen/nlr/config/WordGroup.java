package com.quatafen.nlr.config;

/**
 * 词组对象，包含有相同词名的所有词
 *
 */
public class WordGroup implements Comparable<WordGroup> {
	// 相同词名的词
	private Word[] words;

	/**
	 * 构造词组对象
	 * @param words 词数组
	 */
	public WordGroup(Word[] words) {
		this.words = words;
	}

	/**
	 * 构造词组对象
	 * @param word 包含的词对象
	 */
	public WordGroup(Word word) {
		this.words = new Word[]{word};
	}

	/**
	 * 读取词的个数
	 * @return 词个数
	 */
	public int getWordCount() {
		return words.length;
	}

	/**
	 * 读取指定位置的词
	 * @param i 索引号
	 * @return 词
	 */
	public Word getWord(int i) {
		return words[i];
	}

	/**
	 * 读取所有的词
	 * @return 词数组
	 */
	public Word[] getWords() {
		return words;
	}
	
	/**
	 * 读取词名
	 * @return 词名
	 */
	public String getWordName() {
		// Assumes the group holds at least one word, and all words share this name.
		return words[0].getName();
	}

	/**
	 * 比较词名
	 * @param another WordGroup
	 * @return 比较结果
	 */
	public int compareTo(WordGroup another) {
		// Uses plain String ordering, not Lexicon.compareName, so it may disagree with
		// Word.compareTo.
		return words[0].getName().compareTo(another.words[0].getName());
	}
}
