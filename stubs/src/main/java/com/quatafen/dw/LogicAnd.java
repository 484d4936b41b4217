// Stand-in for the missing calculation engine: two filters on the same column joined by and.
package com.quatafen.dw;

public class LogicAnd extends IFilter {
	private IFilter left;
	private IFilter right;

	public LogicAnd(IFilter left, IFilter right) {
		super(left.getColumn(), left.priority);
		this.left = left;
		this.right = right;
	}
}
