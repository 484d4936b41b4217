// Stand-in for the missing calculation engine: datetime(s), the date and time written as
// yyyy-MM-dd HH:mm:ss (seconds and fraction optional); datetime(d) the date as a date-time.
package com.quatafen.expression.fn.datetime;

import java.sql.Timestamp;
import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class ToDateTime extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		} else if (obj instanceof Date) {
			return new Timestamp(((Date) obj).getTime());
		} else if (obj instanceof String) {
			String s = ((String) obj).trim();
			if (s.length() == 10) {
				s += " 00:00:00";
			} else if (s.length() == 16) {
				s += ":00";
			}
			try {
				return Timestamp.valueOf(s);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		throw new RQException(name() + ": a string or a date is expected");
	}
}
