// Stand-in for the missing calculation engine: -a.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class Negative extends Operator {
	public Negative() {
		priority = PRI_NOT;
	}

	public Object calculate(Context ctx) {
		return Variant.negate(right.calculate(ctx));
	}
}
