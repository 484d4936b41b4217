// Stand-in for the missing calculation engine: a growable grid of cells.
package com.quatafen.cellset.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.common.RQException;

public abstract class CellSet implements ICellSet {
	// rows of cells, index 0 is row 1
	protected List<List<NormalCell>> rows = new ArrayList<List<NormalCell>>();
	protected List<ColCell> colCells = new ArrayList<ColCell>();

	public CellSet() {
	}

	public CellSet(int rowCount, int colCount) {
		addCol(colCount);
		addRow(rowCount);
	}

	/** The name of the cell at row, col: A1 for 1, 1; AA1 for column 27. */
	public static String getCellId(int row, int col) {
		StringBuilder sb = new StringBuilder();
		int c = col;
		while (c > 0) {
			int r = (c - 1) % 26;
			sb.insert(0, (char) ('A' + r));
			c = (c - 1) / 26;
		}
		return sb.append(row).toString();
	}

	public abstract NormalCell newCell(int row, int col);

	public int getRowCount() {
		return rows.size();
	}

	public int getColCount() {
		return colCells.size();
	}

	public INormalCell getCell(int row, int col) {
		if (row < 1 || row > rows.size() || col < 1 || col > colCells.size()) {
			throw new RQException("cell " + getCellId(row, col) + " is outside the cell set");
		}
		return rows.get(row - 1).get(col - 1);
	}

	/**
	 * The cell of the name (A1), null if the name is not a cell of the cell set.
	 */
	public INormalCell getCell(String cellId) {
		int i = 0;
		int n = cellId.length();
		int col = 0;
		while (i < n && cellId.charAt(i) >= 'A' && cellId.charAt(i) <= 'Z') {
			col = col * 26 + (cellId.charAt(i) - 'A' + 1);
			i++;
		}
		if (i == 0 || i == n) {
			return null;
		}
		int row;
		try {
			row = Integer.parseInt(cellId.substring(i));
		} catch (NumberFormatException e) {
			return null;
		}
		if (row < 1 || row > rows.size() || col > colCells.size()) {
			return null;
		}
		return getCell(row, col);
	}

	public void setCell(int row, int col, INormalCell cell) {
		NormalCell nc = (NormalCell) cell;
		nc.setRow(row);
		nc.setCol(col);
		nc.setCellSet(this);
		rows.get(row - 1).set(col - 1, nc);
	}

	public ColCell getColCell(int col) {
		return colCells.get(col - 1);
	}

	public void addRow(int count) {
		insertRow(rows.size() + 1, count);
	}

	public void addCol(int count) {
		insertCol(colCells.size() + 1, count);
	}

	/** Inserts count blank rows before row; gives the new cells. */
	public List<NormalCell> insertRow(int row, int count) {
		List<NormalCell> added = new ArrayList<NormalCell>();
		for (int i = 0; i < count; ++i) {
			List<NormalCell> list = new ArrayList<NormalCell>();
			for (int c = 1; c <= colCells.size(); ++c) {
				NormalCell cell = newCell(row + i, c);
				list.add(cell);
				added.add(cell);
			}
			rows.add(row - 1 + i, list);
		}
		renumber();
		return added;
	}

	/** Inserts count blank columns before col; gives the new cells. */
	public List<NormalCell> insertCol(int col, int count) {
		List<NormalCell> added = new ArrayList<NormalCell>();
		for (int i = 0; i < count; ++i) {
			colCells.add(col - 1 + i, new ColCell());
			for (int r = 1; r <= rows.size(); ++r) {
				NormalCell cell = newCell(r, col + i);
				rows.get(r - 1).add(col - 1 + i, cell);
				added.add(cell);
			}
		}
		renumber();
		return added;
	}

	/** Removes count rows from row on; gives the removed cells. */
	public List<NormalCell> removeRow(int row, int count) {
		List<NormalCell> removed = new ArrayList<NormalCell>();
		for (int i = 0; i < count; ++i) {
			removed.addAll(rows.remove(row - 1));
		}
		renumber();
		return removed;
	}

	/** Removes count columns from col on; gives the removed cells. */
	public List<NormalCell> removeCol(int col, int count) {
		List<NormalCell> removed = new ArrayList<NormalCell>();
		for (int i = 0; i < count; ++i) {
			colCells.remove(col - 1);
			for (List<NormalCell> list : rows) {
				removed.add(list.remove(col - 1));
			}
		}
		renumber();
		return removed;
	}

	private void renumber() {
		for (int r = 0; r < rows.size(); ++r) {
			List<NormalCell> list = rows.get(r);
			for (int c = 0; c < list.size(); ++c) {
				list.get(c).setRow(r + 1);
				list.get(c).setCol(c + 1);
			}
		}
	}
}
