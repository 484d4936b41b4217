/*
 * Wraps an array of candidate words without copying it. Groups are ordered by their first word's
 * name using plain String.compareTo, not Word's collation.
 */
package com.quatafen.dm.query.search;

public class WordGroup implements Comparable<WordGroup>{
	private Word[] words;
	public WordGroup(Word[] words) {
		this.words = words;
	}
	public WordGroup(Word word){
		words=new Word[1];
		words[0]=word;
	}
	public int getWordCount() {
		return words.length;
	}
	public Word getWord(int i){
		return words[i];
	}
	public Word[] getWords() {
		return words;
	}
	public String getWordName(){
		return words[0].getName();
	}
	public int compareTo(WordGroup another) {
		return this.words[0].getName().compareTo(another.words[0].getName());
	}
}
