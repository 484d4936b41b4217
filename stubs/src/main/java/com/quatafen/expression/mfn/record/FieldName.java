// Stand-in for the missing calculation engine: r.fname(i), the name of the i-th field.
package com.quatafen.expression.mfn.record;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.RecordFunction;

public class FieldName extends RecordFunction {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": an integer is expected");
		}
		return srcRecord.dataStruct().getFieldName(((Number) obj).intValue() - 1);
	}
}
