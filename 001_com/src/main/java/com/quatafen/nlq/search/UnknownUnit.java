/*
 * Turns a span of the sentence into a unit with one candidate word, an UnknownWord made once from
 * the span text after Lexicon.AddQuotation.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.Word;

/**
 * 不认识的词语单元。
 *
 */
class UnknownUnit extends Unit {
	/**
	 * 构造词语单元
	 * @param sentence 分句
	 * @param startPos 起始位置， >= 0
	 * @param endPos 结束位置 < sentence.length()
	 */
	public UnknownUnit(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}
	
	/**
	 * @return 返回模拟词语
	 */
	public Word getWord(int i) {
		// The index is ignored; the first call to this or selectWord creates the word and later
		// calls reuse it.
		if (selectedWord == null) {
			String name = getName();
			name = Lexicon.AddQuotation(name);
			selectedWord = new UnknownWord(name);
		}
		return selectedWord;
	}
	
	public void selectWord(int pos) {
		if (selectedWord == null) {
			String name = getName();
			name = Lexicon.AddQuotation(name);
			selectedWord = new UnknownWord(name);
		}
	}
	
	/**
	 * The only candidate sits at position 0.
	 */
	public int getSelectedPos() {
		return 0;
	}
}
