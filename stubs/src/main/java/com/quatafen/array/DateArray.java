// Stand-in for the missing calculation engine: a 1-based column of Date values.
package com.quatafen.array;

import java.util.Date;

public class DateArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private Date[] datas; // datas[1..size]
	private int size;

	public DateArray() {
		this(8);
	}

	public DateArray(int capacity) {
		datas = new Date[capacity + 1];
	}

	public DateArray(Date[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public String getDataType() {
		return "Date";
	}

	public IArray newInstance(int count) {
		return new DateArray(count);
	}

	public Date[] getDatas() {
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
			Date[] newDatas = new Date[n];
			System.arraycopy(datas, 0, newDatas, 0, datas.length);
			datas = newDatas;
		}
	}

	public void trimToSize() {
		if (datas.length > size + 1) {
			Date[] newDatas = new Date[size + 1];
			System.arraycopy(datas, 0, newDatas, 0, size + 1);
			datas = newDatas;
		}
	}

	public Object get(int index) {
		return datas[index];
	}

	public void set(int index, Object obj) {
		datas[index] = (Date)obj;
	}

	public void pushDate(Date value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
	}

	public Date getDate(int index) {
		return datas[index];
	}

	public IArray dup() {
		Date[] newDatas = new Date[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		return new DateArray(newDatas, size);
	}
}
