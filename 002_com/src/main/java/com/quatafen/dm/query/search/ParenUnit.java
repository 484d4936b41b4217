/*
 * A unit covering one bracket in the sentence; it always yields a single ParenWord named after its
 * text, created on first use.
 */
package com.quatafen.dm.query.search;

/**
 * 括号部分
 *
 */
class ParenUnit extends Unit {
	private boolean isLeftParen;
	
	public ParenUnit(String sentence, int startPos, int endPos, boolean isLeftParen) {
		super(sentence, startPos, endPos);
		this.isLeftParen = isLeftParen;
	}
	
	public Word getWord(int i) {
		if (selectedWord == null) {
			selectedWord = new ParenWord(getName());
		}
		return selectedWord;
	}	
	
	public void selectWord(int pos) {
		if (selectedWord == null) {
			selectedWord = new ParenWord(getName());
		}
	}
	
	/**
	 * Only one candidate word exists, so the selected position is always 0.
	 */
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
