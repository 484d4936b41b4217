// Stand-in for the missing calculation engine: A.derive(x:F,...), the records with the fields F,... added.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;

public class Derive extends SequenceFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
