// Stand-in for the missing calculation engine: the stack of current sequences and records that
// expressions look names up in (top first).
package com.quatafen.dm;

import java.util.ArrayList;

public class ComputeStack {
	private ArrayList<Object> items = new ArrayList<Object>();

	public void push(Current current) {
		items.add(current);
	}

	public void push(BaseRecord record) {
		items.add(record);
	}

	public void pop() {
		items.remove(items.size() - 1);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	/** Item i counted from the top (0 is the top): a Current or a BaseRecord. */
	public Object get(int i) {
		return items.get(items.size() - 1 - i);
	}

	public Object getTopObject() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public void clear() {
		items.clear();
	}
}
