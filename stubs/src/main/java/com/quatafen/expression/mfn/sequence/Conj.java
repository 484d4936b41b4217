// Stand-in for the missing calculation engine: A.conj(), the members of the member sequences joined one after the other.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;

public class Conj extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param != null) {
			throw unsupported();
		}
		Sequence result = new Sequence();
		for (int i = 1, n = srcSequence.length(); i <= n; ++i) {
			Object obj = srcSequence.get(i);
			if (obj instanceof Sequence) {
				result.addAll((Sequence) obj);
			} else if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}
}
