/*
 * Models a LIKE match of an operand against a pattern, with an optional negation. The setters let
 * the parts be replaced after construction, and the traversal, comparison and rendering methods
 * read both children in left-then-right order.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

class Like extends INode {
	private INode left;
	private INode right;
	private boolean isNot;

	public Like(INode left, INode right, boolean isNot) {
		this.left = left;
		this.right = right;
		this.isNot = isNot;
	}

	public void setLeft(INode left) {
		this.left = left;
	}

	public void setRight(INode right) {
		this.right = right;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public void listFieldNode(List<FieldNode> node) {
		left.listFieldNode(node);
		right.listFieldNode(node);
	}

	public void listGatherNode(List<GatherNode> node) {
		left.listGatherNode(node);
		right.listGatherNode(node);
	}

	/**
	 * Equal only to another Like with the same negation flag and with left and right children that
	 * match by their own isEquals.
	 */
	public boolean isEquals(INode obj) {
		if (!(obj instanceof Like)) {
			return false;
		}
		Like exp = (Like) obj;
		if (isNot == exp.isNot && left.isEquals(exp.left)
				&& right.isEquals(exp.right)) {
			return true;
		} else {
			return false;
		}
	}

	public void replaceTableNode(INode table) {
		left.replaceTableNode(table);
		right.replaceTableNode(table);
	}

	public void toExpression(StringBuffer sb) {
		if (isNot) {
			sb.append("!like@s(");
		} else {
			sb.append("like@s(");
		}
		left.toExpression(sb);
		sb.append(",");
		right.toExpression(sb);
		sb.append(")");
	}
	
	/**
	 * Same layout as toExpression, but the children write their final form.
	 */
	public void toFinalExpression(StringBuffer sb) {
		if (isNot) {
			sb.append("!like@s(");
		} else {
			sb.append("like@s(");
		}
		left.toFinalExpression(sb);
		sb.append(",");
		right.toFinalExpression(sb);
		sb.append(")");
	}
}
