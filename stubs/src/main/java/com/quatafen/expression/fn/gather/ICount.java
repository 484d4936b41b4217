// Stand-in for the missing calculation engine: icount(x,...), the number of distinct non-null
// values (members of sequences included); as an aggregate, over a group.
package com.quatafen.expression.fn.gather;

import java.util.HashSet;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;

public class ICount extends Gather {
	public Object calculate(Context ctx) {
		HashSet<Object> set = new HashSet<Object>();
		for (Object obj : calcParams(ctx)) {
			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					if (seq.get(i) != null) {
						set.add(seq.get(i));
					}
				}
			} else if (obj != null) {
				set.add(obj);
			}
		}
		return set.size();
	}

	protected Object first(Object val) {
		return add(new HashSet<Object>(), val);
	}

	@SuppressWarnings("unchecked")
	protected Object add(Object old, Object val) {
		if (val != null) {
			((HashSet<Object>) old).add(val);
		}
		return old;
	}

	@SuppressWarnings("unchecked")
	protected Object regather(Object a, Object b) {
		((HashSet<Object>) a).addAll((HashSet<Object>) b);
		return a;
	}

	/** The partial results are the sets of values; the final value is their size. */
	public boolean needFinish() {
		return true;
	}

	public IArray finish(IArray array) {
		IArray result = new ObjectArray(array.size());
		for (int i = 1, n = array.size(); i <= n; ++i) {
			Object set = array.get(i);
			result.push(set == null ? 0 : ((HashSet<?>) set).size());
		}
		return result;
	}

	public Expression getRegatherExpression(int q) {
		throw unsupported();
	}
}
