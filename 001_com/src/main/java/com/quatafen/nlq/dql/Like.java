/*
 * Represents a LIKE test between two subexpressions, optionally negated, rendered as a like@s call
 * with both sides as arguments.
 */
package com.quatafen.nlq.dql;

import java.util.List;

class Like extends INode {
	private INode left;
	private INode right;
	private boolean isNot = false;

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

	/**
	 * Collects from both sides, left first; both sides must be non-null.
	 */
	public void listFieldNode(List<FieldNode> r) {
		left.listFieldNode(r);
		right.listFieldNode(r);
	}

	public void listGatherNode(List<GatherNode> r) {
		left.listGatherNode(r);
		right.listGatherNode(r);
	}

	/**
	 * Equal only when the negation flag and both sides match.
	 */
	public boolean isEquals(INode o) {
		if (!(o instanceof Like)) {
			return false;
		}

		Like bc = (Like) o;
		if (isNot != bc.isNot) return false;
		
		if (!left.isEquals(bc.left)) return false;
		if (!right.isEquals(bc.right)) return false;
		
		return true;
	}
	
	public void replaceTableNode(INode leftNode) {
		left.replaceTableNode(leftNode);
		right.replaceTableNode(leftNode);
	}

	/**
	 * E.g. a negated test with sides rendering as x and y gives !like@s(x,y).
	 */
	public void toExpression(StringBuffer expBuf) {
		if (isNot) {
			expBuf.append("!like@s(");
		} else {
			expBuf.append("like@s(");
		}
		
		left.toExpression(expBuf);
		expBuf.append(",");
		right.toExpression(expBuf);

		expBuf.append(")");
	}

	/**
	 * Same layout as toExpression, with both sides in final form.
	 */
	public void toFinalExpression(StringBuffer expBuf) {
		if (isNot) {
			expBuf.append("!like@s(");
		} else {
			expBuf.append("like@s(");
		}
		
		left.toFinalExpression(expBuf);
		expBuf.append(",");
		right.toFinalExpression(expBuf);

		expBuf.append(")");
	}
}
