// Stand-in for the missing calculation engine: a record holding its own field values.
package com.quatafen.dm;

public class Record extends BaseRecord {
	private static final long serialVersionUID = 1L;

	private DataStruct ds;
	private Object[] values;

	public Record(DataStruct ds) {
		this.ds = ds;
		this.values = new Object[ds.getFieldCount()];
	}

	public Record(DataStruct ds, Object[] initVals) {
		this(ds);
		if (initVals != null) System.arraycopy(initVals, 0, values, 0, Math.min(initVals.length, values.length));
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public int getFieldCount() {
		return values.length;
	}

	/** A negative index counts from the end. */
	public Object getFieldValue(int index) {
		if (index < 0) index += values.length;
		if (index < 0 || index >= values.length) throw noField(index + 1);
		return values[index];
	}

	public Object getFieldValue(String name) {
		int i = ds.getFieldIndex(name);
		if (i < 0) throw noField(name);
		return values[i];
	}

	public Object[] getFieldValues() {
		return values;
	}

	public Object getNormalFieldValue(int index) {
		return values[index];
	}

	public void setNormalFieldValue(int index, Object val) {
		values[index] = val;
	}

	public void set(int index, Object val) {
		if (index < 0) index += values.length;
		if (index < 0 || index >= values.length) throw noField(index + 1);
		values[index] = val;
	}

	public void set(String name, Object val) {
		int i = ds.getFieldIndex(name);
		if (i < 0) throw noField(name);
		values[i] = val;
	}
}
