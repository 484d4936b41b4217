// Stand-in for the missing IDE framework: reads how the cells of a script grid are shown (their kind, visible rows and columns).
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;

public class CellSetParser {
	/** Display types of a cell. */
	public static final byte TYPE_BLANK = 0;
	public static final byte TYPE_CONST = 1;
	public static final byte TYPE_CALC = 2;
	public static final byte TYPE_EXEC = 3;
	public static final byte TYPE_NOTE = 4;
	public static final byte TYPE_COMMAND = 5;

	protected CellSet cellSet;

	public CellSetParser(CellSet cs) {
		this.cellSet = cs;
	}

	/**
	 * The display type of the cell at row, col (one of the TYPE_ constants).
	 */
	public byte getCellDispType(int row, int col) {
		INormalCell nc = cellSet.getCell(row, col);
		if (!(nc instanceof PgmNormalCell)) {
			return TYPE_BLANK;
		}
		PgmNormalCell cell = (PgmNormalCell) nc;
		if (cell.isBlankCell()) {
			return TYPE_BLANK;
		}
		if (cell.isNoteCell() || cell.isNoteBlock()) {
			return TYPE_NOTE;
		}
		if (cell.isCommandCell()) {
			return TYPE_COMMAND;
		}
		if (cell.isConstCell()) {
			return TYPE_CONST;
		}
		if (cell.isExecutableCell()) {
			return TYPE_EXEC;
		}
		return TYPE_CALC;
	}

	/**
	 * The text of the cell (its expression), or "".
	 */
	public String getDispText(int row, int col) {
		INormalCell nc = cellSet.getCell(row, col);
		String s = nc == null ? null : nc.getExpString();
		return s == null ? "" : s;
	}

	/**
	 * Rows are always shown in the stand-in grid.
	 */
	public boolean isRowVisible(int row) {
		return row >= 1 && row <= cellSet.getRowCount();
	}

	public boolean isColVisible(int col) {
		return col >= 1 && col <= cellSet.getColCount();
	}
}
