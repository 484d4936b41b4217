// Stand-in for the missing calculation engine: A.to(a,b), the members from position a to b.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;

public class To extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		int len = srcSequence.length();
		int a, b;
		if (v.length == 1 && v[0] instanceof Number) {
			int n = ((Number) v[0]).intValue();
			a = n >= 0 ? 1 : len + n + 1;
			b = n >= 0 ? n : len;
		} else if (v.length == 2) {
			a = v[0] == null ? 1 : ((Number) v[0]).intValue();
			b = v[1] == null ? len : ((Number) v[1]).intValue();
		} else {
			throw new RQException(name() + ": invalid parameter");
		}
		Sequence result = new Sequence();
		for (int i = Math.max(a, 1); i <= Math.min(b, len); ++i) {
			result.add(srcSequence.get(i));
		}
		return result;
	}
}
