// Stand-in for the missing calculation engine: a composite table file (column store). The stand-in
// cannot read composite table files: opening one raises an error.
package com.quatafen.dw;

import java.io.File;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public abstract class ComTable {
	private static RQException unsupported(File file) {
		return new RQException("composite table file " + file + " cannot be opened: composite tables are not supported by the stand-in engine");
	}

	public static ComTable open(File file, Context ctx) {
		throw unsupported(file);
	}

	/** The base table of the file. */
	public static PhyTable openBaseTable(File file, Context ctx) {
		throw unsupported(file);
	}

	public abstract boolean hasPassword();

	/** The partition number, null when the file is not a partition. */
	public abstract Integer getPartition();

	public abstract void close();
}
