/*
 * Base for the parsed phrase kinds: subclasses must supply the text, word name, left-value
 * validity and expression form, while the type, match, time and right-phrase queries default to
 * false or null unless overridden.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.ITime;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.Parameter;

//词组
abstract class Phrase {
	public abstract String toString();
	
	public boolean isBoolType() {
		return false;
	}
	
	public boolean isNumberPhrase() {
		return false;
	}
	
	public boolean isNativeFunction() {
		return false;
	}
	
	public boolean isField() {
		return false;
	}
	
	public abstract String getWordName();
	
	public abstract boolean isValidLeftValue();
	
	public boolean isMatch(Lexicon lexicon, Parameter param) {
		return false;
	}
	
	public boolean isTypeMatch(Lexicon lexicon, IType valueType) {
		return false;
	}
	
	public ITime getTimeValue() {
		return null;
	}
	
	public abstract String toExpression();

	public boolean needRightPhrase() {
		return false;
	}
}
