// Stand-in for the missing calculation engine: op.new(x:F,...), attaches the making of new records
// to a cursor or channel.
package com.quatafen.expression.mfn.op;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.op.Operable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.MemberFunction;
import com.quatafen.expression.ParamInfo2;

public class AttachNew extends MemberFunction {
	protected Operable operable;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Operable;
	}

	public void setDotLeftObject(Object obj) {
		operable = (Operable) obj;
	}

	public void releaseDotLeftObject() {
		operable = null;
	}

	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException("new: a parameter is missing");
		}
		ParamInfo2 pi = ParamInfo2.parse(param, "new", false, true);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		return operable.newTable(this, exps, names, option, ctx);
	}
}
