/*
 * Parses an expression string into DQL nodes and records the single table that its fields belong
 * to. One factory resolves names against logical metadata through Analyzer.scanExp. The other
 * tokenizes the string and scans it against a given table. An expression that is a single field
 * node also keeps that field and its dimension. Otherwise every field node is collected and must
 * belong to one table, or null is returned. The constructor is private, so instances come only
 * from the get methods.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.dql.ExpNode;
import com.quatafen.dm.query.dql.FieldNode;
import com.quatafen.dm.query.dql.INode;
import com.quatafen.dm.query.dql.TableNode;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * DQL表达式类
 * 
 */
public class DQLExp {
	// 节点
	private INode[] nodes;
	// 字段节点
	private FieldNode[] fieldNodes;
	// 所属表
	private Table table;
	// 字段
	private IField field;
	// 对应的维
	private Field dim;

	private DQLExp(INode[] nodes, FieldNode[] fieldNodes, Table table, IField field, Field dim) {
		this.nodes = nodes;
		this.fieldNodes = fieldNodes;
		this.table = table;
		this.field = field;
		this.dim = dim;
	}
	
	// 所有字段须属于同一个表，否则返回null
	public static DQLExp get(String expStr, LogicMetaData lmd) {
		// 扫描表达式获得逻辑节点数组
		INode[] nodes = Analyzer.scanExp(expStr, lmd);
		if (nodes == null) {
			return null;
		}
		// Lone field case. Errors from getField or getDim are swallowed and leave them null. The
		// table comes from the field's start node, which is expected to be a TableNode.
		if (nodes.length == 1 && nodes[0] instanceof FieldNode) {
			FieldNode[] fieldNodes = new FieldNode[] { (FieldNode) nodes[0] };
			IField field = null;
			Field dim = null;
			try {
				field = fieldNodes[0].getField();
				dim = fieldNodes[0].getDim();
			} catch (Exception e) {//不显示异常
			}
			TableNode tableNode = (TableNode) fieldNodes[0].getStartNode();
			Table table = tableNode.getTable();
			return new DQLExp(nodes, fieldNodes, table, field, dim);
		}
		ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
		for (int i = 0, len = nodes.length; i < len; i++) {
			// Field nodes nested anywhere inside the expression are gathered into fieldList.
			nodes[i].listFieldNode(fieldList);
		}
		int fcount = fieldList.size();
		// An expression with no fields, for example constants only, has no table, so null is
		// returned.
		if (fcount == 0) {
			return null;
		}
		FieldNode[] fieldNodes = new FieldNode[fcount];
		fieldList.toArray(fieldNodes);
		TableNode tableNode = (TableNode)fieldNodes[0].getStartNode();
		Table table = tableNode.getTable();
		// Tables are compared by reference against the first field's table, which is why the loop
		// starts at index 1.
		for (int i = 1; i < fcount; i++) {
			tableNode = (TableNode)fieldNodes[i].getStartNode();
			if (tableNode.getTable() != table) {
				return null;
			}
		}
		// Field and dim are set only for the single-field form and stay null here.
		return new DQLExp(nodes, fieldNodes, table, null, null);
	}
	
	public static DQLExp get(String expStr, Table table) {
		// Null or empty text gives null, before any tokenizing.
		if(expStr == null || expStr.length() == 0) {
			return null;
		}
		Token[] tokens = Tokenizer.parse(expStr);
		// The given table is wrapped as the start node, so unqualified field names resolve against
		// it.
		TableNode tableNode = new TableNode(table);
		ExpNode expNode = DQLUtils.scanExp(tableNode, tokens, 0, tokens.length);
		INode []nodes = expNode.getNodes();
		if(nodes == null) {
			return null;
		}
		if (nodes.length == 1 && nodes[0] instanceof FieldNode) {
			FieldNode[] fieldNodes = new FieldNode[] { (FieldNode) nodes[0] };
			IField field = null;
			Field dim = null;
			try {
				field = fieldNodes[0].getField();
				dim = fieldNodes[0].getDim();
			} catch (Exception e) {//不显示异常
			}
			return new DQLExp(nodes, fieldNodes, table, field, dim);
		}
		ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
		for (int i = 0, len = nodes.length; i < len; i++) {
			nodes[i].listFieldNode(fieldList);
		}
		int fcount = fieldList.size();
		if (fcount == 0) {
			return null;
		}
		FieldNode[] fieldNodes = new FieldNode[fcount];
		fieldList.toArray(fieldNodes);
		for (int i = 1; i < fcount; i++) {
			tableNode = (TableNode)fieldNodes[i].getStartNode();
			// Field nodes are compared with the given table by reference. Any other table makes
			// the result null.
			if (tableNode.getTable() != table) {
				return null;
			}
		}
		return new DQLExp(nodes, fieldNodes, table, null, null);
	}

	/**
	 * @return the nodes
	 */
	public INode[] getNodes() {
		return nodes;
	}

	/**
	 * @return the fieldNodes
	 */
	public FieldNode[] getFieldNodes() {
		return fieldNodes;
	}

	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * @return the field
	 */
	public IField getField() {
		return field;
	}

	/**
	 * @return the dim
	 */
	public Field getDim() {
		return dim;
	}
}
