// Stand-in for the missing calculation engine: now(), the current date and time.
package com.quatafen.expression.fn.datetime;

import java.sql.Timestamp;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Now extends Function {
	public Object calculate(Context ctx) {
		return new Timestamp(System.currentTimeMillis());
	}
}
