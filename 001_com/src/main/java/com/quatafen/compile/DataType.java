/*
 * Holds a variable's type name and whether it is an array; a new instance defaults to UnknownType
 * and non-array.
 */
package com.quatafen.compile;

/**
 * 变量类型，
 * type 类型名
 * isArray 是否数组
 *
 */
public class DataType {
	public static final String UnknownType = "UnknownType";
	
	private String type;
	private boolean isArray;
	
	public String getTypeName() {
		return type;
	}
	public void setTypeName(String type) {
		this.type = type;
	}
	public boolean isArray() {
		return isArray;
	}
	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}
	
	/**
	 * Gives, for example, "int[]" for an int array, and "null" when no type name is set.
	 */
	public String toString() {
		String ret = (type == null ? "null" : type);
		if (isArray) {
			ret += "[]";
		}
		return ret;
	}
	
	/**
	 * False when no type name is set.
	 */
	public boolean isType(String typeName) {
		return (type == null ? false : type.equals(typeName));
	}
	
	public DataType() {
		this.type = UnknownType;
		this.isArray = false;
	}
	
	public DataType(String type) {
		this.type = type;
		this.isArray = false;
	}
	
	public DataType(DataType dataType) {
		this.type = dataType.type;
		this.isArray = dataType.isArray;
	}
	
	public DataType(String type, boolean isArray) {
		this.type = type;
		this.isArray = isArray;
	}
}
