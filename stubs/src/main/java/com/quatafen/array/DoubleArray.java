// Stand-in for the missing calculation engine: a 1-based column of Double values with null signs.
package com.quatafen.array;

public class DoubleArray extends NumberArray {
	private static final long serialVersionUID = 1L;

	private double[] datas; // datas[1..size]
	private boolean[] signs; // signs[i] true: member i is null; null when there is no null
	private int size;

	public DoubleArray() {
		this(8);
	}

	public DoubleArray(int capacity) {
		datas = new double[capacity + 1];
	}

	public DoubleArray(double[] datas, int size) {
		this.datas = datas;
		this.size = size;
	}

	public DoubleArray(double[] datas, boolean[] signs, int size) {
		this.datas = datas;
		this.signs = signs;
		this.size = size;
	}

	public String getDataType() {
		return "Double";
	}

	public IArray newInstance(int count) {
		return new DoubleArray(count);
	}

	public double[] getDatas() {
		return datas;
	}

	public void setDatas(double[] datas) {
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
			double[] newDatas = new double[n];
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
			double[] newDatas = new double[size + 1];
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
		return isNull(index) ? null : Double.valueOf(datas[index]);
	}

	public void set(int index, Object obj) {
		if (obj == null) {
			if (signs == null) signs = new boolean[datas.length];
			signs[index] = true;
			datas[index] = 0;
		} else {
			datas[index] = ArrayUtil.toDouble(obj);
			if (signs != null) signs[index] = false;
		}
	}

	public void pushDouble(double value) {
		ensureCapacity(size + 1);
		datas[++size] = value;
		if (signs != null) signs[size] = false;
	}

	public void addDouble(double value) {
		pushDouble(value);
	}

	public void setDouble(int index, double value) {
		datas[index] = value;
		if (signs != null) signs[index] = false;
	}

	public double getDouble(int index) {
		return datas[index];
	}

	public IArray dup() {
		double[] newDatas = new double[size + 1];
		System.arraycopy(datas, 0, newDatas, 0, size + 1);
		boolean[] newSigns = null;
		if (signs != null) {
			newSigns = new boolean[size + 1];
			System.arraycopy(signs, 0, newSigns, 0, size + 1);
		}
		return new DoubleArray(newDatas, newSigns, size);
	}

	public int getInt(int index) {
		return (int)datas[index];
	}

	public long getLong(int index) {
		return (long)datas[index];
	}

	/** Compares a double with a value (null is smallest). */
	public static int compare(double d, Object o) {
		if (o == null) return 1;
		return ArrayUtil.compare(Double.valueOf(d), o);
	}
}
