// Stand-in for the missing calculation engine: string(x), the text of a value.
package com.quatafen.expression.fn.convert;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class ToString extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		return obj == null ? null : Variant.toString(obj);
	}
}
