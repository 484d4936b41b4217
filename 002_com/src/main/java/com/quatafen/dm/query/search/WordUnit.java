/*
 * A text unit carrying a group of candidate words and the index of the chosen one. Adding words
 * builds a new group over a larger copied array, so groups obtained earlier keep their old
 * contents. selectWord stores the chosen word in the inherited selectedWord, which ValuePhrase
 * reads through getSelectedWord.
 */
package com.quatafen.dm.query.search;

class WordUnit extends Unit{
	private WordGroup wordGroup;

	private int selectedPos;

	public WordUnit(String expression,int start,int end,WordGroup wordGroup){
		super(expression,start,end);
		this.wordGroup=wordGroup;
	}

	/**
	 * The implicit Unit no-argument constructor leaves the expression and span unset.
	 */
	public WordUnit(Word word){
		wordGroup=new WordGroup(word);
	}
	public WordUnit(String expression,int start,int end,Word word){
		super(expression,start,end);
		wordGroup=new WordGroup(word);
	}

	public WordGroup getWordGroup() {
		return wordGroup;
	}

	public void setWordGroup(WordGroup wordGroup) {
		this.wordGroup=wordGroup;
	}

	public void addWord(Word word){
		Word[] oldWords=wordGroup.getWords();
		int count=oldWords.length;
		Word[] newWords=new Word[count+1];
		System.arraycopy(oldWords, 0, newWords, 0, count);
		newWords[count]=word;
		wordGroup=new WordGroup(newWords);
	}
	
	public void addWords(WordGroup newWordGroup){
		Word[] oldWords=wordGroup.getWords();
		Word[] words=newWordGroup.getWords();
		int c1=oldWords.length;
		int c2=words.length;
		
		Word[] newWords=new Word[c1+c2];
		System.arraycopy(oldWords, 0, newWords, 0, c1);
		System.arraycopy(words, 0, newWords, c1, c2);
		wordGroup=new WordGroup(newWords);
	}
	public int getWordCount() {
		return wordGroup.getWordCount();
	}

	public Word getWord(int i) {
		return wordGroup.getWord(i);
	}
	
	/**
	 * The index must be valid for the current group. selectedPos is 0 until the first selection.
	 */
	public void selectWord(int uIndex) {
		selectedPos=uIndex;
		selectedWord=wordGroup.getWord(uIndex);
	}
	
	public int getSelectedPos() {
		return selectedPos;
	}
}
