package com.quatafen.nlq.lexicon;

import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.dql.ExpNode;
import com.quatafen.nlq.dql.FieldNode;
import com.quatafen.nlq.dql.INode;
import com.quatafen.nlq.dql.TableNode;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;

import java.util.ArrayList;

/**
 * 字段视图的表达式，相对于表格视图的表，如“客户.地区”、“单价*数量”
 * 
 */
public class DQLExp {
	private String expStr;
	private Token[] tokens;
	private INode[] nodes;
	private Table table;
	private IField field; // 表达式只是一个字段时的字段
	private Field dim; // 该字段对应的维

	private DQLExp(String expStr, Token[] tokens, INode[] nodes, Table table, IField field, Field dim) {
		this.expStr = expStr;
		this.tokens = tokens;
		this.nodes = nodes;
		this.table = table;
		this.field = field;
		this.dim = dim;
	}

	/**
	 * Parses the expression against the table. A lone field keeps its field and dimension; an
	 * expression whose fields start at another table is refused with null.
	 */
	public static DQLExp get(String expStr, Table table) {
		if (expStr == null || expStr.length() == 0) {
			return null;
		}
		Token[] tokens = Tokenizer.parse(expStr);
		TableNode tableNode = new TableNode(table);
		ExpNode expNode = DQLUtils.scanExp(tableNode, tokens, 0, tokens.length);
		if (expNode == null) {
			return null;
		}
		INode[] nodes = expNode.getNodes();
		if (nodes == null) {
			return null;
		}
		if (nodes.length == 1 && nodes[0] instanceof FieldNode) {
			FieldNode fieldNode = (FieldNode) nodes[0];
			IField field = null;
			Field dim = null;
			// A field that does not resolve leaves both null; the expression is still usable.
			try {
				field = fieldNode.getField();
				dim = fieldNode.getDim();
			} catch (Exception e) {
			}
			return new DQLExp(expStr, tokens, nodes, table, field, dim);
		}
		ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
		for (INode node : nodes) {
			node.listFieldNode(fieldList);
		}
		if (fieldList.size() == 0) {
			return null;
		}
		for (FieldNode fieldNode : fieldList) {
			INode start = fieldNode.getStartNode();
			if (!(start instanceof TableNode) || ((TableNode) start).getTable() != table) {
				return null;
			}
		}
		return new DQLExp(expStr, tokens, nodes, table, null, null);
	}

	/**
	 * The dimension of the given name: the key field of the dimension table, or the dimension that
	 * key refers to. Null when the metadata has no such table with a one-field key.
	 */
	public static Field scanDim(String dimName, LogicMetaData lmd) {
		if (dimName == null || lmd == null) {
			return null;
		}
		Table t = lmd.getDim(dimName);
		if (t == null) {
			t = lmd.getTableByName(dimName);
		}
		if (t == null || t.getPKFieldList() == null || t.getPKFieldList().size() != 1) {
			return null;
		}
		Field pk = t.getPKFieldList().get(0);
		return pk.getDim() == null ? pk : pk.getDim();
	}

	public Table getTable() {
		return table;
	}

	public IField getField() {
		return field;
	}

	public Field getDim() {
		return dim;
	}

	/**
	 * Whether the expression is one field of the table itself, not reached through a foreign key.
	 */
	public boolean isSourceField() {
		if (field == null || nodes.length != 1) {
			return false;
		}
		return ((FieldNode) nodes[0]).getLeft() instanceof TableNode;
	}

	/**
	 * The expression read from tableName, a table or a field path: each field reference gets
	 * tableName and a dot in front, e.g. "单价*数量" from "T" gives "T.单价*T.数量".
	 */
	public String toDQL(String tableName) {
		StringBuffer sb = new StringBuffer(expStr.length() + tableName.length() * 2);
		int pos = 0;
		int count = tokens.length;
		for (int i = 0; i < count; i++) {
			Token token = tokens[i];
			if (token.getType() != Tokenizer.IDENT) {
				continue;
			}
			if (i > 0 && tokens[i - 1].getType() == '.') {
				continue;
			}
			if (i + 1 < count) {
				char next = tokens[i + 1].getType();
				if (next == '(' || (next == '@' && i + 2 < count && tokens[i + 2].getType() == '(')) {
					continue;
				}
			}
			int tokenPos = token.getPos();
			sb.append(expStr, pos, tokenPos);
			sb.append(tableName).append('.');
			pos = tokenPos;
		}
		sb.append(expStr.substring(pos));
		return sb.toString();
	}
}
