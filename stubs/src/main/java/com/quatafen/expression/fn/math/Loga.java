// Stand-in for the missing calculation engine: loga(x,a), the logarithm of x to the base a (10 by default).
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Loga extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 0 || v.length > 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null) {
			return null;
		}
		if (!(v[0] instanceof Number) || (v.length == 2 && v[1] != null && !(v[1] instanceof Number))) {
			throw new RQException(name() + ": numbers are expected");
		}
		double base = v.length == 2 && v[1] != null ? ((Number) v[1]).doubleValue() : 10;
		return Math.log(((Number) v[0]).doubleValue()) / Math.log(base);
	}
}
