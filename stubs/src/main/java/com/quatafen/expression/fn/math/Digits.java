// Stand-in for the missing calculation engine: digits(s), the digits of the string.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Digits extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		String s = (String) obj;
		return s.replaceAll("[^0-9]", "");
	}
}
