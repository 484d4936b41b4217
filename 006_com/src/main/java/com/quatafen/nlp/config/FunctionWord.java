/*
 * Wraps a Function as a Word: the name comes from Word, and the Function supplies the text that
 * toString returns.
 */
package com.quatafen.nlp.config;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionWord extends Word {
	private Function function;
	public FunctionWord() {
		
	}
	
	
	public FunctionWord(String name, Function function) {
		super(name);
		this.function = function;
	}


	public Function getFunction() {
		return function;
	}


	public void setFunction(Function function) {
		this.function = function;
	}

	/**
	 * Builds a new word that shares the same Function reference rather than copying it.
	 */
	public Object deepClone() {
		return new FunctionWord(name, function);
	}

	public FunctionWord(JSONObject jo) throws RuntimeException {
		throw new RuntimeException();
	}
	
	/**
	 *  只输出父类的内容
	 * @return JSONObject格式的字符串
	 * @throws JSONException
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		return jo.toString();
	}

	public String toExpression() {
		throw new RuntimeException();
	}

	/**
	 * Falls back to getId whenever isEnglish is false or the English id is null or empty; function
	 * must be set, or this throws NullPointerException.
	 */
	public String toString(boolean isEnglish) {
		String name;
		if (isEnglish) {
			name = function.getIdEN();
			if (name != null && name.length() > 0) {
				return name;
			} 
		}
		return function.getId();
	}
}
