// Stand-in for the missing calculation engine: A.insert(k,x), inserts x before position k (0: at the end).
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Insert extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length != 2 || !(v[0] instanceof Number)) {
			throw new RQException(name() + ": invalid parameter");
		}
		int k = ((Number) v[0]).intValue();
		if (k == 0) {
			srcSequence.add(v[1]);
		} else {
			srcSequence.insert(k, v[1]);
		}
		return srcSequence;
	}
}
