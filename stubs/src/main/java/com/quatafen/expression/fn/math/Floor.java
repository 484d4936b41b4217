// Stand-in for the missing calculation engine: floor(x), the greatest integer not above x.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Floor extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		double x = ((Number) obj).doubleValue();
		return Math.floor(x);
	}
}
