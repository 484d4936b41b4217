// Stand-in for the missing calculation engine: A.align(B,x), the members aligned to B by x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Align extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
