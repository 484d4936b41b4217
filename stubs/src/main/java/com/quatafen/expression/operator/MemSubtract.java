// Stand-in for the missing calculation engine: a @- b, member-wise subtraction.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class MemSubtract extends Operator {
	public MemSubtract() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return MemAdd.memberwise(left.calculate(ctx), right.calculate(ctx), '-');
	}
}
