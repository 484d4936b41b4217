// Stand-in for the missing calculation engine: a & b, the union of two sequences.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Operator;

public class Union extends Operator {
	public Union() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return union(left.calculate(ctx), right.calculate(ctx));
	}

	/**
	 * The members of a followed by the members of b that are not in a.
	 */
	public static Sequence union(Object a, Object b) {
		Sequence sa = ISect.toSequence(a, "&");
		Sequence sb = ISect.toSequence(b, "&");
		Sequence result = new Sequence(sa.length() + sb.length());
		for (int i = 1, n = sa.length(); i <= n; ++i) {
			result.add(sa.get(i));
		}
		for (int i = 1, n = sb.length(); i <= n; ++i) {
			Object obj = sb.get(i);
			if (!ISect.contains(sa, obj)) {
				result.add(obj);
			}
		}
		return result;
	}
}
