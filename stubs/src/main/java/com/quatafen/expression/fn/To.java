// Stand-in for the missing calculation engine: to(a,b), the sequence of integers a..b; to(n) = to(1,n).
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;

public class To extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		int a, b;
		if (v.length == 1 && v[0] instanceof Number) {
			a = 1;
			b = ((Number) v[0]).intValue();
		} else if (v.length == 2 && v[0] instanceof Number && v[1] instanceof Number) {
			a = ((Number) v[0]).intValue();
			b = ((Number) v[1]).intValue();
		} else {
			throw new RQException(name() + ": integers are expected");
		}
		Sequence seq = new Sequence(Math.abs(b - a) + 1);
		if (a <= b) {
			for (int i = a; i <= b; ++i) {
				seq.add(i);
			}
		} else {
			for (int i = a; i >= b; --i) {
				seq.add(i);
			}
		}
		return seq;
	}
}
