// Stand-in for the missing calculation engine: base of the operator nodes (left op right).
package com.quatafen.expression;

import com.quatafen.common.RQException;

public abstract class Operator extends Node {
	protected int priority;

	public int getPriority() {
		return priority;
	}

	/**
	 * Throws when the operand on the given side is missing.
	 */
	protected void checkOperands(String symbol, boolean needLeft) {
		if (right == null || (needLeft && left == null)) {
			throw new RQException("\"" + symbol + "\" lacks an operand");
		}
	}

	public void checkValidity() {
		super.checkValidity();
	}
}
