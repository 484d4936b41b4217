// Stand-in for the missing calculation engine: a && b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class And extends Operator {
	public And() {
		priority = PRI_AND;
	}

	public Object calculate(Context ctx) {
		return Variant.isTrue(left.calculate(ctx)) && Variant.isTrue(right.calculate(ctx));
	}
}
