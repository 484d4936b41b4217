// Stand-in for the missing calculation engine: var(seq), the variance of the numbers.
package com.quatafen.expression.fn.algebra;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;

public class Var extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Sequence)) {
			throw new RQException(name() + ": a sequence is expected");
		}
		Sequence seq = (Sequence) obj;
		int n = 0;
		double sum = 0;
		for (int i = 1, len = seq.length(); i <= len; ++i) {
			Object m = seq.get(i);
			if (m instanceof Number) {
				sum += ((Number) m).doubleValue();
				n++;
			}
		}
		if (n == 0) {
			return null;
		}
		double avg = sum / n;
		double s2 = 0;
		for (int i = 1, len = seq.length(); i <= len; ++i) {
			Object m = seq.get(i);
			if (m instanceof Number) {
				double d = ((Number) m).doubleValue() - avg;
				s2 += d * d;
			}
		}
		boolean sample = option != null && option.indexOf('s') != -1;
		return sample ? (n > 1 ? s2 / (n - 1) : null) : s2 / n;
	}
}
