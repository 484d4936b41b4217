// Stand-in for the missing calculation engine: A.ptop(n,x), the positions of the n members with the smallest x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class PTop extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
