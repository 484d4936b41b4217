// Stand-in for the missing calculation engine: A.sum(x), the sum of the non-null values.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Sum extends SequenceFunction {
	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		if (param != null) {
			if (!param.isLeaf()) {
				throw unsupported();
			}
			seq = srcSequence.calc(param.getLeafExpression(), ctx);
		}
		Object result = null;
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			Object obj = seq.get(i);
			if (obj != null) {
				result = result == null ? obj : Variant.add(result, obj);
			}
		}
		return result;
	}
}
