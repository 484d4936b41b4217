/*
 * Joins a list of phrases into one value phrase whose text and expression are the members' results
 * concatenated in list order, and whose cell and field checks are true as soon as any member's
 * check is true. Its value type is always null, so any two compute phrases count as the same type.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;

import java.util.List;

class ComputePhrase extends IValuePhrase {
	private List<Phrase> phraseList;
	public ComputePhrase(List<Phrase> phraseList) {
		this.phraseList = phraseList;
	}
	
	public String toString() {
		String str = "";
		for(Phrase phrase:phraseList) {
			str += phrase.toString();
		}
		return str;
	}

	public IType getValueType() {
		return null;
	}
	
	public boolean isSameType(IValuePhrase other) {
		if(other instanceof ComputePhrase) {
			if(getValueType()==other.getValueType()) return true;
			return false;
		}else {
			return false;
		}
	}

	/**
	 * With an empty phrase list the loop never runs and the result stays null.
	 */
	public String toExpression(Parameter param) {
		String result = null;
		for(Phrase phrase:phraseList) {
			if(result==null) {
				result = phrase.toExpression(param);
			}else {
				result += phrase.toExpression(param);
			}
		}
		return result;
	}

	public boolean containCell() {
		for(Phrase phrase:phraseList) {
			if(phrase.containCell()) return true;
		}
		return false;
	}
	public boolean containField() {
		for(Phrase phrase:phraseList) {
			if(phrase.containField()) return true;
		}
		return false;
	}
	public boolean containCellOrField() {
		for(Phrase phrase:phraseList) {
			if(phrase.containCellOrField()) return true;
		}
		return false;
	}
	public String getWordName() {
		return null;
	}
}
