// Stand-in for the missing calculation engine: sqrt(x), the square root; sqrt(x,n) the n-th root.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Sqrt extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 0 || v.length > 2 || v[0] == null) {
			if (v.length == 1 || v.length == 2) {
				return null;
			}
			throw new RQException(name() + ": invalid parameter");
		}
		if (!(v[0] instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		double x = ((Number) v[0]).doubleValue();
		if (v.length == 1) {
			return Math.sqrt(x);
		}
		return Math.pow(x, 1.0 / ((Number) v[1]).doubleValue());
	}
}
