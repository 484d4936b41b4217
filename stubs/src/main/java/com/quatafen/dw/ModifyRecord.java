// Stand-in for the missing calculation engine: a change (insert, update or delete) kept beside a composite
// table's data blocks.
package com.quatafen.dw;

import com.quatafen.dm.Record;

public class ModifyRecord {
	public static final int STATE_UPDATE = 1;
	public static final int STATE_DELETE = 2;
	public static final int STATE_INSERT = 3;

	private int state;
	private long recordSeq; // position of the changed record in the table
	private Record record; // the new values, null for a delete

	public ModifyRecord(int state, long recordSeq, Record record) {
		this.state = state;
		this.recordSeq = recordSeq;
		this.record = record;
	}

	public boolean isDelete() {
		return state == STATE_DELETE;
	}

	public boolean isUpdate() {
		return state == STATE_UPDATE;
	}

	public long getRecordSeq() {
		return recordSeq;
	}

	public Record getRecord() {
		return record;
	}
}
