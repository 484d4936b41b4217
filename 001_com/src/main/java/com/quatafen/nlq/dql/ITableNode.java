/*
 * Base for table-like nodes that a field chain can start from, exposing their TableConvertor.
 */
package com.quatafen.nlq.dql;

public abstract  class ITableNode extends INode  {
	protected TableConvertor tableConvertor;

	// 判断此表是否与某个表相同
	abstract boolean isSameTable(String tableName);
	
	public TableConvertor getTableConvertor(){
		return tableConvertor;
	}
}
