// Stand-in for the missing calculation engine: A.groups(x:F,...;y:G,...), grouped and aggregated.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;

public class Groups extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException("groups: a parameter is missing");
		}
		IParam keyParam = param;
		IParam calcParam = null;
		if (param.getType() == IParam.Semicolon) {
			if (param.getSubSize() != 2) {
				throw new RQException("groups: invalid parameter");
			}
			keyParam = param.getSub(0);
			calcParam = param.getSub(1);
		}
		Expression[] exps = null;
		String[] names = null;
		if (keyParam != null) {
			ParamInfo2 pi = ParamInfo2.parse(keyParam, "groups", false, true);
			exps = pi.getExpressions1();
			names = pi.getExpressionStrs2();
		}
		Expression[] calcExps = null;
		String[] calcNames = null;
		if (calcParam != null) {
			ParamInfo2 pi = ParamInfo2.parse(calcParam, "groups", false, true);
			calcExps = pi.getExpressions1();
			calcNames = pi.getExpressionStrs2();
		}
		return srcSequence.groups(exps, names, calcExps, calcNames, option, ctx);
	}
}
