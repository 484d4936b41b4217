/*
 * Wraps a single lexicon word as a value phrase and classifies it by the word's runtime class. An
 * IdentifierWord counts as a native function and a field and gets the lexicon's ident type. A
 * ValueWord counts as a field when its type is an IdentType, and it yields a time value when its
 * value is an ITime. A ConstWord keeps its own value type; text and expression output are
 * delegated to the word.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.ConstWord;
import com.quatafen.nlp.config.ITime;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.ValueWord;
import com.quatafen.nlp.config.Word;

class DataPhrase extends IValuePhrase {
	private Word word; // 根据内容来定，可能是字段

	public DataPhrase(Word word) {
		this.word = word;
	}

	public String toString() {
		return word.getName();
	}

	public Word getWord() {
		return word;
	}

	@Override
	public boolean isNativeFunction() {
		if (word instanceof IdentifierWord) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isField() {
		if (word instanceof ValueWord) {
			ValueWord valueWord = (ValueWord) word;
			return valueWord.getType() instanceof IdentType;
		} else if (word instanceof IdentifierWord) {
			return true;
		}
		return false;
	}

	public IType getType(Lexicon lexicon) {
		// 如果是标识符就定为标识符，否则就是表达式，可以根据后面的内容来改变类型
		if (word instanceof IdentifierWord) {
			return lexicon.getIdentType();
		} else if (word instanceof ConstWord) {
			return word.getValueType();
		} else {
			return lexicon.getExpType();
		}
	}

	public IType getValueType() {
		return word.getValueType();
	}

	@Override
	public boolean isNumberPhrase() {
		return word.isNumber();
	}

	public boolean isSameType(IValuePhrase other) {
		if (!(other instanceof DataPhrase)) {
			return false;
		}
		// Compares by reference, so equal but distinct type objects do not match.
		if (this.getValueType() == other.getValueType()) {
			return true;
		}
		return false;
	}

	@Override
	public String getWordName() {
		return word.getName();
	}

	public String toExpression() {
		return word.toExpression();
	}
	
	public ITime getTimeValue() {
		// Returns null unless the word is a ValueWord holding an ITime. ComputePhrase uses the
		// result to choose between interval arithmetic and plain subtraction.
		if(word instanceof ValueWord) {
			ValueWord valueWord = (ValueWord)word;
			Object val = valueWord.getValue();
			if(val instanceof ITime) {
				return (ITime)val;
			}
		}
		return null;
	}
	
	
}
