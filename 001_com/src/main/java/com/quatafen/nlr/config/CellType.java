/*
 * Type descriptor of kind CELL that reports itself as not a basic data type.
 */
package com.quatafen.nlr.config;

/**
 * 网格型数据
 *
 */
public class CellType extends IType {
	
	/**
	 * 网格型数据
	 */
	public int getKind() {
		return CELL;
	}

	//是否是基础数据类型（字符串、浮点、日期、逻辑）
	public boolean isNormalType() {
		return false;
	}
}
