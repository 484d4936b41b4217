// Stand-in for the missing calculation engine: int(x), the integer part of a number or the integer written in a string.
package com.quatafen.expression.fn.convert;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class ToInteger extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		} else if (obj instanceof Number) {
			return ((Number) obj).intValue();
		} else if (obj instanceof String) {
			String s = ((String) obj).trim();
			try {
				return Integer.valueOf(s);
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(s);
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		} else if (obj instanceof Boolean) {
			return ((Boolean) obj) ? 1 : 0;
		}
		throw new RQException(name() + ": a number or a string is expected");
	}
}
