// Stand-in for the missing calculation engine: a \ b, integer division of numbers, difference of sequences.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Operator;
import java.math.BigDecimal;

public class Diff extends Operator {
	public Diff() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return diff(left.calculate(ctx), right.calculate(ctx));
	}

	/**
	 * Integer division for numbers, for sequences the members of a that are not in b.
	 */
	public static Object diff(Object a, Object b) {
		if (a instanceof Sequence) {
			Sequence sa = (Sequence) a;
			Sequence sb = b instanceof Sequence ? (Sequence) b : new Sequence(new Object[] {b});
			Sequence result = new Sequence(sa.length());
			for (int i = 1, n = sa.length(); i <= n; ++i) {
				Object obj = sa.get(i);
				if (!ISect.contains(sb, obj)) {
					result.add(obj);
				}
			}
			return result;
		}
		if (a == null || b == null) {
			return null;
		}
		if (!(a instanceof Number) || !(b instanceof Number)) {
			throw new RQException("\"\\\": numbers or sequences are expected");
		}
		if (a instanceof Long || b instanceof Long || a instanceof Double || b instanceof Double
				|| a instanceof BigDecimal || b instanceof BigDecimal) {
			return (long) (((Number) a).doubleValue() / ((Number) b).doubleValue());
		}
		return ((Number) a).intValue() / ((Number) b).intValue();
	}
}
