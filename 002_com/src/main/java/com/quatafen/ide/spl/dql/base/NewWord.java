/*
 * Holds a keyword and the integer ID of its time slice, as public fields set by the constructor.
 */
package com.quatafen.ide.spl.dql.base;

/**
 * 关键词及其时间切片ID
 */
public class NewWord {
	public String wordName; // 关键词
	public int time;       //时间切片ID

	public NewWord(String name, int time){
		this.wordName = name;
		this.time = time;
	}

}
