/*
 * Moves a constant-word row up through tableConst.shiftUp and calls dataChanged only when the
 * returned index is 0 or more.
 */
package com.quatafen.ide.spl.dql.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 上移常量词
class MoveConstUpListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	MoveConstUpListener(PanelDimWord panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent arg0) {
		this.panel.tableConst.requestFocusInWindow();
		int r = this.panel.tableConst.shiftUp();
		// A result of -1 means nothing moved, so no change is reported.
		if (r > -1) {
			this.panel.dataChanged();
		}
	}
}
