// Stand-in for the missing calculation engine: a serial key made of two 64-bit parts.
package com.quatafen.dm;

import java.io.Serializable;

public class SerialBytes implements Comparable<SerialBytes>, Serializable {
	private static final long serialVersionUID = 1L;

	private long value1;
	private long value2;

	public SerialBytes(long value1, long value2) {
		this.value1 = value1;
		this.value2 = value2;
	}

	public long getValue1() {
		return value1;
	}

	public long getValue2() {
		return value2;
	}

	public int compareTo(SerialBytes o) {
		int c = Long.compare(value1, o.value1);
		return c != 0 ? c : Long.compare(value2, o.value2);
	}

	public boolean equals(Object o) {
		return o instanceof SerialBytes && compareTo((SerialBytes)o) == 0;
	}

	public int hashCode() {
		return Long.hashCode(value1) * 31 + Long.hashCode(value2);
	}

	public String toString() {
		return Long.toHexString(value1) + ":" + Long.toHexString(value2);
	}
}
