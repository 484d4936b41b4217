// Stand-in for the missing calculation engine: abs(x), the absolute value.
package com.quatafen.expression.fn.math;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class Abs extends Function {
	public Object calculate(Context ctx) {
		return Variant.abs(calcLeaf(ctx));
	}
}
