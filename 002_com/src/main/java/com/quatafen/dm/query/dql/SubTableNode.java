/*
 * Aggregates a sub-table per primary key of its main table node. gather first runs prepare, which
 * builds a fresh TableConvertor and prepares only those aggregate-argument fields that start at
 * this node. It then selects the key fields and groups a cursor over the sub-table by them. The
 * result holds one row per key, with the aggregate values under the caller's names, and TableNode
 * joins it back onto its own rows.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.expression.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * 子表节点，用于形如T@Sub.sum(x)的子表聚合，子表按主表的主键汇总
 *
 */
public class SubTableNode extends ITableNode {
	private TableNode tableNode; // 主表节点
	private Table subTable; // 子表

	public SubTableNode(TableNode tableNode, Table subTable) {
		this.tableNode = tableNode;
		this.subTable = subTable;
	}

	/**
	 * 取子表
	 * @return
	 */
	public Table getSubTable() {
		return subTable;
	}

	/**
	 * 取主表节点
	 * @return
	 */
	public TableNode getTableNode() {
		return tableNode;
	}

	public boolean isTableName(String name) {
		return subTable.isEquals(name);
	}

	/**
	 * 准备子表上聚合参数用到的字段
	 * @param gatherNodes 聚合节点
	 */
	void prepare(List<GatherNode> gatherNodes) {
		// Each call replaces tableConvertor, so the fields must be prepared against the new one
		// before analyse runs.
		Context ctx = tableNode.getDQL().getContext();
		tableConvertor = new TableConvertor(subTable, ctx);

		ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
		for (GatherNode gather : gatherNodes) {
			ExpNode exp = gather.getExpNode(this);
			if (exp != null) {
				exp.listFieldNode(fieldList);
			}
		}

		for (FieldNode fieldNode : fieldList) {
			if (fieldNode.getStartNode() == this) {
				fieldNode.prepare();
			}
		}
		tableConvertor.analyse();
	}

	/**
	 * 按主表的主键对子表做聚合
	 * @param gatherNodes 子表上的聚合节点
	 * @param names 聚合结果的字段名
	 * @return 由主键字段和聚合值构成的序列
	 */
	Sequence gather(List<GatherNode> gatherNodes, String[] names) {
		prepare(gatherNodes);
		Context ctx = tableNode.getDQL().getContext();
		// The main table's key count decides how many primary key field names are taken from the
		// sub-table's convertor.
		int keyCount = tableNode.getTable().getPKCount();
		String[] keys = tableConvertor.getPrimaryKey(keyCount);
		for (String key : keys) {
			tableConvertor.addSelectField(key);
		}

		Expression[] byExps = new Expression[keyCount];
		for (int k = 0; k < keyCount; k++) {
			// Each group key is a field reference on the current record, written as ~. followed by
			// the key name.
			byExps[k] = new Expression(ctx, "~." + FieldConvertor.getFieldRefExp(keys[k]));
		}

		int gatherCount = gatherNodes.size();
		Expression[] gatherExps = new Expression[gatherCount];
		for (int i = 0; i < gatherCount; i++) {
			GatherNode gather = gatherNodes.get(i);
			// Set before toExpression so the aggregate expression is written against this
			// sub-table.
			gather.setCurrentTable(this);
			StringBuffer sb = new StringBuffer();
			gather.toExpression(sb);
			gatherExps[i] = new Expression(ctx, sb.toString());
		}

		ICursor cs = tableConvertor.cursor(true);
		return cs.groups(byExps, keys, gatherExps, names, null, ctx);
	}
}
