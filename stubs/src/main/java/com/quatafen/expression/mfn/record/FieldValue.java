// Stand-in for the missing calculation engine: r.field(F), the value of the field named F or at position F.
package com.quatafen.expression.mfn.record;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.RecordFunction;

public class FieldValue extends RecordFunction {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj instanceof Number) {
			return srcRecord.getNormalFieldValue(((Number) obj).intValue() - 1);
		} else if (obj instanceof String) {
			int f = srcRecord.getFieldIndex((String) obj);
			if (f < 0) {
				throw new RQException("field not found: " + obj);
			}
			return srcRecord.getNormalFieldValue(f);
		}
		throw new RQException(name() + ": a field name or position is expected");
	}
}
