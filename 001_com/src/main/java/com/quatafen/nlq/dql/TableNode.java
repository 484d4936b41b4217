/*
 * Table node for a metadata table: the name taken at construction answers table-prefix checks
 * through LogicMetaData.equalSymbol and serves as the alias name.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;

/**
 * 表节点，字段节点从它开始取字段
 */
public class TableNode extends ITableNode {
	private Table table;
	private String name;

	public TableNode(Table table) {
		this.table = table;
		// A null table leaves the name null.
		if (table != null) {
			this.name = table.getName();
		}
	}

	public Table getTable() {
		return table;
	}

	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(this.name, name);
	}

	boolean isSameTable(String tableName) {
		return isEquals(tableName);
	}

	@Override
	public String getAliasName() {
		return name;
	}
}
