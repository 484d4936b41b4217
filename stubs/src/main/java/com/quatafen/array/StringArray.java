// Stand-in for the missing calculation engine: a 1-based column of String values.
package com.quatafen.array;

public class StringArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private String[] datas; // datas[1..size]
	private int size;

	public StringArray() {
		this(8);
	}

	public StringArray(int capacity) {
		datas = new String[capacity + 1];
	}

	public StringArray(String[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public String getDataType() {
		return "String";
	}

	public IArray newInstance(int count) {
		return new StringArray(count);
	}

	public String[] getDatas() {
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
			String[] newDatas = new String[n];
			System.arraycopy(datas, 0, newDatas, 0, datas.length);
			datas = newDatas;
		}
	}

	public void trimToSize() {
		if (datas.length > size + 1) {
			String[] newDatas = new String[size + 1];
			System.arraycopy(datas, 0, newDatas, 0, size + 1);
			datas = newDatas;
		}
	}

	public Object get(int index) {
		return datas[index];
	}

	public void set(int index, Object obj) {
		datas[index] = (String)obj;
	}

	public void pushString(String value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
	}

	public String getString(int index) {
		return datas[index];
	}

	public IArray dup() {
		String[] newDatas = new String[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		return new StringArray(newDatas, size);
	}
}
