// Stand-in for the missing calculation engine: A.maxp(x), the member with the largest x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Maxp extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
