// Stand-in for the missing calculation engine: reverses the order of another comparator.
package com.quatafen.dm.comparator;

import java.util.Comparator;

public class DescComparator implements Comparator<Object> {
	private Comparator<Object> comparator;

	public DescComparator(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

	public int compare(Object o1, Object o2) {
		return comparator.compare(o2, o1);
	}
}
