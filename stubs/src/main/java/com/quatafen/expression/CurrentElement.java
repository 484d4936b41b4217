// Stand-in for the missing calculation engine: ~, the current member of the innermost loop.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class CurrentElement extends Node {
	public Object calculate(Context ctx) {
		return StackUtil.getCurrentElement(ctx);
	}

	public Object assign(Object value, Context ctx) {
		StackUtil.setCurrentElement(ctx, value);
		return value;
	}

	public String toString() {
		return "~";
	}
}
