// Stand-in for the missing calculation engine: obj.name, a field of a record, or the field
// values of the records of a sequence.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class FieldRef extends Node {
	private String name;
	private Object src;

	public FieldRef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDotLeftObject(Object obj) {
		src = obj;
	}

	public void releaseDotLeftObject() {
		src = null;
	}

	/**
	 * The field of the dot-left object; without one the name is looked up like a bare name.
	 */
	public Object calculate(Context ctx) {
		if (src != null) {
			return getFieldValue(src);
		}
		return new UnknownSymbol(name).calculate(ctx);
	}

	public Object getFieldValue(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) obj;
			int f = r.getFieldIndex(name);
			if (f < 0) {
				throw new RQException("field not found: " + name);
			}
			return r.getNormalFieldValue(f);
		} else if (obj instanceof Sequence) {
			return ((Sequence) obj).fieldValues(name);
		}
		throw new RQException("." + name + ": " + obj.getClass().getSimpleName() + " has no fields");
	}

	public Object setFieldValue(Object obj, Object value) {
		if (obj instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) obj;
			int f = r.getFieldIndex(name);
			if (f < 0) {
				throw new RQException("field not found: " + name);
			}
			r.setNormalFieldValue(f, value);
			return value;
		}
		throw new RQException("." + name + ": only a record field can be assigned");
	}

	public String toString() {
		return name;
	}
}
