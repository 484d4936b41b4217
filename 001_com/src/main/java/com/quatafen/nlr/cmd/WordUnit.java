/*
 * A sentence span matched by exactly one word. It answers the same queries as a group unit with
 * fixed results: a count of 1, the same word for every index, and a selection that selectWord
 * never changes.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Word;
import com.quatafen.nlr.config.WordGroup;

/**
 * 语汇单元
 *
 */
class WordUnit extends Unit {
	private Word word;
	
	public WordUnit(String sentence, int startPos, int endPos, Word word) {
		super(sentence, startPos, endPos);
		this.word = word;
	}
	
	public WordUnit(Word word) {
		this.word = word;		
	}
	
	public int getWordCount() {
		return 1;
	}
		
	public int getSelectedPos() {
		return 1;
	}
	
	public Word getSelectedWord() {
		return word;
	}
	
	public Word getWord(int i) {
		return word;
	}
	
	public void selectWord(int pos) {
	}

	// 合并成一个新的语汇组。第一个成员是自己
	public Unit addWords(WordGroup wg) {
		Word[] words = wg.getWords();
		int count = words.length;
		Word[] newWords = new Word[count + 1];
		newWords[0] = word;
		System.arraycopy(words, 0, newWords, 1, count);
		
		WordGroup wordGroup = new WordGroup(newWords);
		return new WordGroupUnit(this.sentence, startPos, endPos, wordGroup);
	}
}
