// Stand-in for the missing calculation engine: create(f1,f2,...), an empty table sequence with the given fields.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Create extends Function {
	public Object calculate(Context ctx) {
		Expression[] exps = getParamExpressions(name(), false);
		String[] names = new String[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			names[i] = exps[i].getIdentifierName();
		}
		return new Table(names);
	}
}
