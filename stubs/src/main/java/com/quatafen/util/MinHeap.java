// Stand-in for the missing calculation engine: keeps the maxSize smallest values by the comparator.
package com.quatafen.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

public class MinHeap {
	private final int maxSize;
	private final Comparator<Object> comparator;
	private final PriorityQueue<Object> queue; // largest kept value at the head

	public MinHeap(int maxSize, Comparator<Object> comparator) {
		this.maxSize = maxSize;
		this.comparator = comparator;
		this.queue = new PriorityQueue<Object>(Math.max(maxSize, 1), Collections.reverseOrder(comparator));
	}

	/** Adds the value if the heap is not full or the value is smaller than the largest kept; returns whether it was kept. */
	public boolean insert(Object o) {
		if (queue.size() < maxSize) {
			queue.add(o);
			return true;
		}
		if (maxSize > 0 && comparator.compare(o, queue.peek()) < 0) {
			queue.poll();
			queue.add(o);
			return true;
		}
		return false;
	}

	public int size() {
		return queue.size();
	}

	public Object getTop() {
		return queue.peek();
	}

	/** The kept values, in no particular order. */
	public Object[] toArray() {
		return queue.toArray();
	}
}
