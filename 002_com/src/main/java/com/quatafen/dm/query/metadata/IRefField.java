package com.quatafen.dm.query.metadata;

/**
 * 参照字段
 */
public interface IRefField {
	/**
	 * 获取外键参照字段的表
	 */
	public Table getRefTable();
}
