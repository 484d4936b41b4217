// Stand-in for the missing calculation engine: between(x,a:b), whether a <= x <= b.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.util.Variant;

public class Between extends Function {
	public Object calculate(Context ctx) {
		if (param == null || param.getSubSize() != 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		Object x = param.getSub(0).getLeafExpression().calculate(ctx);
		IParam range = param.getSub(1);
		if (range == null || range.getType() != IParam.Colon || range.getSubSize() != 2) {
			throw new RQException(name() + ": invalid parameter");
		}
		IParam a = range.getSub(0);
		IParam b = range.getSub(1);
		if (a != null && Variant.compare(x, a.getLeafExpression().calculate(ctx), true) < 0) {
			return false;
		}
		if (b != null && Variant.compare(x, b.getLeafExpression().calculate(ctx), true) > 0) {
			return false;
		}
		return true;
	}
}
