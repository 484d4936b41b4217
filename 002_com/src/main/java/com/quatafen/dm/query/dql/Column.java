/*
 * Holds one output column of a query: an expression node plus its alias, which falls back to the
 * expression's own alias. Column comparison and field or aggregate listing are delegated to the
 * expression. Once changeDimField has swapped in a temporary-table field, the final expression is
 * written from that field instead. toExpression still writes the original expression.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.util.List;

/**
 * 目标列，查询结果的成员
 *
 */
class Column {
	private ExpNode expNode;// 列表达式节点
	private String aliasName;// 列别名
	// 用于优化查询生成的中间表达式临时表节点
	private FieldNode tempTableField;
	
	public Column(ExpNode expNode, String aliasName) {
		this.expNode = expNode;
		// ExpNode gives an alias only when it holds a single node, so a multi-node expression with
		// no explicit alias leaves aliasName null.
		if (aliasName == null) {
			this.aliasName = expNode.getAliasName();
		} else {
			this.aliasName = aliasName;
		}
	}
	
	/**
	 * 检查给定名称是否与列的别名相等
	 * @param name 名称
	 * @return
	 */
	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(name, aliasName);
	}
	
	/**
	 * 判断给定表达式节点是否与列表达式相等
	 * @param exp
	 * @return true 相等，false 不相等
	 */
	public boolean isEquals(ExpNode exp) {
		return expNode.isEquals(exp);
	}
	
	public String getAliasName() {
		if (aliasName != null) {
			int len = aliasName.length();
			// Strips one pair of enclosing single quotes: 'abc' (length 5) gives abc, while ''
			// (length 2) is returned unchanged.
			if (len > 2 && aliasName.charAt(0) == '\'' &&
					aliasName.charAt(len - 1) == '\'') {
				return aliasName.substring(1, len - 1);
			}
		}
		return aliasName;
	}
	
	public ExpNode getExpNode() {
		return expNode;
	}
	
	public void listFieldNode(List<FieldNode> out) {
		expNode.listFieldNode(out);
	}
	
	public void listGatherNode(List<GatherNode> out) {
		expNode.listGatherNode(out);
	}

	/**
	 * 判断是否为字段节点
	 * @return true 字段节点，false 不是字段节点
	 */
	public boolean isFieldNode() {
		return expNode.isFieldNode();
	}
	
	/**
	 * 判断是否为聚合函数，即表达式的第一个子节点是聚合函数
	 * @return true 聚合函数，false 不是聚合函数
	 */
	public boolean isGatherNode() {
		return expNode.isGatherNode();
	}
	
	public void changeDimField(TempTableNode tableNode) {
		// Only a single field-like node is redirected; the node's type chooses which changeField
		// overload builds the replacement field.
		if (expNode.isFieldNode()) {
			INode node = expNode.getNode(0);
			if (node instanceof DimNode) {
				tempTableField = tableNode.changeField((DimNode)node);
			} else if (node instanceof DimLevelNode) {
				tempTableField = tableNode.changeField((DimLevelNode)node);
			} else {
				tempTableField = tableNode.changeField((FieldNode)node);
			}
		}
	}

	/**
	 * 生成最终表达式，含别名
	 * @param out
	 */
	public void toFinalExpression(StringBuffer out) {
		// tempTableField is set only by changeDimField; until then the final text comes from the
		// expression, which throws for a bare field node.
		if (tempTableField == null) {
			expNode.toFinalExpression(out);
		} else {
			tempTableField.toExpression(out);
		}
	}
	
	/**
	 * 生成表达式，含别名
	 * @param out
	 */
	public void toExpression(StringBuffer out) {
		expNode.toExpression(out);
	}
}
