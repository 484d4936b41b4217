package com.quatafen.dm.query.dql.sql;

import com.quatafen.dm.query.metadata.Field;

/**
 * 表中的字段
 *
 */
public class TableField {
	private TableNode table;
	private Field field;
	
	/**
	 * 构建表字段
	 * @param table 表
	 * @param field 字段
	 */
	public TableField(TableNode table, Field field) {
		this.table = table;
		this.field = field;
	}

	/**
	 * 取表
	 * @return
	 */
	public TableNode getTable() {
		return table;
	}

	/**
	 * 取字段
	 * @return
	 */
	public Field getField() {
		return field;
	}
	
	/**
	 * 取字段名
	 * @return
	 */
	public String getFieldName() {
		return field.getName();
	}
	
	/**
	 * 是否是相同的表
	 * @param tableField 另一个表字段
	 * @return
	 */
	public boolean isSameTable(TableField tableField) {
		// Compares by node identity, so two aliases of the same table count as different tables.
		return table == tableField.table;
	}
	
	/**
	 * 是否是相同的字段
	 * @param fieldName 另一个字段名
	 * @return
	 */
	public boolean isSameField(String fieldName) {
		// Compares names ignoring case, unlike the two-argument form, which uses SQL.equalSymbol.
		return field.getName().equalsIgnoreCase(fieldName);
	}
	
	/**
	 * 是否是相同的字段
	 * @param tableName 表名
	 * @param fieldName 字段名
	 * @return
	 */
	public boolean isSameField(String tableName, String fieldName) {
		return table.isEquals(tableName) && SQL.equalSymbol(field.getName(), fieldName);
	}
	
	/**
	 * 输出为SPL中的表达式
	 * @return
	 */
	public String toDql() {
		// Includes the whole chain of left tables, e.g. A.f1.f2 for a table reached through field
		// f1.
		return table.toDql() + '.' + field.getName();
	}

	/**
	 * 输出为SPL中表达式
	 * @param dqlBuffer 字符串缓冲区
	 */
	public void toDql(StringBuffer dqlBuffer) {
		table.toDql(dqlBuffer);
		dqlBuffer.append('.');
		dqlBuffer.append(field.getName());
	}
}
