// Stand-in for the missing calculation engine: x.(exp), exp calculated for every member of a
// sequence (giving the sequence of values) or with a record as the current object.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class Calc extends MemberFunction {
	protected Object srcObj;

	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public void setDotLeftObject(Object obj) {
		srcObj = obj;
	}

	public void releaseDotLeftObject() {
		srcObj = null;
	}

	public Object calculate(Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw new RQException(".(): one expression is expected");
		}
		Expression exp = param.getLeafExpression();
		if (srcObj instanceof Sequence) {
			return ((Sequence) srcObj).calc(exp, ctx);
		} else if (srcObj instanceof BaseRecord) {
			return StackUtil.calculate((BaseRecord) srcObj, exp, ctx);
		}
		return exp.calculate(ctx);
	}

	public String toString() {
		return "(" + (strParam == null ? "" : strParam) + ")";
	}
}
