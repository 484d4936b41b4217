/*
 * Represents a table in the query together with per-query state: alias, where condition and a
 * temporary list of group-by fields. The alias doubles as the prefix that field nodes build on
 * through toFieldDQL. toDQL writes the table, AS alias, WHERE and BY parts. Both getData overloads
 * clear the alias and materialise grouped data as a table keyed and indexed on #1..#n, one by
 * issuing DQL, the other through the MQL group step.
 */
package com.quatafen.nlq.mql;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.metadata.LogicMetaData;

import java.util.List;

class TableNode extends INode {
	private TableView tableView;
	private String aliasName;
	private INode where;
	private List<FieldNode> byFieldList;//临时存储分组字段

	public TableNode(TableView tableView) {
		this(tableView, null);
	}
	
	public TableNode(TableView tableView, String aliasName) {
		this.tableView = tableView;
		setAliasName(aliasName);
	}

	public TableView getTableView() {
		return tableView;
	}
	
	public String getTableName() {
		return tableView.getTableName();
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public FieldView getFieldView(String fieldName) {
		return tableView.getFieldView(fieldName);
	}
	
	public INode getWhere() {
		return where;
	}

	public void setWhere(INode where) {
		this.where = where;
	}

	public List<FieldNode> getByFieldList() {
		return byFieldList;
	}

	public void setByFieldList(List<FieldNode> byFieldList) {
		this.byFieldList = byFieldList;
	}

	/**
	 * When an alias is set only it matches, exactly, so the plain table name no longer does;
	 * without an alias the table view decides.
	 */
	public boolean isEquals(String tableName) {
		if (aliasName != null) {
			return aliasName.equals(tableName);
		} else {
			return tableView.isEquals(tableName);
		}
	}

	/**
	 * Equality is identity, which field-node chains rely on when they compare their start nodes.
	 */
	public boolean isEquals(INode node) {
		if (this == node) {
			return true;
		} else {
			return false;
		}
	}
	
	public String toFieldDQL() {
		// A null alias makes field nodes fall back to their unprefixed expressions.
		return aliasName;
	}
	
	public List<String> getPK(LogicMetaData lmd) {
		String tableName = tableView.getTableName();
		return lmd.getTableByName(tableName).getPK();
	}

	public void toDQL(StringBuffer sb) {
		sb.append(tableView.getTableName());
		if (aliasName != null) {
			sb.append(" AS ");
			sb.append(aliasName);
		}
		
		if (where != null) {
			sb.append(" WHERE ");
			where.toDQL(sb);
		}
		
		// BY fields go through toFieldDQL, so their trailing-whitespace flags are not applied
		// here.
		if (byFieldList != null) {
			sb.append(" BY ");
			for (int i = 0, count = byFieldList.size(); i < count; ++i) {
				if (i > 0) {
					sb.append(',');
				}
				
				String fieldExp = byFieldList.get(i).toFieldDQL();
				sb.append(fieldExp);
			}
		}
	}
	
	public void toHavingSPL(StringBuffer out) {
		throw new RuntimeException();
	}
	
	/**
	 * 重复聚合
	 */
	public Table getData(Lexicon lexicon, List<String> byFieldList) {
		// Dropping the alias lets where and field expressions render unprefixed against the bare
		// table name in FROM; it is not restored afterwards.
		setAliasName(null);
		
		StringBuffer sb = new StringBuffer(1024);
		sb.append("SELECT ");
		
		int fcount = byFieldList.size();
		String[] names = new String[fcount];//字段或字段别名
		byFieldList.toArray(names);
		for (int i = 0; i < fcount; ++i) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(names[i]);
		}
		
		sb.append(" FROM ");
		sb.append(getTableName());
		if (where != null) {
			sb.append(" WHERE ");
			where.toDQL(sb);
		}
		
		sb.append(" BY ");
		for (int i = 0; i < fcount; ++i) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(names[i]);
			// After emission names become #1..#n, the positional key columns of the result.
			names[i] = "#" + (i + 1);
		}
		
		String dql = sb.toString();
		ICursor cs = lexicon.executeDQL(dql, null);
		if (cs == null) return null;
		
		Sequence data = cs.fetch();
		if (data == null) return null;
		
		Table table;
		if (data instanceof Table) {
			table = (Table)data;
		} else {
			table = data.derive("o");
		}
		table.setPrimary(names);
		table.createIndexTable(null);
		return table;
	}
	
	/**
	 * 重复聚合
	 * @param gatherList 聚合表达式
	 */
	public Table getData(MQL mql, List<FieldNode> byFieldList, List<Column> gatherList) {
		setAliasName(null);
		// The caller's list is kept, so group receives this node with these by fields and later
		// toDQL calls emit them too.
		this.byFieldList = byFieldList;//直接使用原来的对象
		Sequence data = mql.group(this, gatherList);
		if (data == null) return null;
		
		Table table;
		if (data instanceof Table) {
			table = (Table)data;
		} else {
			table = data.derive("o");
		}
		
		// Keys are the first columns, one per by field: two fields give #1,#2.
		int keyCount = byFieldList.size();
		String[] names = new String[keyCount];
		for (int i = 1; i <= keyCount; ++i) {
			names[i - 1] = "#" + i;
		}
		
		table.setPrimary(names);
		table.createIndexTable(null);
		return table;
	}
	
}
