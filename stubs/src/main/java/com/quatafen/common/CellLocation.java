// Stand-in for the missing calculation engine: a cell position (1-based row and column) and its A1-style id.
package com.quatafen.common;

import java.io.Serializable;

public class CellLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private int row;
	private int col;

	public CellLocation() {
	}

	public CellLocation(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/** Column letters for a 1-based column: 1 = A, 26 = Z, 27 = AA. */
	public static String toCol(int col) {
		StringBuilder sb = new StringBuilder();
		while (col > 0) {
			int r = (col - 1) % 26;
			sb.insert(0, (char) ('A' + r));
			col = (col - 1) / 26;
		}
		return sb.toString();
	}

	public static String toRow(int row) {
		return Integer.toString(row);
	}

	public static String getCellId(int row, int col) {
		return toCol(col) + row;
	}

	/** Column number of letters, or -1 when they are not column letters. */
	public static int parseCol(String s) {
		if (s == null || s.length() == 0) {
			return -1;
		}
		int col = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z') {
				c = (char) (c - 'a' + 'A');
			}
			if (c < 'A' || c > 'Z') {
				return -1;
			}
			col = col * 26 + (c - 'A' + 1);
		}
		return col;
	}

	/** Row number of digits, or -1 when they are not a positive number. */
	public static int parseRow(String s) {
		if (s == null || s.length() == 0 || s.length() > 9) {
			return -1;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return -1;
			}
		}
		int r = Integer.parseInt(s);
		return r > 0 ? r : -1;
	}

	/** Parses an id such as B3; returns null when it is not a cell id. */
	public static CellLocation parse(String id) {
		if (id == null) {
			return null;
		}
		int i = 0;
		int len = id.length();
		while (i < len && Character.isLetter(id.charAt(i))) {
			i++;
		}
		if (i == 0 || i == len || i > 4) {
			return null;
		}
		int col = parseCol(id.substring(0, i));
		int row = parseRow(id.substring(i));
		if (col < 1 || row < 1) {
			return null;
		}
		return new CellLocation(row, col);
	}

	public boolean equals(Object o) {
		if (!(o instanceof CellLocation)) {
			return false;
		}
		CellLocation c = (CellLocation) o;
		return c.row == row && c.col == col;
	}

	public int hashCode() {
		return row * 31 + col;
	}

	public String toString() {
		return getCellId(row, col);
	}
}
