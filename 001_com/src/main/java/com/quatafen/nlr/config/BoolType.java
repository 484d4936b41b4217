/*
 * Type descriptor whose kind is the BOOL code defined in IType.
 */
package com.quatafen.nlr.config;

public class BoolType extends IType {
	
	/**
	 * 逻辑型数据
	 */
	public int getKind() {
		return BOOL;
	}
}
