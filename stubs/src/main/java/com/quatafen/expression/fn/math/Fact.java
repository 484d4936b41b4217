// Stand-in for the missing calculation engine: fact(n), n factorial.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Fact extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		long x = ((Number) obj).longValue();
		return fact(x);
	}

	private long fact(long n) {
		if (n < 0) {
			throw new RQException(name() + ": a non-negative integer is expected");
		}
		long r = 1;
		for (long i = 2; i <= n; ++i) {
			r *= i;
		}
		return r;
	}
}
