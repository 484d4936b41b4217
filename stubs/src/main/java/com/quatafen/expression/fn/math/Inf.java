// Stand-in for the missing calculation engine: inf(), positive infinity.
package com.quatafen.expression.fn.math;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Inf extends Function {
	public Object calculate(Context ctx) {
		return Double.POSITIVE_INFINITY;
	}
}
