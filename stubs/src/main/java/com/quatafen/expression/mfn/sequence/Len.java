// Stand-in for the missing calculation engine: A.len(), the number of members.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Len extends SequenceFunction {
	public Object calculate(Context ctx) {
		return srcSequence.length();
	}
}
