// Stand-in for the missing calculation engine: a @% b, member-wise remainder.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class MemMod extends Operator {
	public MemMod() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return MemAdd.memberwise(left.calculate(ctx), right.calculate(ctx), '%');
	}
}
