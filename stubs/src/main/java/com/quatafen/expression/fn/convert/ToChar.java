// Stand-in for the missing calculation engine: char(n), the character with the code n.
package com.quatafen.expression.fn.convert;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class ToChar extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		long x = ((Number) obj).longValue();
		return String.valueOf((char) x);
	}
}
