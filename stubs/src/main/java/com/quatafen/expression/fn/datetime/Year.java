// Stand-in for the missing calculation engine: year(d).
package com.quatafen.expression.fn.datetime;

import java.util.Calendar;
import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Year extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof Date)) {
			throw new RQException(name() + ": a date is expected");
		}
		Calendar c = Calendar.getInstance();
		c.setTime((Date) obj);
		return c.get(Calendar.YEAR);
	}
}
