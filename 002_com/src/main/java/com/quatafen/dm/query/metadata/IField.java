package com.quatafen.dm.query.metadata;

/**
 * 字段接口
 */
public interface IField extends IRefField {
	/**
	 * 获取字段名
	 */
	public String getName();
	/**
	 * 获取字段所属的表
	 */
	public Table getTable();
	/**
	 * 获取字段参照的字段
	 */
	public Field getDim();
	/**
	 * 名称是否与指定名称相同
	 */
	public boolean isEquals(String fieldName);
	/**
	 * 获取字段是否主键
	 */
	public boolean isPrimary();
	/**
	 * 是否参照字段
	 */
	public boolean isRefField();
	/**
	 * 获取字段是否在join中使用
	 */
	public boolean isJoined();
	/**
	 * 是否聚合字段，求和、求最大值等
	 */
	public boolean isAggrField();
}
