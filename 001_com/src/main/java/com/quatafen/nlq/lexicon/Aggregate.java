/*
 * Holds an aggregate's name and expression text as a plain mutable pair, linked from AggrWord
 * without being serialized.
 */
package com.quatafen.nlq.lexicon;

/**
 * 聚合函数
 */
public class Aggregate {
	
	private String name;

	//表达式
	private String function;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
}
