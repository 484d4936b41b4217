// Stand-in for the missing calculation engine: A.merge(x), the member sequences merged in order of x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Merge extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
