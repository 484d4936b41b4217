// Stand-in for the missing calculation engine: a ^ b, the intersection of two sequences.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class ISect extends Operator {
	public ISect() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return isect(left.calculate(ctx), right.calculate(ctx));
	}

	static boolean contains(Sequence seq, Object obj) {
		for (int i = 1, n = seq.length(); i <= n; ++i) {
			if (Variant.isEquals(seq.get(i), obj)) {
				return true;
			}
		}
		return false;
	}

	static Sequence toSequence(Object obj, String op) {
		if (obj instanceof Sequence) {
			return (Sequence) obj;
		} else if (obj == null) {
			return new Sequence();
		}
		throw new RQException("\"" + op + "\": sequences are expected");
	}

	/**
	 * The members of a that are also in b.
	 */
	public static Sequence isect(Object a, Object b) {
		Sequence sa = toSequence(a, "^");
		Sequence sb = toSequence(b, "^");
		Sequence result = new Sequence();
		for (int i = 1, n = sa.length(); i <= n; ++i) {
			Object obj = sa.get(i);
			if (contains(sb, obj) && !contains(result, obj)) {
				result.add(obj);
			}
		}
		return result;
	}
}
