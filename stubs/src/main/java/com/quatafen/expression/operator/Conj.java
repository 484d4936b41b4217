// Stand-in for the missing calculation engine: a | b, two sequences joined one after the other.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Operator;

public class Conj extends Operator {
	public Conj() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return conj(left.calculate(ctx), right.calculate(ctx));
	}

	/**
	 * The members of a followed by those of b; a single value counts as a sequence of one.
	 */
	public static Sequence conj(Object a, Object b) {
		Sequence result = new Sequence();
		add(result, a);
		add(result, b);
		return result;
	}

	private static void add(Sequence result, Object obj) {
		if (obj instanceof Sequence) {
			Sequence seq = (Sequence) obj;
			for (int i = 1, n = seq.length(); i <= n; ++i) {
				result.add(seq.get(i));
			}
		} else if (obj != null) {
			result.add(obj);
		}
	}
}
