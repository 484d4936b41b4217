// Stand-in for the missing IDE framework: the cell panel of a sheet of the SE IDE.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.ide.spl.SheetSpl;

import javax.swing.JScrollPane;

public class ContentPanelSE extends ContentPanel {
	private static final long serialVersionUID = 1L;

	public ContentPanelSE(CellSet cs, int startRow, int endRow, int startCol, int endCol, boolean onlyShow,
			boolean drawInWin, JScrollPane jsp, SheetSpl sheet) {
		super(cs, startRow, endRow, startCol, endCol, onlyShow, drawInWin, jsp, sheet);
	}
}
