/*
 * Reports a fixed word type label for item separator words, and always throws a RuntimeException
 * when asked to deep clone or to produce its JSON string.
 */
package com.quatafen.dm.query.search;

import org.json.JSONException;

/**
 * 项分隔符词
 */
class ItemSeparatorWord extends Word {
	public ItemSeparatorWord() {
		super();
	}

	/**
	 * 构造对象
	 * @param name 词名
	 */
	public ItemSeparatorWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "项分隔符";
	}
	
	public Object deepClone(){
		throw new RuntimeException();
	}
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}
}
