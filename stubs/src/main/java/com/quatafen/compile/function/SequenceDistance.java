// Stand-in for the missing calculation engine: SequenceDistance(A,B), the Euclidean distance of
// two sequences of numbers of the same length.
package com.quatafen.compile.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;

public class SequenceDistance extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length != 2 || !(v[0] instanceof Sequence) || !(v[1] instanceof Sequence)) {
			throw new RQException(name() + ": two sequences are expected");
		}
		Sequence a = (Sequence) v[0];
		Sequence b = (Sequence) v[1];
		if (a.length() != b.length()) {
			throw new RQException(name() + ": the sequences differ in length");
		}
		double sum = 0;
		for (int i = 1, n = a.length(); i <= n; ++i) {
			double d = ((Number) a.get(i)).doubleValue() - ((Number) b.get(i)).doubleValue();
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
