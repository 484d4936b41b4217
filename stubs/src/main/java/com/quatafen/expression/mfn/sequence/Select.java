// Stand-in for the missing calculation engine: A.select(x), the members for which x is true (@1 the first one).
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.SequenceFunction;

public class Select extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSequence.select((Expression) null, option, ctx);
		}
		if (!param.isLeaf()) {
			throw unsupported();
		}
		return srcSequence.select(param.getLeafExpression(), option, ctx);
	}
}
