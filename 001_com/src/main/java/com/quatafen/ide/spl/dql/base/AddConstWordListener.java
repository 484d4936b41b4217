/*
 * Adds constant-word rows to the panel's tableConst. An empty table gets one row with a unique
 * name. Otherwise the selected rows, or the last row when none is selected, are copied to the end
 * of the table. The panel is then told its data changed.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 添加常量词
class AddConstWordListener implements ActionListener {
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 */
	AddConstWordListener(PanelDimWord panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent arg0) {
		// With no rows there is nothing to copy, so this branch creates a named row and returns
		// before the selection logic below.
		if (this.panel.tableConst.getRowCount() == 0) {
			int row = this.panel.tableConst.addRow();
			String newName = GMDql.getTableUniqueName(
					this.panel.tableConst,
					1,
					GMDql
							.trimNameBlank(GCDql.TITLE_CONST_WORD));
			this.panel.tableConst.data.setValueAt(newName, row, 1);
			this.panel.dataChanged();
			return;
		}
		int rowCount = this.panel.tableConst.getRowCount();
		int[] rows = this.panel.tableConst.getSelectedRows();
		if (rows == null || rows.length == 0) {
			rows = new int[1];
			rows[0] = rowCount - 1;
		}
		for (int i = 0; i < rows.length; i++) {
			// Only columns 1 to 3 are copied, so column 0 of each copy stays null.
			Object[] datas = new Object[this.panel.tableConst.getColumnCount()];
			datas[1] = this.panel.tableConst.getValueAt(rows[i], 1);
			datas[2] = this.panel.tableConst.getValueAt(rows[i], 2);
			datas[3] = this.panel.tableConst.getValueAt(rows[i], 3);
			this.panel.tableConst.addRow(datas);
		}
		this.panel.dataChanged();
		this.panel.tableConst.requestFocusInWindow();
		// rowCount was read before appending, so it is the index of the first copy. For example,
		// with 5 rows and 2 selected, rows 5 and 6 end up selected.
		this.panel.tableConst.selectRow(rowCount);
		this.panel.tableConst.setRowSelectionInterval(rowCount, rowCount
				+ rows.length - 1);
		GMDql.scrollTableRowToVisible(this.panel.tableConst, rowCount);
	}
}
