/*
 * Pairs an aggregation word with an optional count parameter. The type, position style and data
 * type are all read from the word, so aggrWord must be set before they are called.
 */
package com.quatafen.dm.query.search;

/* 用于描述聚合信息及计数信息
 */
class AggrPhrase extends Phrase {
	private AggrWord aggrWord; //聚合词
	private String countParam; // 计数参数
	
	/**
	 * 构造函数
	 * @param units 原数组
	 * @param start 短语字级别的索引位置
	 * @param end 短语字级别的索引位置结束值
	 * @param aggrWord 聚合词
	 * @param countParam 计数参数
	 */
	public AggrPhrase(Unit []units, int start, int end, AggrWord aggrWord, String countParam) {
		super(units, start, end);
		this.aggrWord = aggrWord;
		this.countParam = countParam;
	}
	
	/**
	 * Builds a phrase with no unit range, holding only the word.
	 */
	public AggrPhrase(AggrWord aggrWord) {
		this.aggrWord = aggrWord;
	}
	
	public AggrWord getAggrWord() {
		return aggrWord;
	}
	
	public void setAggrWord(AggrWord aggrWord) {
		this.aggrWord = aggrWord;
	}
	
	public String getCountParam() {
		return countParam;
	}
	
	public void setCountParam(String param) {
		this.countParam = param;
	}
	
	public int getType() {
		return aggrWord.getType();
	}
	
	public int getPositionStyle() {
		return aggrWord.getPositionStyle();
	}
	
	public String toString() {
		// The count parameter is appended directly to the word name, e.g. "top" and "5" give
		// "top5".
		if (countParam == null) {
			return aggrWord.getName();
		} else {
			return aggrWord.getName() + countParam;
		}
	}
	
	public boolean isTopAggr() {
		// Any non-null count parameter marks a top aggregation.
		if (countParam != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getDataType() {
		return aggrWord.getDataType();
	}
}
