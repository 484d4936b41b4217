/*
 * Pairs a query expression with an alias, using the expression's own alias when none is given.
 * Name matches go through LogicMetaData.equalSymbol, and expression matches go to
 * ExpNode.isEquals. Calling changeDimField first lets toFinalExpression write the field returned
 * by the temp table instead of the expression's own final form.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.util.List;

class AliasExp {
	private ExpNode expNode;
	private String aliasName;
	// Replacement field set by changeDimField, used for the final expression
	private FieldNode fieldNode;

	public AliasExp(ExpNode expNode, String aliasName) {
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

	// Returns the alias with surrounding single quotes removed
	public String getAliasName() {
		if (aliasName != null) {
			int len = aliasName.length();
			// Quotes are stripped only when the alias is longer than two characters, so 'abc'
			// becomes abc, while '' (length 2) is returned as it is.
			if (len>2 && aliasName.charAt(0)=='\'' && aliasName.charAt(len-1) == '\'') {
				return aliasName.substring(1, len-1);
			}
		}
		return aliasName;
	}
	
	public ExpNode getExpNode() {
		return expNode;
	}

	public void listFieldNode(List<FieldNode> list) {
		expNode.listFieldNode(list);
	}

	public void listGatherNode(List<GatherNode> list) {
		expNode.listGatherNode(list);
	}
	
	public boolean isFieldNode() {
		return expNode.isFieldNode();
	}

	public boolean isGatherNode() {
		return expNode.isGatherNode();
	}

	public void changeDimField(TempTableNode tableNode) {
		// Only single-field expressions get a replacement, and the node type picks the changeField
		// overload; for any other expression fieldNode stays null.
		if (expNode.isFieldNode()) {
			INode node = expNode.getNode(0);
			if (node instanceof DimNode) {
				fieldNode = tableNode.changeField((DimNode) node);
			} else if (node instanceof DimLevelNode) {
				fieldNode = tableNode.changeField((DimLevelNode) node);
			} else {
				fieldNode = tableNode.changeField((FieldNode) node);
			}
		}
	}

	public void toFinalExpression(StringBuffer str) {
		if (fieldNode == null) {
			expNode.toFinalExpression(str);
		} else {
			fieldNode.toExpression(str);
		}
	}
	
	public void toExpression(StringBuffer str) {
		expNode.toExpression(str);
	}
}
