// Stand-in for the missing calculation engine: a % b, the remainder.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import java.math.BigDecimal;

public class Mod extends Operator {
	public Mod() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return mod(left.calculate(ctx), right.calculate(ctx));
	}

	public static Object mod(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw new RQException("\"%\": numbers are expected");
		}
		if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float
				|| a instanceof BigDecimal || b instanceof BigDecimal) {
			return ((Number) a).doubleValue() % ((Number) b).doubleValue();
		}
		long r = ((Number) a).longValue() % ((Number) b).longValue();
		if (a instanceof Long || b instanceof Long) {
			return r;
		}
		return (int) r;
	}
}
