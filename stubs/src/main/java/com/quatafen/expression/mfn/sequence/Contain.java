// Stand-in for the missing calculation engine: A.contain(x), whether x is a member of A.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Contain extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object x = calcLeaf(ctx);
		for (int i = 1, n = srcSequence.length(); i <= n; ++i) {
			if (Variant.isEquals(srcSequence.get(i), x)) {
				return true;
			}
		}
		return false;
	}
}
