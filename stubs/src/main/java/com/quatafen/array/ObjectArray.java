// Stand-in for the missing calculation engine: a 1-based column of Object values.
package com.quatafen.array;

public class ObjectArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private Object[] datas; // datas[1..size]
	private int size;

	public ObjectArray() {
		this(8);
	}

	public ObjectArray(int capacity) {
		datas = new Object[capacity + 1];
	}

	public ObjectArray(Object[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public String getDataType() {
		return "Object";
	}

	public IArray newInstance(int count) {
		return new ObjectArray(count);
	}

	public Object[] getDatas() {
		return datas;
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
			Object[] newDatas = new Object[n];
			System.arraycopy(datas, 0, newDatas, 0, datas.length);
			datas = newDatas;
		}
	}

	public void trimToSize() {
		if (datas.length > size + 1) {
			Object[] newDatas = new Object[size + 1];
			System.arraycopy(datas, 0, newDatas, 0, size + 1);
			datas = newDatas;
		}
	}

	public Object get(int index) {
		return datas[index];
	}

	public void set(int index, Object obj) {
		datas[index] = obj;
	}



	public IArray dup() {
		Object[] newDatas = new Object[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		return new ObjectArray(newDatas, size);
	}

	public boolean hasRecord() {
		for (int i = 1; i <= size; ++i) {
			if (datas[i] instanceof com.quatafen.dm.BaseRecord) return true;
		}
		return false;
	}
}
