// Stand-in for the missing calculation engine: #, the position of the current member of the
// innermost loop.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class CurrentSeq extends Node {
	public Object calculate(Context ctx) {
		return StackUtil.getCurrentSeq(ctx);
	}

	public String toString() {
		return "#";
	}
}
