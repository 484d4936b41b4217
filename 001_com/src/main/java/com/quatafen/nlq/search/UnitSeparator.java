/*
 * Stands for a separator piece of the sentence during tokenizing. It carries exactly one
 * UselessWord, built lazily from its own text, so any index and any selection position lead to
 * that same word.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.UselessWord;
import com.quatafen.nlq.lexicon.Word;

/**
 * 分割词。
 * 此类对象仅仅用于Tokenizer处理时使用，是中间对象，不包含在最终的单元数组中。
 *
 */
public class UnitSeparator extends Unit {
	public UnitSeparator(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}
	
	public Word getWord(int i) {
		if (selectedWord == null) {
			selectedWord = new UselessWord(getName());
		}
		
		return selectedWord;
	}
	
	/**
	 * pos is ignored; the call only makes sure the single word exists.
	 */
	public void selectWord(int pos) {
		if (selectedWord == null) {
			selectedWord = new UselessWord(getName());
		}
	}
	
	public int getSelectedPos() {
		return 0;
	}
}
