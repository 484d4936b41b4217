// Stand-in for the missing calculation engine: a, b, calculates a then b and gives b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class Comma extends Operator {
	public Comma() {
		priority = PRI_COMMA;
	}

	public Object calculate(Context ctx) {
		left.calculate(ctx);
		return right.calculate(ctx);
	}
}
