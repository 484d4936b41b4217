/*
 * Refers to a dimension table under a name, which defaults to the table's own name when no alias
 * is given, and counts as a field node.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;

public class DimNode extends INode {
	private Table table;
	private String name;

	public DimNode(Table table) {
		this.table = table;
		this.name = table.getName();
	}

	public DimNode(Table table, String aliasName) {
		this.table = table;
		if (aliasName == null) {
			this.name = table.getName();
		} else {
			this.name = aliasName;
		}
	}

	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(this.name, name);
	}

	public Field getDim() {
		// Uses the first primary key field, preferring that field's dimension when it has one; the
		// table must have at least one primary key field or get(0) throws.
		Field field = table.getPKFieldList().get(0);
		Field dim = field.getDim();
		return dim == null ? field : dim;
	}
	
	public Table getTable() {
		return table;
	}

	@Override
	public String getAliasName() {
		if (name != null) {
			int len = name.length();
			// Strips one pair of surrounding single quotes, just as Column.getAliasName does.
			if (len > 2 && name.charAt(0) == '\'' && name.charAt(len - 1) == '\'') {
				return name.substring(1, len - 1);
			}
		}

		return name;
	}

	@Override
	public boolean isFieldNode() {
		return true;
	}
}
