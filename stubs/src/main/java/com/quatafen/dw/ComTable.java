// Stand-in for the missing calculation engine: a composite table file (column store). The stand-in
// keeps a composite table as a text file (see TextComTable).
package com.quatafen.dw;

import java.io.File;

import com.quatafen.dm.Context;

public abstract class ComTable {
	public static ComTable open(File file, Context ctx) {
		return new TextComTable(file, ctx);
	}

	/** The base table of the file. */
	public static PhyTable openBaseTable(File file, Context ctx) {
		return new TextComTable(file, ctx).getBaseTable();
	}

	public abstract boolean hasPassword();

	/** The partition number, null when the file is not a partition. */
	public abstract Integer getPartition();

	public abstract void close();
}
