/*
 * Appends rows to a table by passing each value in a row to the matching column writer. The
 * writers are created under the table lock at construction, one DMDataColWriter per column. finish
 * must be called to finish each column writer.
 */
package com.quatafen.dm.table;

import java.io.IOException;
import java.util.ArrayList;

public class DMDataTableWriter {
	protected DMDataTable table = null;
	protected int colCount = 0;
	protected ArrayList<DMDataColWriter> writers = null;
	private boolean finished = false;

	public DMDataTableWriter(DMDataTable t) throws Exception {
		table = t;
		writers = new ArrayList<DMDataColWriter>();
		table.lock();
		try {
			colCount = t.getLinkCount();
			for (int i = 0; i < colCount; i++) {
				DMDataColumn col = t.getColumn(i + 1);
				DMDataColWriter writer = new DMDataColWriter(col);
				writers.add(writer);
			}
		} finally {
			table.unlock();
		}
	}

	public void add(Object[] objs) throws IOException {
		for (int i = 0; i < colCount; i++) {
			// objs[i] goes to column i+1, so objs needs at least colCount entries; any extra
			// entries are ignored.
			writers.get(i).addObject(objs[i]);
		}
	}

	public void finish() throws Exception {
		for (int i = 0; i < colCount; i++) {
			writers.get(i).finish();
		}
	}
}
