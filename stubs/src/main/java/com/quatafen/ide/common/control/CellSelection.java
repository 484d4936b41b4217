// Stand-in for the missing IDE framework: cells copied or cut in the cell editor (their contents and where they came from).
package com.quatafen.ide.common.control;

import com.quatafen.common.Area;
import com.quatafen.common.Matrix;

public class CellSelection {
	/** The copied cells. */
	public Matrix matrix;
	/** The cell set they come from. */
	public Object srcCellSet;
	/** How they were selected (cells, rows or columns). */
	public byte selectState;

	private Area srcArea;
	private boolean isCut = false;
	private boolean adjustSelf = false;

	public CellSelection(Matrix matrix, CellRect rect, Object srcCellSet) {
		this.matrix = matrix;
		this.srcArea = rect == null ? null : rect.getArea();
		this.srcCellSet = srcCellSet;
	}

	public Area getSelectArea() {
		return srcArea;
	}

	public void setSelectState(byte state) {
		selectState = state;
	}

	public boolean isCutStatus() {
		return isCut;
	}

	public void setCutStatus() {
		isCut = true;
	}

	/**
	 * Pasting into the source cells themselves adjusts their references.
	 */
	public void setAdjustSelf(boolean adjust) {
		adjustSelf = adjust;
	}
}
