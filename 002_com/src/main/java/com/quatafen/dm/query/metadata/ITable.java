/*
 * Read-side contract for a logical table: name matching, source object, field lookup, annex
 * tables, primary-key fields and key order.
 */
package com.quatafen.dm.query.metadata;

/**
 * 逻辑表
 */
public interface ITable {
	/**
	 * 获取表名
	 */
	public String getName();
	public boolean isEquals(String name);
	public Object getSourceObject();
	/**
	 * 获取指定字段
	 */
	public IField getField(String fieldName);
	/**
	 * 获取附表
	 */
	public TableList getAnnexTableList();
	/**
	 * 获取主键字段列表
	 */
	public FieldList getPKFieldList();
	/**
	 * 数据源是否按主键有序
	 */
	public boolean isSorted();
}
