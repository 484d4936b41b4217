// Stand-in for the missing calculation engine: a + b, numbers added, strings joined.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class Add extends Operator {
	public Add() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return Variant.add(left.calculate(ctx), right.calculate(ctx));
	}
}
