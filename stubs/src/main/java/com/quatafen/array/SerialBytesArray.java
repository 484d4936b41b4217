// Stand-in for the missing calculation engine: a 1-based column of serial keys kept as two long arrays.
package com.quatafen.array;

import com.quatafen.dm.SerialBytes;

public class SerialBytesArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private long[] datas1;
	private long[] datas2;
	private boolean[] signs; // signs[i] true: member i is null
	private int size;

	public SerialBytesArray() {
		this(8);
	}

	public SerialBytesArray(int capacity) {
		datas1 = new long[capacity + 1];
		datas2 = new long[capacity + 1];
	}

	public SerialBytesArray(long[] datas1, long[] datas2, int size) {
		this.datas1 = datas1;
		this.datas2 = datas2;
		this.size = size;
	}

	public String getDataType() {
		return "SerialBytes";
	}

	public IArray newInstance(int count) {
		return new SerialBytesArray(count);
	}

	public long[] getDatas1() {
		return datas1;
	}

	public long[] getDatas2() {
		return datas2;
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		ensureCapacity(size);
		this.size = size;
	}

	public void ensureCapacity(int minCapacity) {
		if (datas1.length <= minCapacity) {
			int n = Math.max(minCapacity + 1, datas1.length * 3 / 2 + 1);
			datas1 = java.util.Arrays.copyOf(datas1, n);
			datas2 = java.util.Arrays.copyOf(datas2, n);
			if (signs != null) signs = java.util.Arrays.copyOf(signs, n);
		}
	}

	public boolean isNull(int index) {
		return signs != null && signs[index];
	}

	public Object get(int index) {
		return isNull(index) ? null : new SerialBytes(datas1[index], datas2[index]);
	}

	public void set(int index, Object obj) {
		if (obj == null) {
			if (signs == null) signs = new boolean[datas1.length];
			signs[index] = true;
		} else {
			SerialBytes sb = (SerialBytes)obj;
			datas1[index] = sb.getValue1();
			datas2[index] = sb.getValue2();
			if (signs != null) signs[index] = false;
		}
	}
}
