/*
 * Marks the end of a phrase, such as punctuation; deepClone and toJSONString both throw, so it is
 * never copied or saved.
 */
package com.quatafen.dm.query.search;

import org.json.JSONException;

/**
 * 短语结束符，比如逗号、句号等标点
 */
class PhraseEndWord extends Word {
	public PhraseEndWord() {
		super();
	}

	public PhraseEndWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "短语结束符";
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
}
