// Stand-in for the missing calculation engine: A.pmin(x), the position of the member with the smallest x.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class PMin extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
