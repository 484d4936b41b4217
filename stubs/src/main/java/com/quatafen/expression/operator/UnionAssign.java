// Stand-in for the missing calculation engine: a &= b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class UnionAssign extends Operator {
	public UnionAssign() {
		priority = PRI_EVL;
	}

	public Object calculate(Context ctx) {
		return left.assign(Union.union(left.calculate(ctx), right.calculate(ctx)), ctx);
	}
}
