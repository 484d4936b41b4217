// Stand-in for the missing calculation engine: power(x,y), x raised to y; power(x) the square.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class Pow extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 1) {
			return Variant.multiply(v[0], v[0]);
		}
		if (v.length != 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null || v[1] == null) {
			return null;
		}
		if (!(v[0] instanceof Number) || !(v[1] instanceof Number)) {
			throw new RQException(name() + ": numbers are expected");
		}
		return Math.pow(((Number) v[0]).doubleValue(), ((Number) v[1]).doubleValue());
	}
}
