// Stand-in for the missing calculation engine: typeof(x), the kind of a value.
package com.quatafen.expression.fn.convert;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Function;

public class Typeof extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return "null";
		} else if (obj instanceof Table) {
			return "table";
		} else if (obj instanceof Sequence) {
			return "sequence";
		} else if (obj instanceof BaseRecord) {
			return "record";
		} else if (obj instanceof String) {
			return "string";
		} else if (obj instanceof Number) {
			return "number";
		} else if (obj instanceof Boolean) {
			return "boolean";
		} else if (obj instanceof java.util.Date) {
			return "date";
		}
		return obj.getClass().getSimpleName().toLowerCase();
	}
}
