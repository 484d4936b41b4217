// Stand-in for the missing calculation engine: a - b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class Subtract extends Operator {
	public Subtract() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return Variant.subtract(left.calculate(ctx), right.calculate(ctx));
	}
}
