/*
 * Models a BETWEEN test as three child nodes plus a negation flag. Every tree operation is passed
 * down to the left operand, then the lower bound, then the upper bound, so output and collected
 * lists follow that order.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

class Between extends INode {
	private INode left;
	private INode from;
	private INode to;
	private boolean isNot;

	public Between(INode left, INode from, INode to, boolean isNot) {
		this.left = left;
		this.from = from;
		this.to = to;
		this.isNot = isNot;
	}

	public void listFieldNode(List<FieldNode> ay) {
		left.listFieldNode(ay);
		from.listFieldNode(ay);
		to.listFieldNode(ay);
	}

	public void listGatherNode(List<GatherNode> ay) {
		left.listGatherNode(ay);
		from.listGatherNode(ay);
		to.listGatherNode(ay);
	}

	/**
	 * True only for another Between with the same negation flag whose three children each match
	 * their counterparts by their own isEquals.
	 */
	public boolean isEquals(INode obj) {
		if (!(obj instanceof Between)) {
			return false;
		}
		Between exp = (Between) obj;
		if (isNot == exp.isNot && left.isEquals(exp.left)
				&& from.isEquals(exp.from) && to.isEquals(exp.to)) {
			return true;
		} else {
			return false;
		}
	}

	public void replaceTableNode(INode table) {
		left.replaceTableNode(table);
		from.replaceTableNode(table);
		to.replaceTableNode(table);
	}

	/**
	 * Emits the function form, for example x between 1 and 5 with isNot set becomes
	 * "!between(x,1:5)", with a comma after the operand and a colon between the bounds.
	 */
	public void toExpression(StringBuffer sb) {
		if (isNot) {
			sb.append("!between(");
		} else {
			sb.append("between(");
		}
		left.toExpression(sb);
		sb.append(",");
		from.toExpression(sb);
		sb.append(":");
		to.toExpression(sb);
		sb.append(")");
	}
	
	/**
	 * Same layout as toExpression, but each child writes its final form.
	 */
	public void toFinalExpression(StringBuffer sb) {
		if (isNot) {
			sb.append("!between(");
		} else {
			sb.append("between(");
		}
		left.toFinalExpression(sb);
		sb.append(",");
		from.toFinalExpression(sb);
		sb.append(":");
		to.toFinalExpression(sb);
		sb.append(")");
	}
}
