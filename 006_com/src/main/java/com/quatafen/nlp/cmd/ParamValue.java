/*
 * Holds a scanned parameter value expression together with the index of the phrase after it, where
 * scanning can continue.
 */
package com.quatafen.nlp.cmd;

/**
 * 扫描到的参数值及其后面的短语位置
 *
 */
class ParamValue {
	private String value; // 参数值表达式
	private int nextIndex; // 参数值右侧的短语索引

	public ParamValue(String value, int nextIndex) {
		this.value = value;
		this.nextIndex = nextIndex;
	}

	public String getValue() {
		return value;
	}

	public int getNextIndex() {
		return nextIndex;
	}
}
