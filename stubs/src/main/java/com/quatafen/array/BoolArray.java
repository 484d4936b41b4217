// Stand-in for the missing calculation engine: a 1-based column of Boolean values with null signs.
package com.quatafen.array;

public class BoolArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private boolean[] datas; // datas[1..size]
	private boolean[] signs; // signs[i] true: member i is null; null when there is no null
	private int size;

	public BoolArray() {
		this(8);
	}

	public BoolArray(int capacity) {
		datas = new boolean[capacity + 1];
	}

	/** size members, all equal to value. */
	public BoolArray(boolean value, int size) {
		datas = new boolean[size + 1];
		if (value) java.util.Arrays.fill(datas, 1, size + 1, true);
		this.size = size;
	}

	public BoolArray(boolean[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public BoolArray(boolean[] datas, boolean[] signs, int size) {
		this.datas = datas;
		this.signs = signs;
		this.size = size;
	}

	public String getDataType() {
		return "Boolean";
	}

	public IArray newInstance(int count) {
		return new BoolArray(count);
	}

	public boolean[] getDatas() {
		return datas;
	}

	public void setDatas(boolean[] datas) {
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
			boolean[] newDatas = new boolean[n];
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
			boolean[] newDatas = new boolean[size + 1];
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
		return isNull(index) ? null : Boolean.valueOf(datas[index]);
	}

	public void set(int index, Object obj) {
		if (obj == null) {
			if (signs == null) signs = new boolean[datas.length];
			signs[index] = true;
			datas[index] = false;
		} else {
			datas[index] = ArrayUtil.isTrue(obj);
			if (signs != null) signs[index] = false;
		}
	}

	public void pushBool(boolean value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
		if (signs != null) signs[size] = false;
	}

	public void addBool(boolean value) {
		pushBool(value);
	}

	public void setBool(int index, boolean value) {
		datas[index] = value;
		if (signs != null) signs[index] = false;
	}

	public boolean getBool(int index) {
		return datas[index];
	}

	public IArray dup() {
		boolean[] newDatas = new boolean[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		boolean[] newSigns = null;
		if (signs != null) {
			newSigns = new boolean[size + 1];
			System.arraycopy(signs, 0, newSigns, 0, size + 1);
		}
		return new BoolArray(newDatas, newSigns, size);
	}

	public void set(int index, boolean value) {
		setBool(index, value);
	}

	public boolean isTrue(int index) {
		return datas[index] && !isNull(index);
	}
}
