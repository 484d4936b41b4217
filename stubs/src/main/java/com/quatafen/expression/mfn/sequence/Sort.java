// Stand-in for the missing calculation engine: A.sort(x), the members ordered by x (@z descending).
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.SequenceFunction;

public class Sort extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSequence.sort((Expression) null, null, option, ctx);
		}
		if (!param.isLeaf()) {
			throw unsupported();
		}
		return srcSequence.sort(param.getLeafExpression(), null, option, ctx);
	}
}
