/*
 * Table node whose fields come from a sub table; that table also decides whether a prefix in a
 * field names it.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.Table;

/**
 * 子表节点，字段从子表中取
 */
public class SubTableNode extends ITableNode {
	private Table subTable;

	public SubTableNode(Table subTable) {
		this.subTable = subTable;
	}

	public Table getSubTable() {
		return subTable;
	}

	boolean isSameTable(String tableName) {
		return subTable.isEquals(tableName);
	}
}
