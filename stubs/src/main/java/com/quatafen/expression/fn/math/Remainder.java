// Stand-in for the missing calculation engine: remainder(a,b), a minus b times the rounded quotient.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Remainder extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length != 2) {
			throw new RQException(name() + ": 2 parameters are expected");
		}
		if (v[0] == null || v[1] == null) {
			return null;
		}
		if (!(v[0] instanceof Number) || !(v[1] instanceof Number)) {
			throw new RQException(name() + ": numbers are expected");
		}
		double a = ((Number) v[0]).doubleValue();
		double b = ((Number) v[1]).doubleValue();
		return Math.IEEEremainder(a, b);
	}
}
