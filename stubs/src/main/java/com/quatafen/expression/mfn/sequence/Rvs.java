// Stand-in for the missing calculation engine: A.rvs(), the members in reverse order.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Rvs extends SequenceFunction {
	public Object calculate(Context ctx) {
		return srcSequence.rvs();
	}
}
