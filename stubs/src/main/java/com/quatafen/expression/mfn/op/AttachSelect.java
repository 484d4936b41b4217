// Stand-in for the missing calculation engine: op.select(x), attaches a filter to a cursor or
// channel.
package com.quatafen.expression.mfn.op;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.op.Operable;
import com.quatafen.expression.MemberFunction;

public class AttachSelect extends MemberFunction {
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
		if (param == null || !param.isLeaf()) {
			throw new RQException("select: one filter expression is expected");
		}
		return operable.select(this, param.getLeafExpression(), option, ctx);
	}
}
