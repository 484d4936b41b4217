// Stand-in for the missing calculation engine: a 1-based column of Integer values with null signs.
package com.quatafen.array;

public class IntArray extends NumberArray {
	private static final long serialVersionUID = 1L;

	private int[] datas; // datas[1..size]
	private boolean[] signs; // signs[i] true: member i is null; null when there is no null
	private int size;

	public IntArray() {
		this(8);
	}

	public IntArray(int capacity) {
		datas = new int[capacity + 1];
	}

	public IntArray(int[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public IntArray(int[] datas, boolean[] signs, int size) {
		this.datas = datas;
		this.signs = signs;
		this.size = size;
	}

	public String getDataType() {
		return "Integer";
	}

	public IArray newInstance(int count) {
		return new IntArray(count);
	}

	public int[] getDatas() {
		return datas;
	}

	public void setDatas(int[] datas) {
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
			int[] newDatas = new int[n];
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
			int[] newDatas = new int[size + 1];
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
		return isNull(index) ? null : Integer.valueOf(datas[index]);
	}

	public void set(int index, Object obj) {
		if (obj == null) {
			if (signs == null) signs = new boolean[datas.length];
			signs[index] = true;
			datas[index] = 0;
		} else {
			datas[index] = (int)ArrayUtil.toLong(obj);
			if (signs != null) signs[index] = false;
		}
	}

	public void pushInt(int value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
		if (signs != null) signs[size] = false;
	}

	public void addInt(int value) {
		pushInt(value);
	}

	public void setInt(int index, int value) {
		datas[index] = value;
		if (signs != null) signs[index] = false;
	}

	public int getInt(int index) {
		return datas[index];
	}

	public IArray dup() {
		int[] newDatas = new int[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		boolean[] newSigns = null;
		if (signs != null) {
			newSigns = new boolean[size + 1];
			System.arraycopy(signs, 0, newSigns, 0, size + 1);
		}
		return new IntArray(newDatas, newSigns, size);
	}

	public long getLong(int index) {
		return datas[index];
	}

	public double getDouble(int index) {
		return datas[index];
	}
}
