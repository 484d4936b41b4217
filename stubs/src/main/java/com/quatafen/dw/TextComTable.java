// Stand-in for the missing calculation engine: the stand-in's composite table file, a text file
// with a header row of field names and one record a line, values separated by tabs; its base
// table is a TextColPhyTable. It has no password and is no partition.
package com.quatafen.dw;

import java.io.File;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public class TextComTable extends ComTable {
	private final TextColPhyTable baseTable;

	public TextComTable(File file, Context ctx) {
		if (!file.isFile()) {
			throw new RQException("composite table file " + file + " does not exist");
		}
		baseTable = new TextColPhyTable(file, this, ctx);
	}

	public TextColPhyTable getBaseTable() {
		return baseTable;
	}

	public boolean hasPassword() {
		return false;
	}

	public Integer getPartition() {
		return null;
	}

	public void close() {
	}
}
