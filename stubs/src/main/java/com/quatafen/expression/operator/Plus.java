// Stand-in for the missing calculation engine: +a, the number itself.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class Plus extends Operator {
	public Plus() {
		priority = PRI_NOT;
	}

	public Object calculate(Context ctx) {
		Object obj = right.calculate(ctx);
		if (obj != null && !(obj instanceof Number)) {
			throw new RQException("\"+\": a number is expected");
		}
		return obj;
	}
}
