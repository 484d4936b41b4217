/*
 * The word behind a bracket unit; it supports neither copying nor JSON output, and both calls
 * throw RuntimeException.
 */
package com.quatafen.dm.query.search;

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
