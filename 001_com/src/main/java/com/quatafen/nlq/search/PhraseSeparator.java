/*
 * Stands for a phrase-boundary piece of the sentence during tokenizing. It carries exactly one
 * PhraseEndWord, built lazily from its own text, whatever index is asked for.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Word;

/**
 * 定义分组词。
 * 此类对象仅仅用于Tokenizer处理时使用，是中间对象，不包含在最终的单元数组中。
 */
class PhraseSeparator extends Unit {
	public PhraseSeparator(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}
	
	public Word getWord(int i) {
		if (selectedWord == null) {
			selectedWord = new PhraseEndWord(getName());
		}
		
		return selectedWord;
	}
	
	public void selectWord(int pos) {
		if (selectedWord == null) {
			selectedWord = new PhraseEndWord(getName());
		}
	}
	
	/**
	 * Always 0, since this unit has only one word.
	 */
	public int getSelectedPos() {
		return 0;
	}
}
