/*
 * Relays events from the field list of a DialogTableField back to its table list, and does nothing
 * while dialog.initializing is set. Ticking any field also ticks the current table row. Ticking or
 * clearing all fields sets that row's tick to match, then calls rowSelectedChanged directly so the
 * dialog's selectedMap follows.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.nlq.ide.base.TableSelectName;

import java.awt.Component;

class DialogTableField$2 extends TableSelectName {
	private static final long serialVersionUID = 1L;

	final DialogTableField dialog;

	DialogTableField$2(DialogTableField dialog, Component frame, String title) {
		super(frame, title);
		this.dialog = dialog;
	}

	public void rowSelectedChanged(int row, boolean selected) {
		if (dialog.initializing) {
			return;
		}
		if (selected) {
			int tableRow = dialog.tableSelect.getSelectedRow();
			if (!dialog.tableSelect.isRowSelected(tableRow)) {
				dialog.tableSelect.setRowSelected(tableRow, true);
			}
		}
	}

	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
		if (dialog.initializing) {
			return;
		}
		int row = dialog.tableSelect.getSelectedRow();
		dialog.tableSelect.setRowSelected(row, allSelected);
		dialog.tableSelect.rowSelectedChanged(row, allSelected);
	}
}
