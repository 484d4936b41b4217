/*
 * Bracket word. It reports its type as 括号. Both deepClone and toJSONString throw a
 * RuntimeException, so callers must not clone or serialize it.
 */
package com.quatafen.dm.query.search;

import org.json.JSONException;

/**
 * 括号词
 *
 */
class BracketWord extends Word{
	/**
	 * 构造函数
	 */
	public BracketWord(){
		
	}
	
	/**
	 * 构造函数
	 * @param name 词的名
	 */
	public BracketWord(String name){
		super(name);
	}
	
	public String getWordType(){
		return "括号";
	}
	
	public Object deepClone(){
		throw new RuntimeException();
	}
	
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}
}
