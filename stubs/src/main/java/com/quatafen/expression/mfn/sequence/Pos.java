// Stand-in for the missing calculation engine: A.pos(x), the position of the first member equal to x, null if none.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Pos extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object x = calcLeaf(ctx);
		for (int i = 1, n = srcSequence.length(); i <= n; ++i) {
			if (Variant.isEquals(srcSequence.get(i), x)) {
				return i;
			}
		}
		return null;
	}
}
