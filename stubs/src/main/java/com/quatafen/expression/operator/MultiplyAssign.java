// Stand-in for the missing calculation engine: a *= b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class MultiplyAssign extends Operator {
	public MultiplyAssign() {
		priority = PRI_EVL;
	}

	public Object calculate(Context ctx) {
		return left.assign(Variant.multiply(left.calculate(ctx), right.calculate(ctx)), ctx);
	}
}
