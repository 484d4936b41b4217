// Stand-in for the missing calculation engine: rand(), a random double in [0,1); rand(n) a random integer in [0,n).
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Rand extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			return ctx.getRandom().nextDouble();
		}
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": an integer is expected");
		}
		return ctx.getRandom().nextInt(((Number) obj).intValue());
	}
}
