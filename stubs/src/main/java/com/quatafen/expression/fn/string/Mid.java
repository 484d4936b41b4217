// Stand-in for the missing calculation engine: mid(s,start,len), the characters from start (1-based) on, len of them or to the end.
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Mid extends Function {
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
		return mid(s, v);
	}

	private String mid(String s, Object[] v) {
		int start = ((Number) v[1]).intValue() - 1;
		if (start < 0 || start >= s.length()) {
			return "";
		}
		int end = v.length > 2 && v[2] != null ? Math.min(s.length(), start + ((Number) v[2]).intValue()) : s.length();
		return end <= start ? "" : s.substring(start, end);
	}
}
