/*
 * Editing grid that builds its content panel and carries out row and column insertion, appending
 * and removal by handing each request to the SheetSplEE it was created with. The grid itself does
 * no structural edits; the sheet performs them and, for insert and remove, returns the list of
 * cells involved.
 */
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.ide.spl.SheetSplEE;

import java.util.List;

/**
 * 集算器编辑表格
 * 
 *
 */
public class EditControlEE extends EditControlSE {
	private static final long serialVersionUID = 1L;

	/**
	 * 集算器编辑表格
	 * 
	 * @param sheet
	 *            所属表格
	 * @param row
	 *            行数
	 * @param col
	 *            列数
	 */
	public EditControlEE(SheetSplEE sheet, int row, int col) {
		super(sheet, row, col);
		// The casts in the row and column methods below rely on this field holding the SheetSplEE
		// given here.
		this.sheet = sheet;
	}

	protected ContentPanel newContentPanel(CellSet cs) {
		// The panel spans the whole cell set, from row 1 to getRowCount() and from column 1 to
		// getColCount().
		return new ContentPanelEE(cs, 1, cs.getRowCount(), 1, cs.getColCount(),
				true, true, this, sheet);
	}

	protected List<NormalCell> insertCol(PgmCellSet cs, int col, int size) {
		return ((SheetSplEE) sheet).insertCol(cs, col, size);
	}

	protected void addCol(PgmCellSet cs, int size) {
		((SheetSplEE) sheet).addCol(cs, size);
	}

	protected List<NormalCell> removeCol(PgmCellSet cs, int col, int size) {
		return ((SheetSplEE) sheet).removeCol(cs, col, size);
	}

	protected List<NormalCell> insertRow(PgmCellSet cs, int row, int size) {
		return ((SheetSplEE) sheet).insertRow(cs, row, size);
	}

	protected void addRow(PgmCellSet cs, int size) {
		((SheetSplEE) sheet).addRow(cs, size);
	}

	protected List<NormalCell> removeRow(PgmCellSet cs, int row, int size) {
		return ((SheetSplEE) sheet).removeRow(cs, row, size);
	}
}
