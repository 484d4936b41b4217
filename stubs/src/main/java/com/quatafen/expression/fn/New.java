// Stand-in for the missing calculation engine: new(v1:f1,...), a record with the given fields and values.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.ParamInfo2;

public class New extends Function {
	public Object calculate(Context ctx) {
		ParamInfo2 pi = ParamInfo2.parse(param, name(), false, false);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		Object[] values = new Object[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			values[i] = exps[i].calculate(ctx);
			if (names[i] == null) {
				names[i] = exps[i].getIdentifierName();
			}
		}
		return new Record(new DataStruct(names), values);
	}
}
