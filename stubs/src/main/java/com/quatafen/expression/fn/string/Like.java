// Stand-in for the missing calculation engine: like@s(s,pattern), whether s matches the pattern
// written with SQL wildcards (% any characters, _ one character); other options are not done.
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Like extends Function {
	public Object calculate(Context ctx) {
		if (option == null || !option.equals("s")) {
			throw unsupported();
		}
		Object[] v = calcParams(ctx);
		if (v.length != 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null || v[1] == null) {
			return false;
		}
		if (!(v[0] instanceof String) || !(v[1] instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		return match((String) v[0], 0, (String) v[1], 0);
	}

	private static boolean match(String s, int i, String p, int j) {
		while (j < p.length()) {
			char c = p.charAt(j);
			if (c == '%') {
				for (int k = i; k <= s.length(); ++k) {
					if (match(s, k, p, j + 1)) {
						return true;
					}
				}
				return false;
			}
			if (i >= s.length() || (c != '_' && c != s.charAt(i))) {
				return false;
			}
			i++;
			j++;
		}
		return i == s.length();
	}
}
