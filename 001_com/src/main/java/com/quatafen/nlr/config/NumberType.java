/*
 * Declares the number value type, whose kind is NUMBER.
 */
package com.quatafen.nlr.config;

/**
 * 数值类型，在EA中表现为类
 * 
 */
public class NumberType extends IType {

	/**
	 * 获取类型，数值
	 * @see com.quatafen.nlr.config.IType#getKind()
	 */
	@Override
	public int getKind() {
		return NUMBER;
	}	
}
