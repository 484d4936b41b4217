/*
 * Defines the word type for parentheses, reported as "括号". deepClone and toJSONString always throw
 * RuntimeException, so these words cannot be cloned or serialized.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Word;

import org.json.JSONException;

class ParenWord extends Word {
	public ParenWord() {
		super();
	}
	
	public ParenWord(String name) {
		super(name);
	}
	
	public String getWordType() {
		return "括号";
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}	
}
