// Stand-in for the missing calculation engine: call(script,args...), runs another script.
package com.quatafen.expression.fn;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Call extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
