// Stand-in for the missing calculation engine: hash(x), the hash code of the value.
package com.quatafen.expression.fn.math;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Hash extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		return obj == null ? 0 : obj.hashCode();
	}
}
