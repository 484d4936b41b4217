// Stand-in for the missing calculation engine: A.pseg(x), the segment a value falls in.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class PSeg extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
