/*
 * Moves a constant-word row down through tableConst.shiftDown and calls dataChanged only when the
 * returned index is 0 or more.
 */
package com.quatafen.ide.spl.dql.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 下移常量词
class MoveConstDownListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	MoveConstDownListener(PanelDimWord panel) {
		this.panel = panel;

	}

	public void actionPerformed(ActionEvent arg0) {
		this.panel.tableConst.requestFocusInWindow();
		int r = this.panel.tableConst.shiftDown();
		// A result of -1 means nothing moved, so the panel is not marked changed.
		if (r > -1) {
			this.panel.dataChanged();
		}
	}
}
