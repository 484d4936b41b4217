// Stand-in for the missing calculation engine: if(c,a,b), a when c is true else b; if(c1:v1,...;d) the first value whose condition is true.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.util.Variant;

public class If extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException(name() + ": a parameter is missing");
		}
		if (param.getType() == IParam.Comma && param.getSubSize() == 3
				&& param.getSub(0) != null && param.getSub(0).isLeaf()) {
			Object c = param.getSub(0).getLeafExpression().calculate(ctx);
			IParam sub = Variant.isTrue(c) ? param.getSub(1) : param.getSub(2);
			return sub == null ? null : sub.getLeafExpression().calculate(ctx);
		}
		IParam cases = param;
		IParam def = null;
		if (param.getType() == IParam.Semicolon) {
			cases = param.getSub(0);
			def = param.getSubSize() > 1 ? param.getSub(1) : null;
		}
		if (cases != null) {
			if (cases.getType() == IParam.Colon) {
				Object v = test(cases, ctx);
				if (v != NONE) {
					return v;
				}
			} else if (cases.getType() == IParam.Comma) {
				for (int i = 0, n = cases.getSubSize(); i < n; ++i) {
					IParam sub = cases.getSub(i);
					if (sub == null || sub.getType() != IParam.Colon) {
						throw new RQException(name() + ": invalid parameter");
					}
					Object v = test(sub, ctx);
					if (v != NONE) {
						return v;
					}
				}
			} else if (cases.isLeaf() && def == null) {
				return Variant.isTrue(cases.getLeafExpression().calculate(ctx));
			} else {
				throw new RQException(name() + ": invalid parameter");
			}
		}
		return def == null ? null : def.getLeafExpression().calculate(ctx);
	}

	private static final Object NONE = new Object();

	private Object test(IParam pair, Context ctx) {
		if (pair.getSubSize() != 2 || pair.getSub(0) == null) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (Variant.isTrue(pair.getSub(0).getLeafExpression().calculate(ctx))) {
			IParam v = pair.getSub(1);
			return v == null ? null : v.getLeafExpression().calculate(ctx);
		}
		return NONE;
	}
}
