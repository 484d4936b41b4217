// Stand-in for the missing calculation engine: parallel paths over parts of the data; the
// stand-in reads the paths one after the other.
package com.quatafen.dm.cursor;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class MultipathCursors extends ICursor implements IMultipath {
	private ICursor[] cursors;
	private int current;

	public MultipathCursors(ICursor[] cursors, Context ctx) {
		this.cursors = cursors;
		this.ctx = ctx;
		if (cursors.length > 0) setDataStruct(cursors[0].getDataStruct());
	}

	public ICursor[] getParallelCursors() {
		return cursors;
	}

	public ICursor[] getCursors() {
		return cursors;
	}

	public int getPathCount() {
		return cursors.length;
	}

	protected Sequence get(int n) {
		while (current < cursors.length) {
			Sequence seq = cursors[current].fetch(n);
			if (seq != null && seq.length() > 0) return seq;
			current++;
		}
		return null;
	}

	protected long skipOver(long n) {
		long count = 0;
		while (count < n && current < cursors.length) {
			count += cursors[current].skip(n - count);
			if (count < n) current++;
		}
		return count;
	}

	public synchronized void close() {
		super.close();
		for (ICursor cs : cursors) cs.close();
	}
}
