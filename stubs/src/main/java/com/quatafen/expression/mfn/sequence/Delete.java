// Stand-in for the missing calculation engine: A.delete(k), removes the member at position k.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Delete extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw unsupported();
		}
		srcSequence.delete(((Number) obj).intValue());
		return srcSequence;
	}
}
