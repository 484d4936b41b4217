/*
 * Wraps an operator word as a phrase, passing rendering and the add and subtract tests to the
 * word. It has no value type, never matches another phrase's type and always needs a right
 * operand. ComputePhrase reads isAdd and isSubtract to choose between addx and subx.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.OperatorWord;

class OperatorPhrase extends IValuePhrase {
	private OperatorWord operatorWord;

	public OperatorPhrase(OperatorWord operatorWord) {
		this.operatorWord = operatorWord;
	}

	public String toString() {
		return operatorWord.getName();
	}

	public String toExpression() {
		return operatorWord.toExpression();
	}

	public String getWordName() {
		return operatorWord.getName();
	}

	public IType getValueType() {
		return null;
	}

	public boolean isSameType(IValuePhrase other) {
		return false;
	}

	public boolean needRightPhrase() {
		return true;
	}
	
	public boolean isAdd() {
		return operatorWord.isAdd();
	}
	
	public boolean isSubtract() {
		return operatorWord.isSubtract();
	}
}
