// Stand-in for the missing calculation engine: not(a), bitwise complement.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Not extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		long x = ((Number) obj).longValue();
		return ~x;
	}
}
