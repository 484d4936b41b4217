// Stand-in for the missing calculation engine: A.v(), the member values of the records.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class RecordValue extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
