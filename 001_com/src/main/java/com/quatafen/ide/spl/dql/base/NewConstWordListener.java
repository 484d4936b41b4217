/*
 * Appends one row to the panel's tableConst, puts a unique name in column 1, scrolls the row into
 * view and reports the change to the panel.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 添加常量词
class NewConstWordListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	NewConstWordListener(PanelDimWord panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent arg0) {
		this.panel.tableConst.acceptText();
		this.panel.tableConst.requestFocusInWindow();
		int row = this.panel.tableConst.addRow();
		// The name is built for column 1 from the constant-word title with blanks trimmed, so it
		// differs from names already in that column.
		String newName = GMDql.getTableUniqueName(this.panel.tableConst, 1,
				GMDql.trimNameBlank(GCDql.TITLE_CONST_WORD));
		this.panel.tableConst.data.setValueAt(newName, row, 1);
		GMDql.scrollTableRowToVisible(this.panel.tableConst, row);
		this.panel.dataChanged();
	}
}
