// Stand-in for the missing calculation engine: len(s), the length of a string.
package com.quatafen.expression.fn.string;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Len extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		String s = (String) obj;
		return s.length();
	}
}
