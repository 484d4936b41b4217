// Stand-in for the missing calculation engine: a / b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class Divide extends Operator {
	public Divide() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return Variant.divide(left.calculate(ctx), right.calculate(ctx));
	}
}
