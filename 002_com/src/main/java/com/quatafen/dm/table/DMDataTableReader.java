/*
 * Reads a table row by row, using one DMDataColReader per column and advancing all of them
 * together. The readers are built under the table lock from the column count at construction time.
 * next collects one value from each reader into an array, and fetch packs up to count of those
 * rows into a Table. Whether rows remain is decided by the first column's reader alone. After
 * finish, next throws and hasNext returns false.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Table;

import java.io.IOException;
import java.util.ArrayList;

public class DMDataTableReader {
	protected DMDataTable table = null;
	protected int colCount = 0;
	protected ArrayList<DMDataColReader> readers = null;
	private boolean finished = false;

	public DMDataTableReader(DMDataTable t) throws Exception {
		if (null == t)
			throw new Exception("DMDataTableReaderinvalid param");
		table = t;
		readers = new ArrayList<DMDataColReader>();
		table.lock();
		try {
			colCount = t.getLinkCount();
			for (int i = 0; i < colCount; i++) {
				DMDataColumn col = t.getColumn(i + 1);
				DMDataColReader reader = new DMDataColReader(col);
				readers.add(reader);
			}
		} finally {
			table.unlock();
		}
	}

	protected DMDataTableReader() {
	}

	public Object[] next() throws IOException, Exception {
		if (finished)
			throw new Exception("DMDataTableReader.next Read to end of table");
		Object[] res = new Object[colCount];
		for (int i = 0; i < colCount; i++) {
			DMDataColReader reader = readers.get(i);
			res[i] = reader.next();
		}
		return res;
	}

	public Table fetch(int count) throws IOException, Exception {
		// Returns null rather than an empty Table when no rows are left.
		if (!hasNext())
			return null;
		
		// The local colCount and the local table declared below shadow the fields, so within fetch
		// table means the result being built.
		int colCount = table.getLinkCount();
		String[] strs = new String[colCount];
		for(int i=1; i<=colCount; i++) {
			// Field names are the column number from 1 followed by an underscore; 3 columns give
			// "1_", "2_" and "3_".
			strs[i - 1] = i + "_";
		}
		DataStruct struct = new DataStruct(strs);
		
		Table table = new Table(struct);
		int total = 0;
		while (hasNext()) {
			BaseRecord record = new Record(struct);
			Object[] objs = next();
			for (int i = 0; i < objs.length; i++) {
				record.set(i, objs[i]);
			}
			table.add(record);
			total++;
			// The limit is checked after a row is added, so a count of 0 or less still returns one
			// row.
			if (total >= count)
				break;
		}
		return table;
	}

	public boolean hasNext() {
		if (finished)
			return false;
		// The first column's reader stands for every column, so at least one column must exist.
		return readers.get(0).hasNext();
	}

	public int SkipRecord(int count) throws IOException, Exception {
		DMDataColReader reader = null;
		for (int i = 0; i < colCount; i++) {
			reader = readers.get(i);
			reader.skipRecord(count);
		}
		// Every column is skipped by the same count, and the position returned is the last
		// column's.
		return reader.curRecord;
	}

	public int getCurRecord() {
		if (null == readers)
			return 1342177279;
		DMDataColReader reader = null;

		reader = readers.get(0);

		return reader.curRecord;
	}

	public int gotoRecord(int set) throws Exception {
		DMDataColReader reader = null;
		for (int i = 0; i < colCount; i++) {
			reader = readers.get(i);
			reader.gotoRecord(set);
		}
		return reader.curRecord;
	}

	public int getRecordCount() {
		return table.getRecordCount();
	}

	public void finish() {
		finished = true;
		if (null == readers)
			return;
		// Each column reader is finished along with the table reader.
		for (int i = 0; i < readers.size(); i++) {
			readers.get(i).finish();
		}
	}

	public void finalize() {
		if (finished)
			return;
	}
}
