/*
 * A sentence span whose text matched several candidate words, held as one WordGroup. The group can
 * grow by a single word or by a whole group, and each growth step replaces it with a new
 * WordGroup. selectWord then picks one candidate by position.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Word;
import com.quatafen.nlr.config.WordGroup;

/**
 *　语汇组单元
 *
 */
class WordGroupUnit extends Unit {
	private WordGroup wordGroup;
	private Word selectedWord;
	private int selectedPos;
	
	public WordGroupUnit(String sentence, int startPos, int endPos, WordGroup wordGroup) {
		super(sentence, startPos, endPos);
		this.wordGroup = wordGroup;
	}
	
	// 返回语汇组
	public WordGroup getWordGroup() {
		return wordGroup;
	}

	public void setWordGroup(WordGroup wordGroup) {
		this.wordGroup = wordGroup;
	}
	
	/**
	 * Builds an array one slot longer and swaps in a new WordGroup, leaving the old group object
	 * untouched. For example, a group of 2 words plus word X gives 3 words with X at index 2.
	 */
	public void addWord(Word word) {
		Word []words = wordGroup.getWords();
		int count = words.length;
		Word []newWords = new Word[count + 1];
		System.arraycopy(words, 0, newWords, 0, count);
		newWords[count] = word;		
		wordGroup = new WordGroup(newWords);
	}
	
	// 合并为一个新的语汇组
	public Unit addWords(WordGroup wg) {
		Word []words1 = wordGroup.getWords();
		Word []words2 = wg.getWords();
		int count1 = words1.length;
		int count2 = words2.length;
		Word []newWords = new Word[count1 + count2];
		System.arraycopy(words1, 0, newWords, 0, count1);
		System.arraycopy(words2, 0, newWords, count1, count2);
		wordGroup = new WordGroup(newWords);
		
		return this;
	}

	public int getWordCount() {
		return wordGroup.getWordCount();
	}
	
	public Word getWord(int i) {
		return wordGroup.getWord(i);
	}

	// 选择单元中的某个语汇
	public void selectWord(int pos) {
		this.selectedPos = pos;
		this.selectedWord = wordGroup.getWord(pos);
	}
	
	// 返回选中的语汇位置
	public int getSelectedPos() {
		return selectedPos;
	}
	
	// 返回选中的语汇,如果没有选中返回null
	public Word getSelectedWord() {
		return selectedWord;
	}
}
