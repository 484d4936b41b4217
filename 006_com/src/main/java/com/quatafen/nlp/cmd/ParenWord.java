/*
 * Lexical word for an opening parenthesis or bracket, together with the phrases parsed inside it
 * and whether a separator came before it.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.Word;

import java.util.List;

import org.json.JSONException;

//小括号词
@SuppressWarnings("serial")
class ParenWord extends Word {
	private char paren;			//小括号
	private List<Phrase> phraseList;	//词组
	private boolean hasLeftSeparator;	//词前是否有分隔符，有类似于多格式
	
	public ParenWord(char paren, List<Phrase> phraseList, boolean hasLeftSeparator) {
		// Full-width '（' is normalised to '('; every other character is stored unchanged.
		if (paren == '（') {
			this.paren = '(';
		} else {
			this.paren = paren;
		}
		this.phraseList = phraseList;
		this.hasLeftSeparator = hasLeftSeparator;
	}
	
	public Object deepClone() {
		throw new RuntimeException();
	}
	
	public String toJSONString() throws JSONException {
		return name;
	}
	
	public boolean isBracket() {
		if (paren == '[') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null phrase list yields just the pair, such as "()"; only '[' closes with ']', and any
	 * other opener closes with ')'.
	 */
	public String toExpression() {
		String exp = String.valueOf(paren);
		if (phraseList != null) {
			for (Phrase phrase : phraseList) {
				exp += phrase.toExpression();
			}
		}
		
		if (isBracket()) {
			return exp + ']';
		} else {
			return exp + ')';
		}
	}

	public char getParen() {
		return paren;
	}

	public List<Phrase> getPhraseList() {
		return phraseList;
	}

	public boolean isHasLeftSeparator() {
		return hasLeftSeparator;
	}

	public void setHasLeftSeparator(boolean hasLeftSeparator) {
		this.hasLeftSeparator = hasLeftSeparator;
	}
}
