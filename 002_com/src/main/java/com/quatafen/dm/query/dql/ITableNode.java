package com.quatafen.dm.query.dql;

/**
 * 表节点基类，字段节点的左端可以是表节点
 *
 */
public abstract class ITableNode extends INode {
	/**
	 * Set by subclasses; FieldNode.prepare reads it through getTableConvertor.
	 */
	protected TableConvertor tableConvertor;

	/**
	 * 判断名字是否是此表的表名或别名
	 * @param name 名字
	 * @return
	 */
	public abstract boolean isTableName(String name);

	/**
	 * 获取表的转换对象
	 * @return
	 */
	TableConvertor getTableConvertor() {
		return tableConvertor;
	}
}
