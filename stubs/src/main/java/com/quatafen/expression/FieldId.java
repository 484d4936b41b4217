// Stand-in for the missing calculation engine: #n, the n-th field of the current record.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;

public class FieldId extends Node {
	private int index;

	public FieldId(int index) {
		this.index = index;
	}

	public int getFieldIndex() {
		return index - 1;
	}

	public Object calculate(Context ctx) {
		Object obj = StackUtil.getCurrentElement(ctx);
		if (obj instanceof BaseRecord) {
			return ((BaseRecord) obj).getNormalFieldValue(index - 1);
		}
		throw new RQException("#" + index + ": the current member is not a record");
	}

	public Object assign(Object value, Context ctx) {
		Object obj = StackUtil.getCurrentElement(ctx);
		if (obj instanceof BaseRecord) {
			((BaseRecord) obj).setNormalFieldValue(index - 1, value);
			return value;
		}
		throw new RQException("#" + index + ": the current member is not a record");
	}

	public String toString() {
		return "#" + index;
	}
}
