/*
 * Base of the parsed expression tree: gives no-op traversal, identity equality, no alias, and
 * rendering methods that throw unless a subclass overrides them.
 */
package com.quatafen.nlq.dql;

import java.util.List;

public abstract class INode {
	/**
	 * Two nulls are the same; a null and a non-null are not.
	 */
	static boolean isSame(String o1, String o2) {
		if (o1 == o2) return true;
		if (o1 == null) {
			return false;
		}

		return o1.equals(o2);
	}

	/**
	 * Same null rules as the String version, then structural comparison through isEquals.
	 */
	static boolean isSame(ExpNode o1, ExpNode o2) {
		if (o1 == o2) return true;
		if (o1 == null) {
			return false;
		}

		return o1.isEquals(o2);
	}

	// 列出节点中的字段节点
	public void listFieldNode(List<FieldNode> r) {
		// nothing
	}

	public void listGatherNode(List<GatherNode> r) {
		// nothing
	}

	// 判断两个节点是否相等
	public boolean isEquals(INode o) {
		return o == this; // 只有本身才和自己相等
	}

	/**
	 *  返回别名，只对 TableNode(返回别名名称),FieldNode(返回字段名字),IValueNode(返回参数值),ParenNode(返回别名)
	 *
	 */
	public String getAliasName() {
		return null;
	}

	public void toExpression(StringBuffer expBuf) {
		throw new RuntimeException();
	}

	// 当已经得到取数表达式后，可继续通过树节点得到最终表达式
	public void toFinalExpression(StringBuffer expBuf) {
		throw new RuntimeException();
	}

	// 返回是否字段树节点。
	public boolean isFieldNode() {
		return false;
	}

	public boolean isLogicalOperator() {
		return false;
	}

	public boolean isNotOperator() {
		return false;
	}

	// 替换表达式中的表节点
	public void replaceTableNode(INode leftNode) {
	}
}
