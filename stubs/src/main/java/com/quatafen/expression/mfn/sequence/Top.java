// Stand-in for the missing calculation engine: A.top(n,x), the n members with the smallest x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Top extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
