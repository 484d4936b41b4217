/*
 * Represents one parenthesis character as a sentence unit. It ignores candidate indexes: the
 * selected word is one ParenWord built lazily from the unit's text, and the selected position is
 * fixed at 0.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Word;

// 表示一个左或右圆括号
class ParenUnit extends Unit {
	private boolean isLeftParen; // 是否是向左的括号
	
	public ParenUnit(String sentence, int startPos, int endPos, boolean isLeftParen) {
		super(sentence, startPos, endPos);
		this.isLeftParen = isLeftParen;
	}
	
	// 返回第i个待选词语
	public Word getWord(int i) {
		if (selectedWord==null) {
			selectedWord = new ParenWord(getName());
		}
		return selectedWord;
	}
	
	// 选择一个词语
	public void selectWord(int pos) {
		if (selectedWord==null) {
			selectedWord = new ParenWord(getName());
		}		
	}
	
	public int getSelectedPos() {
		return 0;
	}	
	
	public boolean isLeftParen() {
		return isLeftParen;
	}
	
	public boolean isRightParen() {
		return !isLeftParen;
	}
}
