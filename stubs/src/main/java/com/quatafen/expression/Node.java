// Stand-in for the missing calculation engine: a node of a parsed expression tree.
package com.quatafen.expression;

import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public abstract class Node {
	// Priorities used by the parser, higher binds tighter.
	public static final int PRI_COMMA = 1;
	public static final int PRI_EVL = 2;
	public static final int PRI_OR = 3;
	public static final int PRI_AND = 4;
	public static final int PRI_EQ = 5;
	public static final int PRI_SUB = 6;
	public static final int PRI_ADD = 7;
	public static final int PRI_MUL = 8;
	public static final int PRI_NOT = 9;
	public static final int PRI_NUM = 10;

	protected Node left;
	protected Node right;

	public Node getLeft() {
		return left;
	}

	public void setLeft(Node node) {
		left = node;
	}

	public Node getRight() {
		return right;
	}

	public void setRight(Node node) {
		right = node;
	}

	public int getPriority() {
		return PRI_NUM;
	}

	public abstract Object calculate(Context ctx);

	/**
	 * Calculates this node once for every member of the sequence on top of the compute stack.
	 */
	public IArray calculateAll(Context ctx) {
		return StackUtil.calculateAll(this, ctx);
	}

	/**
	 * Like calculateAll, but only for the members whose sign in signArray equals sign; the
	 * others get null.
	 */
	public IArray calculateAll(Context ctx, IArray signArray, boolean sign) {
		return StackUtil.calculateAll(this, ctx, signArray, sign);
	}

	public Object assign(Object value, Context ctx) {
		throw new RQException("assignment to " + toString() + " is not supported by the stand-in engine");
	}

	public Node optimize(Context ctx) {
		if (left != null) {
			left = left.optimize(ctx);
		}
		if (right != null) {
			right = right.optimize(ctx);
		}
		return this;
	}

	/**
	 * Sets the object left of the dot that the node is calculated on.
	 */
	public void setDotLeftObject(Object obj) {
	}

	public void releaseDotLeftObject() {
	}

	/**
	 * Prepares an aggregate node before its group values are gathered.
	 */
	public void prepare(Context ctx) {
	}

	/**
	 * The expression that aggregates again the partial results found in field q.
	 */
	public Expression getRegatherExpression(int q) {
		throw new RQException(toString() + " is not an aggregate function");
	}

	/**
	 * Gathers the members of the innermost loop into the partial results: member i goes to
	 * position resultSeqs[i] of result (a new position starts a new partial result).
	 */
	public IArray gather(IArray result, int[] resultSeqs, Context ctx) {
		throw new RQException(toString() + " is not an aggregate function");
	}

	/**
	 * Combines other partial results into result: other[i] goes to position seqs[i].
	 */
	public void gather2(IArray result, IArray other, int[] seqs, Context ctx) {
		throw new RQException(toString() + " is not an aggregate function");
	}

	public boolean needFinish() {
		return false;
	}

	public IArray finish(IArray array) {
		return array;
	}

	public boolean needFinish1() {
		return false;
	}

	public IArray finish1(IArray array) {
		return array;
	}

	public void checkValidity() {
		if (left != null) {
			left.checkValidity();
		}
		if (right != null) {
			right.checkValidity();
		}
	}

	public String toString() {
		return getClass().getSimpleName();
	}
}
