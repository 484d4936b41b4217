/*
 * Holds the type code, name and column names passed to the constructor; nothing changes them
 * afterwards, and getColumns returns the same array that was passed in, not a copy.
 */
package com.quatafen.trial.optimize;

/**
 * 命令行中声明的变量类型：类型编码（见Optimizer的TYPE_常量）、变量名和序表的字段名
 */
public class ParamType {
	private int type;
	private String name;
	private String[] columns;

	public ParamType(int type, String name, String[] columns) {
		this.type = type;
		this.name = name;
		this.columns = columns;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String[] getColumns() {
		return columns;
	}
}
