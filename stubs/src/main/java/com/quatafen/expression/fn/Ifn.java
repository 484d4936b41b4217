// Stand-in for the missing calculation engine: ifn(a,b,...), the first non-null value.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

public class Ifn extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException(name() + ": a parameter is missing");
		}
		if (param.isLeaf()) {
			return param.getLeafExpression().calculate(ctx);
		}
		for (int i = 0, n = param.getSubSize(); i < n; ++i) {
			IParam sub = param.getSub(i);
			if (sub != null) {
				Object obj = sub.getLeafExpression().calculate(ctx);
				if (obj != null) {
					return obj;
				}
			}
		}
		return null;
	}
}
