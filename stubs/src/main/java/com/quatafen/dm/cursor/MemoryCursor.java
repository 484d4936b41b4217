// Stand-in for the missing calculation engine: a cursor over the members start..end-1 of a sequence.
package com.quatafen.dm.cursor;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class MemoryCursor extends ICursor {
	private Sequence data;
	private int start;
	private int end; // exclusive
	private int next;

	public MemoryCursor(Sequence data) {
		this(data, 1, data.length() + 1);
	}

	public MemoryCursor(Sequence data, int start, int end) {
		this.data = data;
		this.start = start;
		this.end = Math.min(end, data.length() + 1);
		this.next = start;
		if (data instanceof Table) setDataStruct(((Table)data).dataStruct());
	}

	protected Sequence get(int n) {
		if (next >= end) return null;
		int to = (int)Math.min((long)next + n, end);
		Sequence result = data instanceof Table ? new Table(((Table)data).dataStruct(), to - next) : new Sequence(to - next);
		for (int i = next; i < to; ++i) result.add(data.getMem(i));
		next = to;
		return result;
	}

	protected long skipOver(long n) {
		long count = Math.min(n, end - next);
		next += count;
		return count;
	}

	public boolean reset() {
		close();
		next = start;
		return true;
	}
}
