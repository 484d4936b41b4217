// Stand-in for the missing calculation engine: A.cursor(), a cursor over the members of a
// sequence.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class CreateCursor extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param != null || option != null) {
			throw unsupported();
		}
		return srcSequence.cursor();
	}
}
