// Stand-in for the missing calculation engine: A.derive(x:F,...), the records with the fields F,... added.
package com.quatafen.expression.mfn.sequence;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;

public class Derive extends SequenceFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcSequence.derive(option);
		}
		DataStruct ds = srcSequence.dataStruct();
		if (ds == null) {
			throw new RQException("derive: a table sequence is expected");
		}
		ParamInfo2 pi = ParamInfo2.parse(param, "derive", false, true);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		srcSequence.getNewFieldNames(exps, names, "derive");
		String[] oldNames = ds.getFieldNames();
		String[] totalNames = new String[oldNames.length + names.length];
		System.arraycopy(oldNames, 0, totalNames, 0, oldNames.length);
		System.arraycopy(names, 0, totalNames, oldNames.length, names.length);
		return srcSequence.derive(ds.create(totalNames), exps, option, ctx);
	}
}
