/*
 * Names a parameter of a call and carries the value phrase bound to it. Its type, boolean test and
 * Parameter all come from the ParamWord. Its expression is the attached value phrase's expression,
 * so setValuePhrase must be called before toExpression. It is never a valid left value, and
 * isMatch always returns false.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.BoolType;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Parameter;

/**
 * 参数值不是在这里设计
 *
 */
class ParamPhrase extends Phrase {
	private ParamWord paramWord;

	private IValuePhrase valuePhrase;

	public ParamPhrase(ParamWord paramWord) {
		this.paramWord = paramWord;
	}

	public String toString() {
		return paramWord.getName();
	}

	public ParamWord getParamWord() {
		return paramWord;
	}

	public void setParamWord(ParamWord paramWord) {
		this.paramWord = paramWord;
	}

	public IType getValueType() {
		return paramWord.getValueType();
	}

	public boolean isBoolParam() {
		// Boolean exactly when the word's value type is a BoolType instance.
		return getValueType() instanceof BoolType;
	}

	public Parameter getParameter() {
		return paramWord.getParameter();
	}

	public String getWordName() {
		return paramWord.getName();
	}

	// 不能判断，需要参数是第几个
	public boolean isMatch(Parameter parameter) {
		return false;
	}

	public boolean isValidLeftValue() {
		return false;
	}

	public IValuePhrase getValuePhrase() {
		return valuePhrase;
	}

	public void setValuePhrase(IValuePhrase valuePhrase) {
		this.valuePhrase = valuePhrase;
	}

	public String toExpression() {
		// Renders only the bound value. The parameter's own name does not appear in the
		// expression.
		return valuePhrase.toExpression();
	}
}
