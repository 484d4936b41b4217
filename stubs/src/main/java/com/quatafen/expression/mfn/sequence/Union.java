// Stand-in for the missing calculation engine: A.union(), the union of the member sequences.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Union extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
