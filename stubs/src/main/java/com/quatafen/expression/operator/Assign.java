// Stand-in for the missing calculation engine: a = b, assigns the value of b to a.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class Assign extends Operator {
	public Assign() {
		priority = PRI_EVL;
	}

	public Object calculate(Context ctx) {
		return left.assign(right.calculate(ctx), ctx);
	}
}
