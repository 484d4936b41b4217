// Stand-in for the missing calculation engine: A.step(k,i), every k-th member starting at i.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;

public class Step extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length < 1 || !(v[0] instanceof Number)) {
			throw new RQException(name() + ": invalid parameter");
		}
		int k = ((Number) v[0]).intValue();
		if (k < 1) {
			throw new RQException(name() + ": invalid parameter");
		}
		if (v.length > 2) {
			throw unsupported();
		}
		int start = v.length == 2 && v[1] != null ? ((Number) v[1]).intValue() : 1;
		Sequence result = new Sequence();
		for (int i = start, n = srcSequence.length(); i <= n; i += k) {
			result.add(srcSequence.get(i));
		}
		return result;
	}
}
