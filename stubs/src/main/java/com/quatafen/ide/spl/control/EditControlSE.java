// Stand-in for the missing IDE framework: the script grid of a sheet of the SE IDE.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.ide.spl.SheetSplSE;

public class EditControlSE extends EditControl {
	private static final long serialVersionUID = 1L;

	public EditControlSE(SheetSplSE sheet, int rows, int cols) {
		super(rows, cols);
		this.sheet = sheet;
	}

	protected ContentPanel newContentPanel(CellSet cs) {
		return new ContentPanelSE(cs, 1, cs.getRowCount(), 1, cs.getColCount(), true, true, this, sheet);
	}
}
