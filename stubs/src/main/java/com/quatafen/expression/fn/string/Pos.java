// Stand-in for the missing calculation engine: pos(s,sub,start), the 1-based position of sub in s, null if absent.
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Pos extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length < 2 || v.length > 3) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null) {
			return null;
		}
		if (!(v[0] instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		String s = (String) v[0];
		return pos(s, v);
	}

	private Object pos(String s, Object[] v) {
		if (!(v[1] instanceof String)) {
			return null;
		}
		int from = v.length > 2 && v[2] != null ? ((Number) v[2]).intValue() - 1 : 0;
		int i = s.indexOf((String) v[1], Math.max(0, from));
		return i < 0 ? null : (Object) (i + 1);
	}
}
