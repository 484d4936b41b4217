// Stand-in for the missing calculation engine: A.avg(x), the average of the non-null numbers.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Avg extends SequenceFunction {
	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		if (param != null) {
			if (!param.isLeaf()) {
				throw unsupported();
			}
			seq = srcSequence.calc(param.getLeafExpression(), ctx);
		}
		Object sum = null;
		int count = 0;
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			Object obj = seq.get(i);
			if (obj != null) {
				sum = sum == null ? obj : Variant.add(sum, obj);
				count++;
			}
		}
		return count == 0 ? null : Variant.divide(sum, count);
	}
}
