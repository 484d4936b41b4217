// Stand-in for the missing calculation engine: ifa(x), whether x is a sequence.
package com.quatafen.expression.fn.convert;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;

public class IfSequence extends Function {
	public Object calculate(Context ctx) {
		return calcLeaf(ctx) instanceof Sequence;
	}
}
