/*
 * Represents a between test over three child expressions. Every tree walk (field collection,
 * aggregate collection, table replacement, rendering) is passed on to left, from and to, always in
 * that order. The two render methods emit the same shape, a function call whose range bounds are
 * separated by a colon. They differ only in which render method they call on the children.
 */
package com.quatafen.nlq.dql;

import java.util.List;

/**
 * between节点
 */
class Between extends INode {
	private INode left;
	private INode from;
	private INode to;
	private boolean isNot;

	/**
	 * 创建between节点
	 * 
	 * @param left
	 *            待判断的表达式
	 * @param from
	 *            开始表达式
	 * @param to
	 *            结束表达式
	 * @param isNot
	 *            是否为not between
	 */
	public Between(INode left, INode from, INode to, boolean isNot) {
		this.left = left;
		this.from = from;
		this.to = to;
		this.isNot = isNot;
	}

	@Override
	public void listFieldNode(List<FieldNode> out) {
		left.listFieldNode(out);
		from.listFieldNode(out);
		to.listFieldNode(out);
	}

	@Override
	public void listGatherNode(List<GatherNode> out) {
		left.listGatherNode(out);
		from.listGatherNode(out);
		to.listGatherNode(out);
	}

	@Override
	public boolean isEquals(INode node) {
		if (!(node instanceof Between)) {
			return false;
		}

		Between other = (Between) node;
		// The negation flag is compared first, so a between and a not between never match, even
		// when all three operands are equal.
		if (isNot != other.isNot) {
			return false;
		}

		if (!left.isEquals(other.left)) {
			return false;
		}

		if (!from.isEquals(other.from)) {
			return false;
		}

		if (!to.isEquals(other.to)) {
			return false;
		}

		return true;
	}

	@Override
	public void replaceTableNode(INode leftNode) {
		left.replaceTableNode(leftNode);
		from.replaceTableNode(leftNode);
		to.replaceTableNode(leftNode);
	}

	@Override
	public void toExpression(StringBuffer out) {
		if (isNot) {
			// Example: left a, from 1, to 5 with isNot true renders !between(a,1:5).
			out.append("!between(");
		} else {
			out.append("between(");
		}

		left.toExpression(out);
		out.append(",");
		from.toExpression(out);
		out.append(":");
		to.toExpression(out);
		out.append(")");
	}

	@Override
	public void toFinalExpression(StringBuffer out) {
		if (isNot) {
			out.append("!between(");
		} else {
			out.append("between(");
		}

		left.toFinalExpression(out);
		out.append(",");
		from.toFinalExpression(out);
		out.append(":");
		to.toFinalExpression(out);
		out.append(")");
	}
}
