// Stand-in for the missing calculation engine: A.run(x,...) or A.run(x:F,...), calculates x for
// every member (and assigns it to F); gives A.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;

public class Run extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSequence;
		}
		ParamInfo2 pi = ParamInfo2.parse(param, "run", false, false);
		srcSequence.run(pi.getExpressions2(), pi.getExpressions1(), ctx);
		return srcSequence;
	}
}
