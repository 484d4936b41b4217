// Stand-in for the missing calculation engine: the field names (and primary key) of records.
package com.quatafen.dm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.quatafen.common.IRecord;
import com.quatafen.expression.Expression;

public class DataStruct implements Serializable, IRecord {
	private static final long serialVersionUID = 1L;

	private String[] fieldNames;
	private String[] primary; // primary key field names, null when none
	private int[] pkIndex;
	private int timeKeyCount; // 1 when the last key field is a time key
	private boolean isSeqKey; // the single key is the record's position

	/** An empty structure, to be filled by fillRecord. */
	public DataStruct() {
		this(new String[0]);
	}

	public DataStruct(String[] fields) {
		this.fieldNames = fields == null ? new String[0] : fields;
	}

	/** A structure with the given fields that keeps this one's key fields still present. */
	public DataStruct create(String[] fields) {
		DataStruct ds = new DataStruct(fields);
		if (primary != null) {
			List<String> keys = new ArrayList<String>();
			for (String k : primary) {
				if (ds.getFieldIndex(k) != -1) keys.add(k);
			}
			if (keys.size() > 0) ds.setPrimary(keys.toArray(new String[keys.size()]));
		}
		return ds;
	}

	/** A copy with the same fields and key. */
	public DataStruct dup() {
		DataStruct ds = new DataStruct(fieldNames.clone());
		ds.primary = primary;
		ds.pkIndex = pkIndex;
		ds.timeKeyCount = timeKeyCount;
		ds.isSeqKey = isSeqKey;
		return ds;
	}

	/** Whether exps are exactly the fields at the given indexes, in order. */
	public boolean isSameFields(Expression[] exps, int[] fields) {
		if (fields == null || exps.length != fields.length) return false;
		for (int i = 0; i < exps.length; ++i) {
			if (getFieldIndex(exps[i].getFieldName()) != fields[i]) return false;
		}
		return true;
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(fieldNames.length);
		for (String f : fieldNames) out.writeUTF(f);
		out.writeInt(primary == null ? -1 : primary.length);
		if (primary != null) {
			for (String f : primary) out.writeUTF(f);
		}
		out.writeInt(timeKeyCount);
		out.writeBoolean(isSeqKey);
		out.close();
		return bos.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
		fieldNames = new String[in.readInt()];
		for (int i = 0; i < fieldNames.length; ++i) fieldNames[i] = in.readUTF();
		int n = in.readInt();
		String[] keys = null;
		if (n >= 0) {
			keys = new String[n];
			for (int i = 0; i < n; ++i) keys[i] = in.readUTF();
		}
		int tk = in.readInt();
		boolean seqKey = in.readBoolean();
		setPrimary(keys, (tk > 0 ? "t" : "") + (seqKey ? "n" : ""));
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public String getFieldName(int index) {
		return fieldNames[index];
	}

	/** 0-based index of the field, -1 when there is none. "#n" names the n-th field. */
	public int getFieldIndex(String name) {
		if (name == null) return -1;
		for (int i = 0; i < fieldNames.length; ++i) {
			if (name.equals(fieldNames[i])) return i;
		}
		if (name.startsWith("#") && name.length() > 1) {
			try {
				int n = Integer.parseInt(name.substring(1));
				if (n >= 1 && n <= fieldNames.length) return n - 1;
			} catch (NumberFormatException e) {
			}
		}
		return -1;
	}

	public boolean isCompatible(DataStruct ds) {
		if (ds == this) return true;
		if (ds == null || ds.fieldNames.length != fieldNames.length) return false;
		for (int i = 0; i < fieldNames.length; ++i) {
			if (!fieldNames[i].equals(ds.fieldNames[i])) return false;
		}
		return true;
	}

	public String[] getPrimary() {
		return primary;
	}

	public int[] getPKIndex() {
		return pkIndex;
	}

	public int getPKCount() {
		return pkIndex == null ? 0 : pkIndex.length;
	}

	public void setPrimary(String[] names) {
		setPrimary(names, null);
	}

	/** Option t: the last key field is a time key; n: the single key is a sequence key. */
	public void setPrimary(String[] names, String opt) {
		timeKeyCount = 0;
		isSeqKey = false;
		if (names == null || names.length == 0) {
			primary = null;
			pkIndex = null;
			return;
		}
		int[] index = new int[names.length];
		for (int i = 0; i < names.length; ++i) {
			index[i] = getFieldIndex(names[i]);
			if (index[i] == -1) {
				throw new com.quatafen.common.RQException(names[i] + ": no such field");
			}
		}
		primary = names;
		pkIndex = index;
		if (opt != null && opt.indexOf('t') != -1) timeKeyCount = 1;
		if (opt != null && opt.indexOf('n') != -1) isSeqKey = true;
	}

	public int getTimeKeyCount() {
		return timeKeyCount;
	}

	public boolean isSeqKey() {
		return isSeqKey;
	}

	public String toString() {
		return java.util.Arrays.toString(fieldNames);
	}
}
