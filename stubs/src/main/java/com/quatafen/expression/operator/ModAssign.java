// Stand-in for the missing calculation engine: a %= b.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class ModAssign extends Operator {
	public ModAssign() {
		priority = PRI_EVL;
	}

	public Object calculate(Context ctx) {
		return left.assign(Mod.mod(left.calculate(ctx), right.calculate(ctx)), ctx);
	}
}
