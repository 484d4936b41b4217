// Stand-in for the missing calculation engine: A.group(x,...), the members grouped by the values of x,...
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;

/**
 * A.group(x:F,...;y:G,...): with the part after ';', a table with a record per group: the
 * values of x,... (fields F,...) and of y,... calculated on the group (~ is the group).
 */
public class Group extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null || param.getType() != IParam.Semicolon) {
			Expression[] exps = getParamExpressions(name(), false);
			return srcSequence.group(exps, option, ctx);
		}
		ParamInfo2 keys = ParamInfo2.parse(param.getSub(0), "group", false, true);
		Expression[] keyExps = keys.getExpressions1();
		String[] keyNames = keys.getExpressionStrs2();
		Expression[] calcExps = new Expression[0];
		String[] calcNames = new String[0];
		IParam calcParam = param.getSubSize() > 1 ? param.getSub(1) : null;
		if (calcParam != null) {
			ParamInfo2 calcs = ParamInfo2.parse(calcParam, "group", false, true);
			calcExps = calcs.getExpressions1();
			calcNames = calcs.getExpressionStrs2();
		}
		String[] names = new String[keyExps.length + calcExps.length];
		for (int i = 0; i < keyExps.length; ++i) {
			names[i] = keyNames[i] != null && keyNames[i].length() > 0 ? keyNames[i] : keyExps[i].getFieldName();
		}
		for (int i = 0; i < calcExps.length; ++i) {
			names[keyExps.length + i] = calcNames[i] != null && calcNames[i].length() > 0 ? calcNames[i]
					: calcExps[i].getFieldName();
		}

		Sequence groups = srcSequence.group(keyExps, option, ctx);
		Table result = new Table(new DataStruct(names), groups.length());
		ComputeStack stack = ctx.getComputeStack();
		for (int g = 1; g <= groups.length(); ++g) {
			Sequence group = (Sequence) groups.getMem(g);
			Object[] row = new Object[names.length];
			Current member = new Current(group, 1);
			stack.push(member);
			try {
				for (int i = 0; i < keyExps.length; ++i) {
					row[i] = keyExps[i].calculate(ctx);
				}
			} finally {
				stack.pop();
			}
			Current current = new Current(groups, g);
			stack.push(current);
			try {
				for (int i = 0; i < calcExps.length; ++i) {
					row[keyExps.length + i] = calcExps[i].calculate(ctx);
				}
			} finally {
				stack.pop();
			}
			result.newLast(row);
		}
		return result;
	}
}
