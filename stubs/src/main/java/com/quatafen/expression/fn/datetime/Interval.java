// Stand-in for the missing calculation engine: interval(d1,d2), the number of days from d1 to d2.
package com.quatafen.expression.fn.datetime;

import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Interval extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length != 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v[0] == null || v[1] == null) {
			return null;
		}
		if (!(v[0] instanceof Date) || !(v[1] instanceof Date)) {
			throw new RQException(name() + ": dates are expected");
		}
		if (option != null && option.length() > 0 && !option.equals("d")) {
			throw unsupported();
		}
		long ms = ((Date) v[1]).getTime() - ((Date) v[0]).getTime();
		return ms / 86400000L;
	}
}
