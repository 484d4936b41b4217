// Stand-in for the missing calculation engine: top(n,x), the n smallest values of x.
package com.quatafen.expression.fn.gather;

import com.quatafen.dm.Context;
import com.quatafen.expression.Gather;

public class Top extends Gather {
	public Object calculate(Context ctx) {
		throw unsupported();
	}

	public void prepare(Context ctx) {
		throw unsupported();
	}

	protected Object first(Object val) {
		throw unsupported();
	}

	protected Object add(Object old, Object val) {
		throw unsupported();
	}

	protected Object regather(Object a, Object b) {
		throw unsupported();
	}
}
