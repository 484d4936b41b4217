// Stand-in for the missing calculation engine: a @\ b, member-wise integer division.
package com.quatafen.expression.operator;

import com.quatafen.dm.Context;
import com.quatafen.expression.Operator;

public class MemIntDivide extends Operator {
	public MemIntDivide() {
		priority = PRI_MUL;
	}

	public Object calculate(Context ctx) {
		return MemAdd.memberwise(left.calculate(ctx), right.calculate(ctx), '\\');
	}
}
