/*
 * Wraps a keyword such as if, then or else so structure words can be recognized, passing the name
 * and keyword tests on to the KeyWord. It never contains a cell or field and is never a valid left
 * value. Turning it into an expression, listing it as a parameter or matching it against one
 * throws a CommandException without a message.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.KeyWord;
import com.quatafen.nlr.config.Parameter;

class KeyPhrase extends Phrase {
	private KeyWord keyWord;

	public KeyPhrase(KeyWord keyWord) {
		this.keyWord = keyWord;
	}

	public String toString() {
		return keyWord.getName();
	}

	public KeyWord getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(KeyWord keyWord) {
		this.keyWord = keyWord;
	}

	public boolean isIf() {
		return keyWord.isIf();
	}

	public boolean isThen() {
		return keyWord.isThen();
	}

	public boolean isElse() {
		return keyWord.isElse();
	}
	
	public String getWordName() {
		return keyWord.getName();
	}

	public boolean containCell() {
		return false;
	}
	public boolean containField() {
		return false;
	}
	public boolean containCellOrField() {
		return false;
	}

	@Override
	public boolean isValidLeftValue() {
		return false;
	}

	@Override
	public String toExpression(Parameter param) {
		throw new CommandException();
	}

	@Override
	public void listParam(FunctionInfo function) {
		throw new CommandException();
	}

	@Override
	public boolean isMatch(Parameter parameter) {
		throw new CommandException();
	}
}
