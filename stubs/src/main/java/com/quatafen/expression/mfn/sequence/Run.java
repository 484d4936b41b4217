// Stand-in for the missing calculation engine: A.run(x,...), calculates x for every member.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Run extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
