/*
 * Defines the word type for item separators, reported as "项分隔符". deepClone and toJSONString always
 * throw RuntimeException, so instances cannot be cloned or serialized.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Word;

import org.json.JSONException;

// 短语词汇的截止词。可能是选择的词语，不能合并
class PhraseEndWord extends Word {
	public PhraseEndWord() {
		super();
	}
	
	public PhraseEndWord(String name) {
		super(name);
	}
	
	public String getWordType() {
		return "项分隔符";
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
}
