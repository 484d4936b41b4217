// Stand-in for the missing calculation engine: A.psort(x), the positions of the members ordered by x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class PSort extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
