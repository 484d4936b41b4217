package com.quatafen.dm.query.dql;

/**
 * 提供维的节点，on子句的维按名字找到序号
 *
 */
interface IOnNode {
	/**
	 * 获取指定名称的维的序号
	 * @param name 维名或别名
	 * @return 不存在时返回-1
	 */
	public int getDimIndex(String name);

	/**
	 * 获取维的个数
	 * @return
	 */
	public int getDimCount();
}
