/*
 * Wraps a single word as a value phrase, passing its name, constness, value type and cell or field
 * checks on to that word. Expressions also come from the word, which is told by the parameter
 * whether to add the data-set name.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.DefaultValueWord;
import com.quatafen.nlr.config.FieldWord;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.config.Word;

class DataPhrase extends IValuePhrase {
	private Word word;

	public DataPhrase(Word word) {
		this.word = word;
	}

	public String toString() {
		return word.getName();
	}

	public boolean isConst() {
		return word.isConst();
	}

	public boolean isIdentiferWord() {
		return word instanceof IdentiferWord;
	}

	public IType getValueType() {
		return word.getValueType();
	}

	/**
	 * Two data phrases compare by identity of their value types; any other kind of phrase never
	 * matches.
	 */
	public boolean isSameType(IValuePhrase other) {
		if(other instanceof DataPhrase) {
			if(getValueType()==other.getValueType()) return true;
			return false;
		}else {
			return false;
		}
	}

	public String toExpression(Parameter param) {
		boolean ifAddDsName = param.isAddDataSetName();
		return word.toExpression(ifAddDsName);
	}

	public boolean isCell() {
		return word.isCell();
	}

	/**
	 * Decided by the word's class, whereas containField below asks the word's own isField.
	 */
	public boolean isField() {
		return word instanceof FieldWord;
	}

	public boolean containCell() {
		return word.isCell();
	}

	public boolean containField() {
		return word.isField();
	}

	public boolean containCellOrField() {
		if(word.isCell() || word.isField()) {
			return true;
		}else {
			return false;
		}
	}
	private boolean isDefaultValue() {
		return word instanceof DefaultValueWord;
	}
	/**
	 * A default-value word matches any parameter, skipping the constant, type and component checks
	 * of the base class.
	 */
	public boolean isMatch(Parameter parameter) {
		if(isDefaultValue()) return true;
		return super.isMatch(parameter);
	}
	public String getWordName() {
		return word.getName();
	}
}
