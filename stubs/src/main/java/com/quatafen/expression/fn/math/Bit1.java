// Stand-in for the missing calculation engine: bit1(a), the number of 1 bits.
package com.quatafen.expression.fn.math;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Bit1 extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": a number is expected");
		}
		long x = ((Number) obj).longValue();
		return Long.bitCount(x);
	}
}
