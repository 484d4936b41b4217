/*
 * Asks a yes/no question over GVDql.appFrame, using messages from the panel's string manager. On
 * Yes it deletes the selected rows of tableConst and calls dataChanged only if deleteSelectedRows
 * reports a change.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GVDql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// 删除常量词
class DeleteConstWordListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	DeleteConstWordListener(PanelDimWord panel) {
		this.panel = panel;

	}

	public void actionPerformed(ActionEvent arg0) {
		int option = JOptionPane.showOptionDialog(
				GVDql.appFrame,
				PanelDimWord.getStringManager(this.panel).getMessage(
						"paneldimword.querydeleteconst"),
				PanelDimWord.getStringManager(this.panel).getMessage(
						"public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// Any answer other than Yes, including closing the dialog, leaves the table untouched.
		if (option != JOptionPane.YES_OPTION)
			return;
		this.panel.tableConst.requestFocusInWindow();
		boolean isChanged = this.panel.tableConst.deleteSelectedRows();
		if (isChanged) {
			this.panel.dataChanged();
		}
	}
}
