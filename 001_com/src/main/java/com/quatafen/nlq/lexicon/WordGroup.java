/*
 * Wraps an array of words and reads it directly, so an empty array makes getWordName and compareTo
 * throw.
 */
package com.quatafen.nlq.lexicon;

/**
 * 可产生歧义词语的集合，该集合下的每个词语均有歧义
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
	
	public Word[] getWords(){
		return this.words;
	}
	
	public String getWordName(){
		return words[0].getName();
	}
	
	/**
	 * Orders by plain String comparison of the first words' names, not by Lexicon.collate.
	 */
	public int compareTo(WordGroup another){
		return words[0].getName().compareTo(another.words[0].getName());
	}
	
	
}
