/*
 * Negates a following phrase. The expression is "!" before the right phrase's expression, and the
 * text is the not-word's name before the right phrase's text. The right phrase must be set before
 * either is produced. The value type is the lexicon's bool type and getType reports the condition
 * type. Because isBoolType is true, it is never a valid left value.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.NotWord;

// 非条件
class NotPhrase extends IValuePhrase {
	private IType type;
	private NotWord notWord;
	private Phrase rightPhrase;

	public NotPhrase(Lexicon lexicon, NotWord notWord) {
		this.notWord = notWord;
		type = lexicon.getBoolType();
	}

	public String toString() {
		return notWord.getName() + rightPhrase.toString();
	}

	public boolean isBoolType() {
		return true;
	}

	/**
	 * Reports true whatever the right phrase is.
	 */
	public boolean hasLeftValuePhrase() {
		return true;
	}

	public NotWord getNotWord() {
		return notWord;
	}

	public void setNotWord(NotWord notWord) {
		this.notWord = notWord;
	}

	public Phrase getRightPhrase() {
		return rightPhrase;
	}

	public void setRightPhrase(Phrase rightPhrase) {
		this.rightPhrase = rightPhrase;
	}

	public String toExpression() {
		// The right expression is prefixed as it is, with no parentheses added.
		return "!"+rightPhrase.toExpression();
	}

	public String getWordName() {
		return notWord.getName();
	}

	public IType getType(Lexicon lexicon) {
		return lexicon.getConditionType();
	}

	public IType getValueType() {
		return type;
	}

	public boolean isSameType(IValuePhrase other) {
		if (!(other instanceof NotPhrase)) {
			return false;
		}

		// Compares by reference against the other NotPhrase's bool type.
		if (this.getValueType() == other.getValueType()) {
			return true;
		}

		return false;
	}

	public boolean needRightPhrase() {
		return true;
	}
}
