// Stand-in for the missing calculation engine: A.sort(x), the members ordered by x (@z descending).
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.SequenceFunction;

/**
 * A.sort(x:o,...;loc): ordered by x,... (o -1: descending, else ascending; @z all descending),
 * strings compared in the collation of the locale loc.
 */
public class Sort extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSequence.sort((Expression) null, null, option, ctx);
		}
		if (param.isLeaf()) {
			return srcSequence.sort(param.getLeafExpression(), null, option, ctx);
		}
		IParam items = param;
		String loc = null;
		if (param.getType() == IParam.Semicolon) {
			items = param.getSub(0);
			IParam locParam = param.getSubSize() > 1 ? param.getSub(1) : null;
			if (locParam != null) {
				Object o = locParam.getLeafExpression().calculate(ctx);
				loc = o == null ? null : o.toString();
			}
			if (items == null) {
				return srcSequence.sort((Expression) null, loc, option, ctx);
			}
		}
		int n = items.getType() == IParam.Comma ? items.getSubSize() : 1;
		Expression[] exps = new Expression[n];
		int[] orders = new int[n];
		boolean desc = option != null && option.indexOf('z') != -1;
		for (int i = 0; i < n; ++i) {
			IParam item = items.getType() == IParam.Comma ? items.getSub(i) : items;
			if (item == null) {
				throw new RQException("sort: invalid parameter");
			}
			orders[i] = desc ? -1 : 1;
			if (item.getType() == IParam.Colon) {
				exps[i] = item.getSub(0).getLeafExpression();
				IParam o = item.getSubSize() > 1 ? item.getSub(1) : null;
				if (o != null) {
					Object v = o.getLeafExpression().calculate(ctx);
					if (v instanceof Number && ((Number) v).intValue() < 0) {
						orders[i] = -orders[i];
					}
				}
			} else if (item.isLeaf()) {
				exps[i] = item.getLeafExpression();
			} else {
				throw new RQException("sort: invalid parameter");
			}
		}
		return srcSequence.sort(exps, orders, loc, option, ctx);
	}
}
