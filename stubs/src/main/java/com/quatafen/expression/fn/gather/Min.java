// Stand-in for the missing calculation engine: min(x,...), the smallest of the non-null values (members
// of sequences included); as an aggregate, the smallest value of x over a group.
package com.quatafen.expression.fn.gather;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Gather;
import com.quatafen.util.Variant;

public class Min extends Gather {
	public Object calculate(Context ctx) {
		Object result = null;
		for (Object obj : calcParams(ctx)) {
			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					result = add(result, seq.get(i));
				}
			} else {
				result = add(result, obj);
			}
		}
		return result;
	}

	protected Object first(Object val) {
		return val;
	}

	protected Object add(Object old, Object val) {
		if (val == null) {
			return old;
		} else if (old == null) {
			return val;
		}
		return Variant.compare(val, old, true) < 0 ? val : old;
	}

	protected Object regather(Object a, Object b) {
		return add(a, b);
	}
}
