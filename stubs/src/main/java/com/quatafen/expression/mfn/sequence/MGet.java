// Stand-in for the missing calculation engine: A.m(i), the member at position i, counted from the end when negative.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class MGet extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw unsupported();
		}
		int i = ((Number) obj).intValue();
		int len = srcSequence.length();
		if (i < 0) {
			i += len + 1;
		}
		return i < 1 || i > len ? null : srcSequence.get(i);
	}
}
