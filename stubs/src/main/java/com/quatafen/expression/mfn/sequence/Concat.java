// Stand-in for the missing calculation engine: A.concat(d), the members written one after the other with the separator d.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Concat extends SequenceFunction {
	public Object calculate(Context ctx) {
		Object sep = param == null ? null : calcLeaf(ctx);
		StringBuilder sb = new StringBuilder();
		for (int i = 1, n = srcSequence.length(); i <= n; ++i) {
			if (i > 1 && sep != null) {
				sb.append(sep);
			}
			Object obj = srcSequence.get(i);
			if (obj != null) {
				sb.append(Variant.toString(obj));
			}
		}
		return sb.toString();
	}
}
