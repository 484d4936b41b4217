// Stand-in for the missing calculation engine: A.count(x), the number of members for which x (or the member) is neither null nor false.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Count extends SequenceFunction {
	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		if (param != null) {
			if (!param.isLeaf()) {
				throw unsupported();
			}
			seq = srcSequence.calc(param.getLeafExpression(), ctx);
		}
		int count = 0;
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			if (Variant.isTrue(seq.get(i))) {
				count++;
			}
		}
		return count;
	}
}
