// Stand-in for the missing calculation engine: workday(d,n), the date n work days from d.
package com.quatafen.expression.fn.datetime;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class WorkDay extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
