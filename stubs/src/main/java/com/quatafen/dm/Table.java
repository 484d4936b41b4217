// Stand-in for the missing calculation engine: a sequence of records sharing one DataStruct.
package com.quatafen.dm;

import com.quatafen.common.RQException;

public class Table extends Sequence {
	private static final long serialVersionUID = 1L;

	protected DataStruct ds;
	protected IndexTable indexTable;

	public Table() {
		this(new DataStruct(new String[0]));
	}

	/** createMems false leaves the member array null for subclasses that keep rows otherwise. */
	protected Table(boolean createMems) {
		super(0);
		if (!createMems) mems = null;
	}

	public Table(DataStruct ds) {
		this(ds, 8);
	}

	public Table(DataStruct ds, int initialCapacity) {
		super(initialCapacity);
		this.ds = ds;
	}

	public Table(String[] fields) {
		this(new DataStruct(fields));
	}

	public Table(String[] fields, int initialCapacity) {
		this(new DataStruct(fields), initialCapacity);
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public void setDataStruct(DataStruct ds) {
		this.ds = ds;
	}

	public int getFieldCount() {
		return ds.getFieldCount();
	}

	/** The structure of the first record, the table's own when it is empty. */
	public DataStruct getFirstRecordDataStruct() {
		if (length() > 0) {
			Object o = getMem(1);
			if (o instanceof BaseRecord) return ((BaseRecord)o).dataStruct();
		}
		return ds;
	}

	public BaseRecord getRecord(int pos) {
		return (BaseRecord)getMem(pos);
	}

	/** Field (0-based) of record row, null when the record or field is missing. */
	public Object getFieldValue2(int row, int field) {
		Object o = getMem(row);
		if (!(o instanceof BaseRecord)) return null;
		BaseRecord r = (BaseRecord)o;
		return field < 0 || field >= r.getFieldCount() ? null : r.getNormalFieldValue(field);
	}

	public BaseRecord newLast() {
		Record r = new Record(ds);
		add(r);
		return r;
	}

	public BaseRecord newLast(Object[] initVals) {
		Record r = new Record(ds, initVals);
		add(r);
		return r;
	}

	public BaseRecord insert(int pos) {
		Record r = new Record(ds);
		if (pos == 0 || pos > length()) {
			add(r);
		} else {
			insert(pos, r);
		}
		return r;
	}

	/** The fields become the given ones in their order: a kept field keeps its values, a new one is null. */
	public void alter(String[] fields) {
		DataStruct old = ds;
		ds = new DataStruct(fields);
		for (int i = 1, len = length(); i <= len; ++i) {
			BaseRecord r = getRecord(i);
			Object[] vals = new Object[fields.length];
			for (int f = 0; f < fields.length; ++f) {
				int index = old.getFieldIndex(fields[f]);
				if (index != -1) vals[f] = r.getNormalFieldValue(index);
			}
			set(i, new Record(ds, vals));
		}
	}

	protected Sequence newSameKind(int capacity) {
		return new Table(ds, capacity);
	}

	// ---- primary key and index

	public void setPrimary(String[] names) {
		setPrimary(names, null);
	}

	public void setPrimary(String[] names, String opt) {
		ds.setPrimary(names, opt);
		indexTable = null;
	}

	public String[] getPrimary() {
		return ds.getPrimary();
	}

	public IndexTable getIndexTable() {
		return indexTable;
	}

	/** Builds the index on the primary key (opt is not used by the stand-in). */
	public void createIndexTable(String opt) {
		if (ds.getPKIndex() == null) {
			throw new RQException("the table has no primary key");
		}
		if (ds.isSeqKey()) {
			indexTable = new SeqIndexTable(this, ds.getPKIndex()[0]);
		} else {
			indexTable = new ValueIndexTable(this);
		}
	}

	public void rebuildIndexTable() {
		if (indexTable != null) createIndexTable(null);
	}

	public int pfindByKey(Object key, boolean isSorted) {
		if (indexTable != null) {
			if (key instanceof Sequence) return indexTable.findPos(((Sequence)key).toArray());
			return key instanceof Object[] ? indexTable.findPos((Object[])key) : indexTable.findPos(key);
		}
		return super.pfindByKey(key, isSorted);
	}

	/** The structure goes with the records, so a table read back keeps its field names. */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		out.writeObject(ds);
		super.writeExternal(out);
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		ds = (DataStruct)in.readObject();
		super.readExternal(in);
	}
}
