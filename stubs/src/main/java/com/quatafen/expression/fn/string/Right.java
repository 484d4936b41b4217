// Stand-in for the missing calculation engine: right(s,n), the last n characters (all but the first -n for negative n).
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Right extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length < 2 || v.length > 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null) {
			return null;
		}
		if (!(v[0] instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		String s = (String) v[0];
		return n(v) >= 0 ? s.substring(Math.max(0, s.length() - n(v))) : s.substring(Math.min(s.length(), -n(v)));
	}

	private int n(Object[] v) {
		if (!(v[1] instanceof Number)) {
			throw new RQException(name() + ": an integer is expected");
		}
		return ((Number) v[1]).intValue();
	}
}
