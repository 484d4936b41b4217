// Stand-in for the missing calculation engine: cursor over the engine's binary (btx) file format,
// which the stand-in cannot read.
package com.quatafen.dm.cursor;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;

public class BFileCursor extends ICursor {
	private FileObject file;

	public BFileCursor(FileObject file, String[] fields, String opt, Context ctx) {
		this.file = file;
		this.ctx = ctx;
	}

	protected Sequence get(int n) {
		throw new RQException("reading the binary file " + file.getFileName() + " is not supported by the stand-in engine");
	}

	protected long skipOver(long n) {
		throw new RQException("reading the binary file " + file.getFileName() + " is not supported by the stand-in engine");
	}
}
