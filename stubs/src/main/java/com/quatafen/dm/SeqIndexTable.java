// Stand-in for the missing calculation engine: index of a sequence key, the key value being the
// record's position.
package com.quatafen.dm;

import com.quatafen.array.ArrayUtil;

public class SeqIndexTable extends IndexTable {
	private Sequence code;
	private int field;

	public SeqIndexTable(Sequence code, int field) {
		this.code = code;
		this.field = field;
	}

	public int findPos(Object key) {
		if (!(key instanceof Number)) return 0;
		int pos = ((Number)key).intValue();
		if (pos < 1 || pos > code.length()) return 0;
		Object r = code.getMem(pos);
		if (r instanceof BaseRecord && !ArrayUtil.isEquals(((BaseRecord)r).getNormalFieldValue(field), key)) return 0;
		return pos;
	}

	public int findPos(Object[] keys) {
		return keys.length == 1 ? findPos(keys[0]) : 0;
	}

	public Object find(Object key) {
		int pos = findPos(key);
		return pos == 0 ? null : code.getMem(pos);
	}

	public Object find(Object[] keys) {
		int pos = findPos(keys);
		return pos == 0 ? null : code.getMem(pos);
	}
}
