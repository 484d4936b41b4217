// Stand-in for the missing calculation engine: pi(), pi(x) = x*pi.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Pi extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			return Math.PI;
		}
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		return Math.PI * ((Number) obj).doubleValue();
	}
}
