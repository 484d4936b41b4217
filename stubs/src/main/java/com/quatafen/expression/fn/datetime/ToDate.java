// Stand-in for the missing calculation engine: date(s) / date(y,m,d), a date.
package com.quatafen.expression.fn.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class ToDate extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 3) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(((Number) v[0]).intValue(), ((Number) v[1]).intValue() - 1, ((Number) v[2]).intValue());
			return new java.sql.Date(c.getTimeInMillis());
		}
		if (v.length == 0 || v.length > 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		Object obj = v[0];
		if (obj == null) {
			return null;
		} else if (obj instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) obj);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return new java.sql.Date(c.getTimeInMillis());
		} else if (obj instanceof String) {
			String fmt = v.length == 2 && v[1] != null ? v[1].toString() : "yyyy-MM-dd";
			try {
				return new java.sql.Date(new SimpleDateFormat(fmt).parse((String) obj).getTime());
			} catch (ParseException e) {
				return null;
			}
		}
		throw new RQException(name() + ": a string or a date is expected");
	}
}
