// Stand-in for the missing calculation engine: a growable list of ints (0-based).
package com.quatafen.common;

import java.util.Arrays;

public class IntArrayList {
	private int[] data;
	private int size;

	public IntArrayList() {
		this(10);
	}

	public IntArrayList(int capacity) {
		data = new int[Math.max(capacity, 1)];
	}

	public void addInt(int v) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = v;
	}

	public int getInt(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index + "");
		}
		return data[index];
	}

	public void setInt(int index, int v) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index + "");
		}
		data[index] = v;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}

	public int[] toIntArray() {
		return Arrays.copyOf(data, size);
	}
}
