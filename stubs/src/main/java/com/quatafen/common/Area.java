// Stand-in for the missing calculation engine: a rectangular cell area (1-based rows and columns).
package com.quatafen.common;

import java.io.Serializable;

public class Area implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private int beginRow;
	private int beginCol;
	private int endRow;
	private int endCol;

	public Area() {
	}

	public Area(int beginRow, int beginCol, int endRow, int endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public int getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(int r) {
		beginRow = r;
	}

	public int getBeginCol() {
		return beginCol;
	}

	public void setBeginCol(int c) {
		beginCol = c;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int r) {
		endRow = r;
	}

	public int getEndCol() {
		return endCol;
	}

	public void setEndCol(int c) {
		endCol = c;
	}

	public boolean contains(int row, int col) {
		return row >= beginRow && row <= endRow && col >= beginCol && col <= endCol;
	}

	public Object clone() {
		return new Area(beginRow, beginCol, endRow, endCol);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Area)) {
			return false;
		}
		Area a = (Area) o;
		return a.beginRow == beginRow && a.beginCol == beginCol && a.endRow == endRow && a.endCol == endCol;
	}

	public int hashCode() {
		return ((beginRow * 31 + beginCol) * 31 + endRow) * 31 + endCol;
	}

	public String toString() {
		return CellLocation.getCellId(beginRow, beginCol) + ":" + CellLocation.getCellId(endRow, endCol);
	}
}
