// Stand-in for the missing calculation engine: reads several cursors one after the other.
package com.quatafen.dm.cursor;

import com.quatafen.dm.Sequence;

public class ConjxCursor extends ICursor {
	private ICursor[] cursors;
	private int current;

	public ConjxCursor(ICursor[] cursors) {
		this.cursors = cursors;
		if (cursors.length > 0) setDataStruct(cursors[0].getDataStruct());
	}

	public ICursor[] getCursors() {
		return cursors;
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
			long k = cursors[current].skip(n - count);
			count += k;
			if (count < n) current++;
		}
		return count;
	}

	public synchronized void close() {
		super.close();
		for (ICursor cs : cursors) cs.close();
	}

	public boolean reset() {
		super.close();
		for (ICursor cs : cursors) {
			if (!cs.reset()) return false;
		}
		current = 0;
		return true;
	}
}
