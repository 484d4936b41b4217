// Stand-in for the missing calculation engine: the items x:F,... of a parameter split into the
// expressions before the colon (1) and after it (2).
package com.quatafen.expression;

import com.quatafen.common.RQException;

public class ParamInfo2 {
	private Expression[] exps1;
	private Expression[] exps2;

	private ParamInfo2() {
	}

	/**
	 * canNull1: an item may lack the part before the colon. An empty parameter gives null arrays.
	 */
	public static ParamInfo2 parse(IParam param, String function, boolean canNull1, boolean canNull2) {
		ParamInfo2 pi = new ParamInfo2();
		if (param == null) {
			return pi;
		}
		int size = param.getType() == IParam.Comma ? param.getSubSize() : 1;
		pi.exps1 = new Expression[size];
		pi.exps2 = new Expression[size];
		for (int i = 0; i < size; ++i) {
			IParam sub = param.getType() == IParam.Comma ? param.getSub(i) : param;
			if (sub == null) {
				if (!canNull1) {
					throw new RQException(function + ": a parameter is missing");
				}
			} else if (sub.isLeaf()) {
				pi.exps1[i] = sub.getLeafExpression();
			} else if (sub.getType() == IParam.Colon && sub.getSubSize() == 2) {
				IParam p1 = sub.getSub(0);
				IParam p2 = sub.getSub(1);
				if (p1 == null) {
					if (!canNull1) {
						throw new RQException(function + ": a parameter is missing");
					}
				} else {
					pi.exps1[i] = p1.getLeafExpression();
				}
				if (p2 != null) {
					pi.exps2[i] = p2.getLeafExpression();
				}
			} else {
				throw new RQException(function + ": invalid parameter");
			}
		}
		return pi;
	}

	public Expression[] getExpressions1() {
		return exps1;
	}

	public Expression[] getExpressions2() {
		return exps2;
	}

	public String[] getExpressionStrs1() {
		return toStrings(exps1);
	}

	public String[] getExpressionStrs2() {
		return toStrings(exps2);
	}

	private static String[] toStrings(Expression[] exps) {
		if (exps == null) {
			return null;
		}
		String[] strs = new String[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			if (exps[i] != null) {
				strs[i] = exps[i].toString();
			}
		}
		return strs;
	}
}
