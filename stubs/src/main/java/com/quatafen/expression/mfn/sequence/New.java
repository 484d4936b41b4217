// Stand-in for the missing calculation engine: A.new(x:F,...), a table sequence with a record of the values of x,... per member.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class New extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
