// Stand-in for the missing calculation engine: a record, the values of the fields of a DataStruct.
// Field indexes are 0-based.
package com.quatafen.dm;

import java.io.Serializable;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.IArray;
import com.quatafen.common.RQException;

public abstract class BaseRecord implements Serializable, Comparable<BaseRecord> {
	private static final long serialVersionUID = 1L;

	public abstract DataStruct dataStruct();
	public abstract int getFieldCount();
	public abstract Object getFieldValue(int index);
	public abstract Object getFieldValue(String name);
	public abstract Object[] getFieldValues();
	public abstract Object getNormalFieldValue(int index);
	public abstract void setNormalFieldValue(int index, Object val);
	public abstract void set(int index, Object val);

	/** Pushes the value of field index onto out. */
	public void getNormalFieldValue(int index, IArray out) {
		out.push(getNormalFieldValue(index));
	}

	/** An empty array able to hold len values of field f. */
	public IArray createFieldValueArray(int f, int len) {
		return ArrayUtil.newArray(getNormalFieldValue(f), len);
	}

	public void set(BaseRecord r) {
		int n = Math.min(getFieldCount(), r.getFieldCount());
		for (int f = 0; f < n; ++f) setNormalFieldValue(f, r.getNormalFieldValue(f));
	}

	public int getFieldIndex(String name) {
		return dataStruct().getFieldIndex(name);
	}

	public String[] getFieldNames() {
		return dataStruct().getFieldNames();
	}

	/** The primary key value: the key field's value, or a Sequence of them; the record when there is no key. */
	public Object getPKValue() {
		int[] pk = dataStruct().getPKIndex();
		if (pk == null) return this;
		if (pk.length == 1) return getNormalFieldValue(pk[0]);
		Sequence result = new Sequence(pk.length);
		for (int i : pk) result.add(getNormalFieldValue(i));
		return result;
	}

	public boolean isEquals(BaseRecord r, int[] fields) {
		for (int f : fields) {
			if (!ArrayUtil.isEquals(getNormalFieldValue(f), r.getNormalFieldValue(f))) return false;
		}
		return true;
	}

	public int compareTo(BaseRecord r) {
		int n = Math.min(getFieldCount(), r.getFieldCount());
		for (int f = 0; f < n; ++f) {
			int c = ArrayUtil.compare(getNormalFieldValue(f), r.getNormalFieldValue(f));
			if (c != 0) return c;
		}
		return Integer.compare(getFieldCount(), r.getFieldCount());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int f = 0, n = getFieldCount(); f < n; ++f) {
			if (f > 0) sb.append(',');
			sb.append(getNormalFieldValue(f));
		}
		return sb.append(']').toString();
	}

	protected static RQException noField(Object field) {
		return new RQException(field + ": no such field");
	}
}
