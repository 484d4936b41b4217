// Stand-in for the missing calculation engine: asc(s), the code of the first character.
package com.quatafen.expression.fn.convert;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class ToAsc extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof String)) {
			throw new RQException(name() + ": a string is expected");
		}
		String s = (String) obj;
		return s.length() == 0 ? null : (Object) (int) s.charAt(0);
	}
}
