// Stand-in for the missing calculation engine: permut(n,k), the number of ordered selections of k from n.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Permut extends Function {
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
		return permut(a, b);
	}

	private long permut(long n, long k) {
		if (k < 0 || k > n) {
			return 0L;
		}
		long r = 1;
		for (long i = n - k + 1; i <= n; ++i) {
			r *= i;
		}
		return r;
	}
}
