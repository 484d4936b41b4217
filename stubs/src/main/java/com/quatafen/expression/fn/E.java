// Stand-in for the missing calculation engine: E(x), converts between text and values.
package com.quatafen.expression.fn;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class E extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
