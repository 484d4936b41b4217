/*
 * Wraps a SeparatorWord so that a comma, colon or semicolon can sit in a phrase list; its text,
 * word name and expression are all the word's normalised name, and it is never a valid left value.
 */
package com.quatafen.nlp.cmd;

//分割词
class SeparatorPhrase extends Phrase{
	private SeparatorWord separatorWord;	//分割词
	
	public SeparatorPhrase(SeparatorWord separatorWord) {
		this.separatorWord = separatorWord;
	}
	
	public String toString() {
		return separatorWord.getName();
	}
	
	public SeparatorWord getSeparatorWord() {
		return separatorWord;
	}

	public void setSeparatorWord(SeparatorWord separatorWord) {
		this.separatorWord = separatorWord;
	}

	public String getWordName() {
		return separatorWord.getName();
	}

	public boolean isValidLeftValue() {
		return false;
	}

	public String toExpression() {
		return separatorWord.getName();
	}
}
