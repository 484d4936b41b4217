// Stand-in for the missing calculation engine: count(x,...), the number of values that are
// neither null nor false (members of sequences included); as an aggregate, over a group.
package com.quatafen.expression.fn.gather;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;
import com.quatafen.util.Variant;

public class Count extends Gather {
	public Object calculate(Context ctx) {
		long count = 0;
		for (Object obj : calcParams(ctx)) {
			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					if (Variant.isTrue(seq.get(i))) {
						count++;
					}
				}
			} else if (Variant.isTrue(obj)) {
				count++;
			}
		}
		return count;
	}

	protected Object first(Object val) {
		return Variant.isTrue(val) ? 1L : 0L;
	}

	protected Object add(Object old, Object val) {
		return Variant.isTrue(val) ? ((Number) old).longValue() + 1 : old;
	}

	protected Object regather(Object a, Object b) {
		return ((Number) a).longValue() + ((Number) b).longValue();
	}

	/** Partial counts are added up. */
	public Expression getRegatherExpression(int q) {
		return new Expression("sum(#" + q + ")");
	}
}
