// Stand-in for the missing calculation engine: r.key(), the primary key value of the record (a
// sequence when the key has several fields; the record itself when it has no key, see
// BaseRecord.getPKValue).
package com.quatafen.expression.mfn.record;

import com.quatafen.dm.Context;
import com.quatafen.expression.RecordFunction;

public class Key extends RecordFunction {
	public Object calculate(Context ctx) {
		if (param != null || option != null) {
			throw unsupported();
		}
		return srcRecord.getPKValue();
	}
}
