// Stand-in for the missing calculation engine: !a.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class Not extends Operator {
	public Not() {
		priority = PRI_NOT;
	}

	public Object calculate(Context ctx) {
		return !Variant.isTrue(right.calculate(ctx));
	}
}
