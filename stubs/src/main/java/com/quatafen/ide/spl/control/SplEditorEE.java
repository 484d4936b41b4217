// Stand-in for the missing IDE framework: the grid editor of a sheet of the enterprise IDE.
package com.quatafen.ide.spl.control;

import com.quatafen.ide.spl.SheetSplEE;

public class SplEditorEE extends SplEditorSE {
	public SplEditorEE(SheetSplEE sheet) {
		super(sheet);
	}

	protected EditControl newEditControl(int rows, int cols) {
		EditControlEE control = new EditControlEE((SheetSplEE) sheet, rows, cols);
		control.setSheet(sheet);
		return control;
	}
}
