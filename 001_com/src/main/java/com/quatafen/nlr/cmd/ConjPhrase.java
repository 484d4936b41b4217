/*
 * Joins a left and a right value phrase with a conjunction word, giving left, conjunction, right
 * for both display text and expressions. The type starts as the lexicon's boolean type and changes
 * only through setType. Both sides are filled in after construction through the setters, and
 * toString, toExpression and the left-value methods read them directly, so both must be set before
 * those are called.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.ConjWord;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Lexicon;
import com.quatafen.nlr.config.Parameter;

class ConjPhrase extends IValuePhrase {
	private IType type;
	private ConjWord conjWord;
	private IValuePhrase leftPhrase;
	private IValuePhrase rightPhrase;
	public ConjPhrase(Lexicon lexicon, ConjWord conjWord) {
		super();
		this.conjWord = conjWord;
		type = lexicon.getBoolType();
	}
	
	public String toString() {
		return leftPhrase.toString()+conjWord.getName()+rightPhrase.toString();
	}
	
	public void setType(IType type) {
		this.type = type;
	}

	public boolean isBoolType() {
		return true;
	}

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
	 * The phrase is offered to the left side first; only if the left side accepts it is it also
	 * passed to the right side, whose own answer is ignored, so the result reflects the left side
	 * alone.
	 */
	public boolean setLeftValuePhrase(IValuePhrase phrase) {
		if(leftPhrase.setLeftValuePhrase(phrase)) {
			rightPhrase.setLeftValuePhrase(phrase);
			return true;
		}else {
			return false;
		}
	}

	/**
	 * The right side is checked first; the left side is asked only when the right has no match,
	 * and its answer is returned as is.
	 */
	public boolean containCell() {
		if(rightPhrase.containCell()) return true;
		if(leftPhrase!=null) return leftPhrase.containCell();
		return false;
	}
	public boolean containField() {
		if(rightPhrase.containField()) return true;
		if(leftPhrase!=null) return leftPhrase.containField();
		return false;
	}
	public boolean containCellOrField() {
		if(rightPhrase.containCellOrField()) return true;
		if(leftPhrase!=null) return leftPhrase.containCellOrField();
		return false;
	}

	public String toExpression(Parameter param) {
		String leftExp = leftPhrase.toExpression(param);
		String rightExp = rightPhrase.toExpression(param); 
		// The conjunction is always rendered with false for its data-set-name flag, whatever the
		// parameter says.
		return leftExp+conjWord.toExpression(false)+rightExp;
	}

	public IType getValueType() {
		return type;
	}
	/**
	 * Counts as the same type only for another conjunction phrase holding the identical type
	 * object.
	 */
	public boolean isSameType(IValuePhrase other) {
		if(other instanceof ConjPhrase) {
			if(getValueType()==other.getValueType()) return true;
			return false;
		}else {
			return false;
		}
	}
}
