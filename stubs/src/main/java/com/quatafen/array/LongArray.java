// Stand-in for the missing calculation engine: a 1-based column of Long values with null signs.
package com.quatafen.array;

public class LongArray extends NumberArray {
	private static final long serialVersionUID = 1L;

	private long[] datas; // datas[1..size]
	private boolean[] signs; // signs[i] true: member i is null; null when there is no null
	private int size;

	public LongArray() {
		this(8);
	}

	public LongArray(int capacity) {
		datas = new long[capacity + 1];
	}

	public LongArray(long[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public LongArray(long[] datas, boolean[] signs, int size) {
		this.datas = datas;
		this.signs = signs;
		this.size = size;
	}

	public String getDataType() {
		return "Long";
	}

	public IArray newInstance(int count) {
		return new LongArray(count);
	}

	public long[] getDatas() {
		return datas;
	}

	public void setDatas(long[] datas) {
		this.datas = datas;
	}

	public boolean[] getSigns() {
		return signs;
	}

	public void setSigns(boolean[] signs) {
		this.signs = signs;
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		ensureCapacity(size);
		this.size = size;
	}

	public void ensureCapacity(int minCapacity) {
		if (datas.length <= minCapacity) {
			int n = Math.max(minCapacity + 1, datas.length * 3 / 2 + 1);
			long[] newDatas = new long[n];
			System.arraycopy(datas, 0, newDatas, 0, datas.length);
			datas = newDatas;
			if (signs != null) {
				boolean[] newSigns = new boolean[n];
				System.arraycopy(signs, 0, newSigns, 0, signs.length);
				signs = newSigns;
			}
		}
	}

	public void trimToSize() {
		if (datas.length > size + 1) {
			long[] newDatas = new long[size + 1];
			System.arraycopy(datas, 0, newDatas, 0, size + 1);
			datas = newDatas;
			if (signs != null) {
				boolean[] newSigns = new boolean[size + 1];
				System.arraycopy(signs, 0, newSigns, 0, size + 1);
				signs = newSigns;
			}
		}
	}

	public boolean isNull(int index) {
		return signs != null && signs[index];
	}

	public Object get(int index) {
		return isNull(index) ? null : Long.valueOf(datas[index]);
	}

	public void set(int index, Object obj) {
		if (obj == null) {
			if (signs == null) signs = new boolean[datas.length];
			signs[index] = true;
			datas[index] = 0;
		} else {
			datas[index] = ArrayUtil.toLong(obj);
			if (signs != null) signs[index] = false;
		}
	}

	public void pushLong(long value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
		if (signs != null) signs[size] = false;
	}

	public void addLong(long value) {
		pushLong(value);
	}

	public void setLong(int index, long value) {
		datas[index] = value;
		if (signs != null) signs[index] = false;
	}

	public long getLong(int index) {
		return datas[index];
	}

	public IArray dup() {
		long[] newDatas = new long[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		boolean[] newSigns = null;
		if (signs != null) {
			newSigns = new boolean[size + 1];
			System.arraycopy(signs, 0, newSigns, 0, size + 1);
		}
		return new LongArray(newDatas, newSigns, size);
	}

	public int getInt(int index) {
		return (int)datas[index];
	}

	public double getDouble(int index) {
		return datas[index];
	}

	/** Adds 1 to member index. */
	public void plus1(int index) {
		if (isNull(index)) {
			setLong(index, 1);
		} else {
			datas[index]++;
		}
	}
}
