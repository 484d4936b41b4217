/*
 * Materialises an exists subquery. It builds a grouped DQL SELECT of the requested fields from the
 * table, filtered by the where condition, and runs it through the lexicon. The distinct rows come
 * back as a table keyed and indexed on #1..#n for membership lookups.
 */
package com.quatafen.nlq.mql;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.nlq.lexicon.Lexicon;

import java.util.List;

/**
 * exists(表名 where 条件)
 *
 */
class Exists {
	private TableNode tableNode;
	private INode where;

	public Exists(TableNode tableNode, INode where) {
		this.tableNode = tableNode;
		this.where = where;
	}

	public TableNode getTableNode() {
		return tableNode;
	}

	public INode getWhere() {
		return where;
	}

	public Table getData(Lexicon lexicon, List<String> fieldList) {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("SELECT ");
		// Clearing the alias makes field references in the where render without a table prefix,
		// matching the bare table name after FROM; the change stays on the shared table node.
		tableNode.setAliasName(null);

		int fcount = fieldList.size();
		String[] names = new String[fcount]; // 字段或字段别名
		fieldList.toArray(names);
		for (int i = 0; i < fcount; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(names[i]);
		}

		sb.append(" FROM ");
		sb.append(tableNode.getTableName());

		if (where != null) {
			sb.append(" WHERE ");
			where.toDQL(sb);
		}

		sb.append(" BY ");
		for (int i = 0; i < fcount; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(names[i]);
			// Once emitted, names become positional keys: fields a,b give SELECT a,b FROM T BY a,b
			// with keys #1,#2.
			names[i] = "#" + (i + 1);
		}

		String dql = sb.toString();
		ICursor cs = lexicon.executeDQL(dql, null);
		// No cursor or no fetched rows yields null rather than an empty table.
		if (cs == null) {
			return null;
		}

		Sequence data = cs.fetch();
		if (data == null) {
			return null;
		}

		Table table;
		if (data instanceof Table) {
			table = (Table) data;
		} else {
			table = data.derive("o");
		}
		table.setPrimary(names);
		table.createIndexTable(null);
		return table;
	}

}
