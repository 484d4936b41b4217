// Stand-in for the missing calculation engine: a two-dimensional grid of objects.
package com.quatafen.common;

public class Matrix {
	private Object[][] data;
	private int rowSize;
	private int colSize;

	public Matrix(int rowSize, int colSize) {
		this.rowSize = rowSize;
		this.colSize = colSize;
		data = new Object[rowSize][colSize];
	}

	public int getRowSize() {
		return rowSize;
	}

	public int getColSize() {
		return colSize;
	}

	public Object get(int row, int col) {
		return data[row][col];
	}

	public void set(int row, int col, Object value) {
		data[row][col] = value;
	}

	public Object[] getRow(int row) {
		return data[row];
	}

	public void setRow(int row, Object[] values) {
		Object[] r = data[row];
		int n = values == null ? 0 : Math.min(values.length, colSize);
		for (int c = 0; c < colSize; c++) {
			r[c] = c < n ? values[c] : null;
		}
	}
}
