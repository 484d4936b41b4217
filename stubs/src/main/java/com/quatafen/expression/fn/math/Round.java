// Stand-in for the missing calculation engine: round(x,n), x rounded to n decimal places (0 by default).
package com.quatafen.expression.fn.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Round extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 0 || v.length > 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null) {
			return null;
		}
		if (!(v[0] instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		int n = v.length == 2 && v[1] != null ? ((Number) v[1]).intValue() : 0;
		BigDecimal d = new BigDecimal(v[0].toString()).setScale(n, RoundingMode.HALF_UP);
		if (v[0] instanceof Integer || v[0] instanceof Long) {
			return n >= 0 ? v[0] : (Object) d.longValue();
		}
		return d.doubleValue();
	}
}
