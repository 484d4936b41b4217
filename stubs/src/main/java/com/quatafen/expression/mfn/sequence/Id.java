// Stand-in for the missing calculation engine: A.id(), the distinct members in order of first appearance.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.util.Variant;

public class Id extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param != null) {
			throw unsupported();
		}
		Sequence result = new Sequence();
		for (int i = 1, n = srcSequence.length(); i <= n; ++i) {
			Object obj = srcSequence.get(i);
			boolean found = false;
			for (int j = 1, m = result.length(); j <= m && !found; ++j) {
				found = Variant.isEquals(result.get(j), obj);
			}
			if (!found) {
				result.add(obj);
			}
		}
		return result;
	}
}
