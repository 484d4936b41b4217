/*
 * Models one parenthesis in a sentence as a single-word unit. Its word is a ParenWord, built
 * lazily from the covered text. One flag marks it as left or right, so every instance is exactly
 * one of the two.
 */
package com.quatafen.dm.query.search;

class ParenthesisUnit extends SentenceUnit {
	private boolean leftParen;
	
	public ParenthesisUnit(String sentence, int startPos, int endPos, boolean isLeftParen) {
		super(sentence, startPos, endPos);
		this.leftParen = isLeftParen;
	}
	
	/**
	 * The index is ignored. The first call creates the ParenWord and later calls return that same
	 * instance.
	 */
	public Word getWord(int i) {
		if (selectedWord == null)
			selectedWord = new ParenWord( getName() );
		
		return selectedWord;
	}

	public void selectWord(int i) {
		if (selectedWord == null)
			selectedWord = new ParenWord( getName() );
	}	
	
	public int getSelectedPos() {
		return 0;
	}
	
	public boolean isLeftParen() {
		return leftParen;
	}

	public boolean isRightParen() {
		return !leftParen;
	}
}
