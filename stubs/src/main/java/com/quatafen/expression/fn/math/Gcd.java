// Stand-in for the missing calculation engine: gcd(a,b), the greatest common divisor.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Gcd extends Function {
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
		long a = ((Number) v[0]).longValue();
		long b = ((Number) v[1]).longValue();
		return gcd(a, b);
	}

	static long gcd(long a, long b) {
		a = Math.abs(a);
		b = Math.abs(b);
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return a;
	}
}
