// Stand-in for the missing calculation engine: a column whose members all hold one value.
package com.quatafen.array;

import com.quatafen.common.RQException;

public class ConstArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private Object data;
	private int size;

	public ConstArray(Object data, int size) {
		this.data = data;
		this.size = size;
	}

	public Object getData() {
		return data;
	}

	public String getDataType() {
		return data == null ? "Object" : data.getClass().getSimpleName();
	}

	public IArray newInstance(int count) {
		return ArrayUtil.newArray(data, count);
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void ensureCapacity(int minCapacity) {
	}

	public Object get(int index) {
		return data;
	}

	public void set(int index, Object obj) {
		if (!ArrayUtil.isEquals(obj, data)) {
			throw new RQException("a constant array cannot take another value");
		}
	}

	public IArray dup() {
		return new ConstArray(data, size);
	}

	public void clear() {
		size = 0;
	}

	public void removeLast() {
		size--;
	}

	public void remove(int index) {
		size--;
	}

	public void removeRange(int fromIndex, int toIndex) {
		size -= toIndex - fromIndex + 1;
	}

	public void reserve(int start, int end) {
		size = end - start + 1;
	}
}
