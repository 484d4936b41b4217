// Stand-in for the missing calculation engine: fill(s,n), s repeated n times.
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Fill extends Function {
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
		return fill(s, v);
	}

	private String fill(String s, Object[] v) {
		int n = ((Number) v[1]).intValue();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; ++i) {
			sb.append(s);
		}
		return sb.toString();
	}
}
