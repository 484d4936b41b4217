/*
 * Declares the string value type, whose kind is STRING.
 */
package com.quatafen.nlr.config;

/**
 * 字符串类型，在EA中表现为类
 * 
 */
public class StringType extends IType {

	/**
	 * 获取数据类型，字符串
	 * @see com.quatafen.nlr.config.IType#getKind()
	 */
	@Override
	public int getKind() {
		return STRING;
	}	
}
