// Stand-in for the missing calculation engine: A.group(x,...), the members grouped by the values of x,...
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.SequenceFunction;

public class Group extends SequenceFunction {
	public Object calculate(Context ctx) {
		Expression[] exps = getParamExpressions(name(), false);
		return srcSequence.group(exps, option, ctx);
	}
}
