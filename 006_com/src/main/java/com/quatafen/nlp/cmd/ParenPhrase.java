/*
 * Represents a parenthesised or bracketed group of phrases built from a ParenWord. When the group
 * holds exactly one phrase, the type and left-value queries are forwarded to that phrase; with
 * zero or several phrases they answer false or null. toString and toExpression rebuild the text
 * with a normalised '(' or '[' opener and its matching closer.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.IType;

import java.util.List;

class ParenPhrase extends IValuePhrase{
	private ParenWord parenWord;	//小括号
	private List<Phrase> phraseList;	//词组
	
	public ParenPhrase(ParenWord parenWord) {
		this.parenWord = parenWord;
		// The same list object the word holds is kept, so changes made through either one are seen
		// by both.
		phraseList = parenWord.getPhraseList();
	}
	
	public String toString() {
		String str = String.valueOf(getParen());
		for (Phrase phrase : phraseList) {
			str += phrase.toString();
		}
		return str + getRightParen();
	}
	
	/**
	 * Full-width '（' and '(' both give '('; any other character is reported as '['.
	 */
	public char getParen() {
		char c = parenWord.getParen();
		if (c == '(' || c == '（') {
			return '(';
		} else {
			return '[';
		}
	}
	
	public char getRightParen() {
		char c = getParen();
		if (c == '(' || c == '（') {
			return ')';
		} else {
			return ']';
		}
	}

	public List<Phrase> getPhraseList() {
		return phraseList;
	}

	public void setPhraseList(List<Phrase> phraseList) {
		this.phraseList = phraseList;
	}
	
	public ParenWord getParenWord() {
		return parenWord;
	}

	public String getWordName() {
		throw new RuntimeException();
	}
	
	public boolean isBoolType() {
		if (phraseList.size() == 1) {
			Phrase phrase = phraseList.get(0);
			return phrase.isBoolType();
		} else {
			return false;
		}
	}

	public boolean isBracket() {
		return parenWord.isBracket();
	}

    public boolean hasLeftValuePhrase() {
    	if (phraseList.size() == 1) {
    		// Assumes the sole phrase is an IValuePhrase; any other Phrase subclass makes this
    		// cast throw.
    		IValuePhrase phrase = (IValuePhrase) phraseList.get(0);
            return phrase.hasLeftValuePhrase();
    	} else {
    		return false;
    	}
    }

    public boolean setLeftValuePhrase(IValuePhrase leftPhrase) {
    	if (phraseList.size() == 1) {
    		IValuePhrase phrase = (IValuePhrase) phraseList.get(0);
            return phrase.setLeftValuePhrase(leftPhrase);
    	} else {
    		return false;
    	}
    }

    public IType getValueType() {
    	if (phraseList.size() == 1) {
    		IValuePhrase phrase = (IValuePhrase) phraseList.get(0);
            return phrase.getValueType();
    	} else {
    		return null;
    	}
    }
    
	public boolean isSameType(IValuePhrase valuePhrase) {
		if (valuePhrase instanceof ParenPhrase) {
			// Types are compared by reference, so two multi-phrase groups, which both yield null,
			// count as the same.
			if (getValueType() == valuePhrase.getValueType()) {
				return true;
			}
		}
		return false;
	}

	public String toExpression() {
		// A lone method phrase in round parentheses is emitted without the surrounding pair;
		// otherwise '[' with phrases a and b gives "[" + a's expression + b's expression + "]".
		if (phraseList.size() == 1 && !isBracket()) {
			Phrase phrase = phraseList.get(0);
			if (phrase instanceof MethodPhrase) {
				return phrase.toExpression();
			}
		}
		
		String exp = String.valueOf(getParen());
		for (Phrase phrase : phraseList) {
			exp += phrase.toExpression();
		}
		exp += getRightParen();
		return exp;
	}
	
	public boolean isHasLeftSeparator() {
		return parenWord.isHasLeftSeparator();
	}
}
