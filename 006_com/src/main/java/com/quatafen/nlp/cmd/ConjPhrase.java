/*
 * Represents a conjunction that joins a left and a right value phrase into one condition. Both
 * sides must be set before toString, toExpression, hasLeftValuePhrase or setLeftValuePhrase is
 * called, since each of these reads them. The expression is the left expression, the conjunction
 * word's expression and the right expression, joined without spaces. The value type starts as the
 * lexicon's bool type and can be replaced with setType, while getType always reports the condition
 * type.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.ConjWord;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Lexicon;

// 连接条件
class ConjPhrase extends IValuePhrase {
	private IType type;
	private ConjWord conjWord;
	private IValuePhrase leftPhrase;
	private IValuePhrase rightPhrase;

	public ConjPhrase(Lexicon lexicon, ConjWord conjWord) {
		this.conjWord = conjWord;
		type = lexicon.getBoolType();
	}

	@Override
	public String toString() {
		return leftPhrase.toString() + conjWord.getName() + rightPhrase.toString();
	}

	public void setType(IType type) {
		this.type = type;
	}

	public boolean isBoolType() {
		return true;
	}

	@Override
	public String getWordName() {
		return conjWord.getName();
	}

	public ConjWord getConjWord() {
		return conjWord;
	}

	public void setConjWord(ConjWord conjWord) {
		this.conjWord = conjWord;
	}

	public IValuePhrase getLeftPhrase() {
		return leftPhrase;
	}

	public void setLeftPhrase(IValuePhrase leftPhrase) {
		this.leftPhrase = leftPhrase;
	}

	public IValuePhrase getRightPhrase() {
		return rightPhrase;
	}

	public void setRightPhrase(IValuePhrase rightPhrase) {
		this.rightPhrase = rightPhrase;
	}

	public boolean hasLeftValuePhrase() {
		return leftPhrase.hasLeftValuePhrase();
	}

	/**
	 * Offers the left value to the left side first. Only if that side accepts it is the value also
	 * passed to the right side, whose own result is ignored, so the return value is the left
	 * side's result.
	 */
	public boolean setLeftValuePhrase(IValuePhrase phrase) {
		if (leftPhrase.setLeftValuePhrase(phrase)) {
			rightPhrase.setLeftValuePhrase(phrase);
			return true;
		} else {
			return false;
		}
	}

	public String toExpression() {
		String leftExp = leftPhrase.toExpression();
		String rightExp = rightPhrase.toExpression();
		return leftExp + conjWord.toExpression() + rightExp;
	}

	public IType getType(Lexicon lexicon) {
		return lexicon.getConditionType();
	}

	public IType getValueType() {
		return type;
	}

	/**
	 * Matches only another ConjPhrase whose value type is the very same object.
	 */
	public boolean isSameType(IValuePhrase other) {
		if (!(other instanceof ConjPhrase)) {
			return false;
		}

		if (this.getValueType() == other.getValueType()) {
			return true;
		}

		return false;
	}

	public boolean needRightPhrase() {
		return true;
	}

}
