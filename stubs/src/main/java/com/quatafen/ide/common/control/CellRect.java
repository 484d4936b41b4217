// Stand-in for the missing IDE framework: a block of cells (first row and column, row and column counts).
package com.quatafen.ide.common.control;

import com.quatafen.common.Area;

public class CellRect {
	private int beginRow, beginCol, rowCount, colCount;

	public CellRect(int beginRow, int beginCol, int rowCount, int colCount) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.rowCount = rowCount;
		this.colCount = colCount;
	}

	public CellRect(Area area) {
		this(area.getBeginRow(), area.getBeginCol(), area.getEndRow() - area.getBeginRow() + 1,
				area.getEndCol() - area.getBeginCol() + 1);
	}

	public int getBeginRow() {
		return beginRow;
	}

	public int getBeginCol() {
		return beginCol;
	}

	public int getEndRow() {
		return beginRow + rowCount - 1;
	}

	public int getEndCol() {
		return beginCol + colCount - 1;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getColCount() {
		return colCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	public Area getArea() {
		return new Area(beginRow, beginCol, getEndRow(), getEndCol());
	}

	public String toString() {
		return getArea().toString();
	}
}
