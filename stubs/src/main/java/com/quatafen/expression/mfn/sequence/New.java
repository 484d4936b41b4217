// Stand-in for the missing calculation engine: A.new(x:F,...), a table sequence with a record of the values of x,... per member.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;

public class New extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException("new: a parameter is missing");
		}
		ParamInfo2 pi = ParamInfo2.parse(param, "new", false, true);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		srcSequence.getNewFieldNames(exps, names, "new");
		return srcSequence.newTable(new DataStruct(names), exps, option, ctx);
	}
}
