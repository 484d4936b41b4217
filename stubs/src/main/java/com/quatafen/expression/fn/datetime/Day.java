// Stand-in for the missing calculation engine: day(d), the day of the month.
package com.quatafen.expression.fn.datetime;

import java.util.Calendar;
import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Day extends Function {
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
		return c.get(Calendar.DAY_OF_MONTH);
	}
}
