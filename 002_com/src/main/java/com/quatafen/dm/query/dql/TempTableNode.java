/*
 * Redirects select-column references to a temporary table whose primary key fields are the
 * grouping fields, then reads that table. Each changeField maps a dimension, a dimension level or
 * a field chain to a FieldNode rooted at this node and records it in fieldList. The key position
 * comes from the dimension's index in the on clause, or from the index of the matching by field.
 * analyse prepares the recorded fields on a fresh TableConvertor, so all changeField calls must
 * come before it, and then fetches the data.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;

/**
 * 分组结果构成的临时表节点，选出列中的维字段和分组字段改成引用临时表的字段，
 * 再由临时表关联出维表上的字段
 *
 */
public class TempTableNode extends ITableNode {
	private DQL dql; // 所属的查询
	private Table table; // 临时表，主键是分组字段
	private ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>(); // 改成引用临时表的字段

	public TempTableNode(DQL dql, Table table) {
		this.dql = dql;
		this.table = table;
	}

	/**
	 * 取临时表
	 * @return
	 */
	public Table getTable() {
		return table;
	}

	public boolean isTableName(String name) {
		return table.isEquals(name);
	}

	// 取临时表的第i个分组字段节点
	private FieldNode createField(int i, String levelName) {
		FieldList pkList = table.getPKFieldList();
		// An index of -1, as indexOf returns for a node not in the on list, is reported here as an
		// illegal field.
		if (i < 0 || i >= pkList.size()) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.illSelectedField"));
		}
		return new FieldNode(this, pkList.get(i).getName(), null, levelName);
	}

	// 把字段链中从start开始的部分接到新的左端上
	private static FieldNode rebuild(FieldNode left, ArrayList<INode> chain, int start) {
		for (int i = start, size = chain.size(); i < size; i++) {
			FieldNode node = (FieldNode)chain.get(i);
			// Each later link is recreated on top of the new left end and keeps its field, table
			// and level names.
			left = new FieldNode(left, node.getFieldName(), node.getTableName(), node.getLevelName());
		}
		return left;
	}

	private FieldNode addField(FieldNode fieldNode) {
		fieldList.add(fieldNode);
		return fieldNode;
	}

	/**
	 * 维节点改成引用临时表的字段
	 * @param node 维节点
	 * @return 临时表上的字段节点
	 */
	public FieldNode changeField(DimNode node) {
		int index = dql.getOn().getDimList().indexOf(node);
		return addField(createField(index, null));
	}

	/**
	 * 维层次节点改成引用临时表的字段的层次
	 * @param node 维层次节点
	 * @return 临时表上的字段节点
	 */
	public FieldNode changeField(DimLevelNode node) {
		int index = dql.getOn().getDimList().indexOf(node.getDimNode());
		return addField(createField(index, node.getLevelName()));
	}

	/**
	 * 字段节点改成引用临时表的字段，字段要是分组字段或者从分组字段或维引出的字段
	 * @param node 字段节点
	 * @return 临时表上的字段节点
	 */
	public FieldNode changeField(FieldNode node) {
		ArrayList<INode> chain = new ArrayList<INode>();
		node.toArrayList(chain);
		INode start = chain.get(0);

		// 从维引出的字段，比如：dim.name
		if (start instanceof DimNode) {
			FieldNode left = changeField((DimNode)start);
			// The intermediate left node is removed, so only the fully rebuilt chain is recorded
			// and prepared.
			fieldList.remove(left);
			return addField(rebuild(left, chain, 1));
		} else if (start instanceof DimLevelNode) {
			FieldNode left = changeField((DimLevelNode)start);
			fieldList.remove(left);
			return addField(rebuild(left, chain, 1));
		}

		// 分组字段或从分组字段引出的字段，比如：by customer时的customer.name
		if (start instanceof TableNode) {
			TableNode tableNode = (TableNode)start;
			ArrayList<FieldNode> byList = tableNode.getByFieldList();
			if (byList != null) {
				// Scans from the longest prefix downward, so the deepest link that equals a by
				// field wins. With by customer, customer.name matches customer at position 1, and
				// name is attached again on top of the key field.
				for (int c = chain.size() - 1; c > 0; c--) {
					FieldNode cur = (FieldNode)chain.get(c);
					for (int i = 0, size = byList.size(); i < size; i++) {
						if (byList.get(i).isEquals(cur)) {
							return addField(rebuild(createField(i, null), chain, c + 1));
						}
					}
				}
			}
		}

		// 和某个分组字段有相同的维
		Field dim = node.getDim();
		// Otherwise the first key field that shares this field's dimension stands in for it.
		if (dim != null) {
			FieldList pkList = table.getPKFieldList();
			for (int i = 0, size = pkList.size(); i < size; i++) {
				if (pkList.get(i).getDim() == dim) {
					return addField(createField(i, null));
				}
			}
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(node.getFieldName() + mm.getMessage("syntax.illSelectedField"));
	}

	/**
	 * 计算临时表，关联出选出列用到的维表字段
	 * @return 临时表的数据
	 */
	public Sequence analyse() {
		Context ctx = dql.getContext();
		tableConvertor = new TableConvertor(table, ctx);
		for (FieldNode fieldNode : fieldList) {
			fieldNode.prepare();
		}
		tableConvertor.analyse();

		ICursor cs = tableConvertor.cursor(true);
		Sequence result = cs.fetch();
		// When the cursor yields no data, the table's source object is returned instead.
		if (result == null) {
			return (Sequence)table.getSourceObject();
		} else {
			return result;
		}
	}
}
