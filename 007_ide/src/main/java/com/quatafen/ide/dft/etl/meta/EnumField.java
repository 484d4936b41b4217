/*
 * Pairs a code table name with one of its fields. getExp references the field through a cell id
 * set at run time. The cell id is transient and is not copied by clone.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.ide.IdeJsonObject;

/**
 * 枚举表字段信息
 */
public class EnumField extends IdeJsonObject {
	String table;
	String field;
	transient String cellId;

	public EnumField() {

	}

	public EnumField(String t, String e) {
		table = t;
		field = e;
	}

	public void setCellId(String id) {
		this.cellId = id;
	}

	/**
	 * 获取代码表名称
	 * 
	 * @return String
	 */
	public String getTable() {
		return table;
	}

	/**
	 * 设置代码表名称
	 * 
	 * @param t
	 *            String
	 */
	public void setTable(String t) {
		table = t;
	}

	/**
	 * 获取代码字段
	 * 
	 * @return String
	 */
	public String getEnumField() {
		return field;
	}

	/**
	 * 设置代码字段
	 * 
	 * @param e
	 *            String
	 */
	public void setEnumField(String e) {
		field = e;
	}

	/**
	 * Only the table and field are copied, so the target keeps its own cellId.
	 */
	public void clone(EnumField ef) {
		ef.setTable(table);
		ef.setEnumField(field);
	}

	/**
	 * Uses the cellId set by setCellId. For example, cell "A3" and field "code" give "A3.(code)".
	 */
	public String getExp() {
		return cellId + ".(" + field + ")";
	}

	public String toString() {
		return table + "_" + field;
	}

	public Object deepClone() {
		EnumField ef = new EnumField();
		clone(ef);
		return ef;
	}

}
