// Stand-in for the missing IDE framework: the property bar of the cell editor of the SE IDE; Enter in its text stores it into the active cell.
package com.quatafen.ide.spl;

import com.quatafen.common.CellLocation;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.ToolBarPropertyBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ToolBarPropertySE extends ToolBarPropertyBase {
	private static final long serialVersionUID = 1L;

	public ToolBarPropertySE() {
		textEditor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!(GV.appSheet instanceof SheetSpl)) {
					return;
				}
				SheetSpl sheet = (SheetSpl) GV.appSheet;
				CellLocation cl = sheet.splControl.getActiveCell();
				if (cl != null) {
					sheet.splEditor.cellTextInput(cl.getRow(), cl.getCol(), textEditor.getText());
				}
			}
		});
	}
}
