// Stand-in for the missing calculation engine: A.pselect(x), the position of the first member for which x is true (@a all positions).
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class PSelect extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw unsupported();
		}
		return srcSequence.pselect(param.getLeafExpression(), option, ctx);
	}
}
