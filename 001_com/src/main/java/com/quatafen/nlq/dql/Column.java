/*
 * Pairs a select expression with its output alias. It can also redirect the final rendering to a
 * field of a temporary table. changeDimField must run before toFinalExpression for that
 * redirection to apply; otherwise the expression renders itself.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.LogicMetaData;

import java.util.List;

class Column {
	private ExpNode expNode;
	private String aliasName;
	private FieldNode tempTableField;

	/**
	 * With no alias given, the expression's own alias is used; ExpNode supplies one only for
	 * single-node expressions and otherwise yields null.
	 */
	public Column(ExpNode expNode, String aliasName) {
		this.expNode = expNode;
		if (aliasName == null) {
			this.aliasName = expNode.getAliasName();
		} else {
			this.aliasName = aliasName;
		}
	}

	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(name, aliasName);
	}

	public boolean isEquals(ExpNode exp) {
		return expNode.isEquals(exp);
	}

	public String getAliasName() {
		if (aliasName != null) {
			int len = aliasName.length();
			// Strips one pair of surrounding single quotes, so 'Sales' yields Sales; a
			// two-character value such as '' is returned unchanged.
			if (len > 2 && aliasName.charAt(0) == '\'' && aliasName.charAt(len - 1) == '\'') {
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

	public boolean isFieldNode() {
		return expNode.isFieldNode();
	}

	public boolean isGatherNode() {
		return expNode.isGatherNode();
	}

	public void changeDimField(TempTableNode tableNode) {
		// Only single-node field expressions are redirected. The node is dispatched by concrete
		// type to the matching changeField overload, and anything other than a dimension or a
		// dimension level is cast to FieldNode.
		if (expNode.isFieldNode()) {
			INode preNode = expNode.getNode(0);
			if (preNode instanceof DimNode) {
				tempTableField = tableNode.changeField((DimNode) preNode);
			} else if (preNode instanceof DimLevelNode) {
				tempTableField = tableNode.changeField((DimLevelNode) preNode);
			} else {
				tempTableField = tableNode.changeField((FieldNode) preNode);
			}
		}
	}

	public void toFinalExpression(StringBuffer out) {
		if (tempTableField == null) {
			expNode.toFinalExpression(out);
		} else {
			// Only the final rendering uses the temporary-table field; toExpression still writes
			// the original expression.
			tempTableField.toExpression(out);
		}
	}

	public void toExpression(StringBuffer out) {
		expNode.toExpression(out);
	}
}
