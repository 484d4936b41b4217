// Stand-in for the missing calculation engine: A.groups(x:F,...;y:G,...), grouped and aggregated.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Groups extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
