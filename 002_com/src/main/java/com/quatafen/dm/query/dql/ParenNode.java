/*
 * Wraps a parenthesized expression node: field and gather listing, equality and table replacement
 * all go to the inner expression, while both expression writers add the enclosing parentheses.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

public class ParenNode extends INode {
	private ExpNode expNode;
	private String aliasName;  // 别名

	public ParenNode(ExpNode expNode) {
		this.expNode = expNode;
	}

	public void listFieldNode(List<FieldNode> r) {
		expNode.listFieldNode(r);
	}

	public void listGatherNode(List<GatherNode> r) {
		expNode.listGatherNode(r);
	}

	/**
	 * Only another ParenNode whose inner expressions are equal matches; a bare expression with the
	 * same content does not.
	 */
	public boolean isEquals(INode o) {
		if (o instanceof ParenNode) {
			ParenNode fd = (ParenNode) o;
			return fd.expNode.isEquals(expNode);
		}

		return false;
	}

	/**
	 * 设置别名
	 * @param aliasName String
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	/**
	 * An alias set on the parentheses wins; otherwise the inner expression's alias is returned.
	 */
	public String getAliasName() {
		if (aliasName != null) {
			return aliasName;
		} else {
			return expNode.getAliasName();
		}
	}
	
	public void toExpression(StringBuffer expBuf) {
		expBuf.append('(');
		expNode.toExpression(expBuf);
		expBuf.append(')');
	}

	public void toFinalExpression(StringBuffer expBuf) {
		expBuf.append('(');
		expNode.toFinalExpression(expBuf);
		expBuf.append(')');
	}

	public void replaceTableNode(INode leftNode) {
		expNode.replaceTableNode(leftNode);
	}

}
