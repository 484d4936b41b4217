/*
 * Holds a field's name and key flag for the standard input/output layout. deepClone builds a new
 * instance and copies both values through clone.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.ide.IdeJsonObject;

/**
 * 标准输入输出格式里的字段信息类
 */
public class DataField extends IdeJsonObject {
	String name;
	boolean isKey;

	public DataField() {

	}

	public DataField(String n, boolean key) {
		name = n;
		isKey = key;
	}

	/**
	 * 获得字段名
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置字段名
	 * 
	 * @param n
	 *            String
	 */
	public void setName(String n) {
		name = n;
	}

	/**
	 * 是否是关键字
	 * 
	 * @return boolean
	 */
	public boolean isKey() {
		return isKey;
	}

	/**
	 * 设置是否是关键字
	 * 
	 * @param b
	 *            boolean
	 */
	public void setKey(boolean b) {
		isKey = b;
	}

	/**
	 * Copies the name and key flag into the given target, overwriting what the target held.
	 */
	public void clone(DataField tf) {
		tf.setName(name);
		tf.setKey(isKey);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	public Object deepClone() {
		DataField tf = new DataField();
		clone(tf);
		return tf;
	}

}
