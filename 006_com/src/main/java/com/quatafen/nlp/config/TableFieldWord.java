/*
 * Binds one natural-language name of a table field to the TableType and TableField it belongs to,
 * as built by TableType.prepare. Cloning, JSON loading and toExpression all throw; JSON output is
 * just the name.
 */
package com.quatafen.nlp.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结构化对象的操作项名称。
 * 
 */
public class TableFieldWord extends Word {
	
	private TableType tableType;
	private TableField tableField;
	
	public TableFieldWord(String name, TableType tableType, TableField tableField) {
		super(name);
		this.tableType = tableType;
		this.tableField = tableField;
	}
	
	public TableType getTableType() {
		return tableType;
	}

	public void setTableType(TableType tableType) {
		this.tableType = tableType;
	}
	
	public TableField getTableField() {
		return tableField;
	}

	public void setTableField(TableField tableField) {
		this.tableField = tableField;
	}

	/**
	 * 不支持深度克隆
	 * 
	 * @return Object
	 */
	public Object deepClone() {
		throw new RuntimeException();
	}
	
	public TableFieldWord(JSONObject jo) {
		throw new RuntimeException();
	}

	@Override
	public String toJSONString() throws JSONException {
		return name;
	}
	
	@Override
	public String toExpression() {
		throw new RuntimeException();
	}
	
	/**
	 * English output prefers idEN and falls back to the field ID when idEN is null or empty, so an
	 * empty idEN still yields getId().
	 */
	public String toString(boolean isEnglish) {
		if (isEnglish) {
			String idEN = tableField.getIdEN();
			if (idEN != null && idEN.length() > 0) {
				return idEN;
			}
		}
		return tableField.getId();
	}
	
}
