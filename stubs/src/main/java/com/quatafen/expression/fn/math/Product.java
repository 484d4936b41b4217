// Stand-in for the missing calculation engine: product(x,...), the product of the values (members of sequences included).
package com.quatafen.expression.fn.math;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class Product extends Function {
	public Object calculate(Context ctx) {
		Object result = null;
		for (Object obj : calcParams(ctx)) {
			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					Object m = seq.get(i);
					if (m != null) {
						result = result == null ? m : Variant.multiply(result, m);
					}
				}
			} else if (obj != null) {
				result = result == null ? obj : Variant.multiply(result, obj);
			}
		}
		return result;
	}
}
