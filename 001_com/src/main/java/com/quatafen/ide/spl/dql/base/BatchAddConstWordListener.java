/*
 * Opens a DialogBatchAddConstWord and, only when the user confirms, hands the returned Sequence to
 * PanelBatchAddConstWord.addConstWords to add rows to the panel's tableConst, then reports the
 * change to the panel.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.Sequence;
import com.quatafen.ide.spl.dql.dialog.DialogBatchAddConstWord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

// 批量添加常量词
class BatchAddConstWordListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	BatchAddConstWordListener(PanelDimWord panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent arg0) {
		this.panel.tableConst.acceptText();
		this.panel.tableConst.requestFocusInWindow();
		DialogBatchAddConstWord jdialog = new DialogBatchAddConstWord(true);
		jdialog.setVisible(true);
		// Any option other than OK returns without touching the table or calling dataChanged.
		if (jdialog.getOption() != JOptionPane.OK_OPTION)
			return;
		Sequence seq = jdialog.getValue();

		PanelBatchAddConstWord.addConstWords(seq, panel.tableConst, true);

		this.panel.dataChanged();
	}
}
