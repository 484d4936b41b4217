/*
 * Field type: getKind reports FIELD, and it is not a normal type.
 */
package com.quatafen.nlr.config;

/**
 * 字段类型对象
 *
 */
public class FieldType extends IType {
	
	public int getKind(){
		return FIELD;
	}
	
	public boolean isNormalType(){
		return false;
	}
}
