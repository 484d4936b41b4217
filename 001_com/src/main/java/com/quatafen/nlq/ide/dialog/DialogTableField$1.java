/*
 * Relays events from the table list of a DialogTableField into that dialog's selection state, and
 * does nothing while dialog.initializing is set. Moving to another row saves the old row's field
 * choice and loads the new row's fields. Ticking a row maps its name to all of its fields, and
 * unticking maps it to null. Ticking all rows copies the whole field map, and clearing them
 * empties the selection.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.nlq.ide.base.TableSelectName;

import java.awt.Component;
import java.util.LinkedHashMap;

class DialogTableField$1 extends TableSelectName {

	private static final long serialVersionUID = 1L;

	final DialogTableField dialog;

	DialogTableField$1(DialogTableField dialog, Component frame, String title) {
		super(frame, title);
		this.dialog = dialog;
	}

	public void rowChanged(int oldRow, int newRow) {
		if (dialog.initializing) {
			return;
		}
		dialog.saveSelection(oldRow);
		dialog.loadFields(newRow);
	}

	public void rowSelectedChanged(int row, boolean selected) {
		if (dialog.initializing) {
			return;
		}
		String tableName = (String) dialog.tableSelect.getValueAt(row, 1);
		if (selected) {
			dialog.selectedMap.put(tableName, dialog.tableFieldMap.get(tableName));
		} else {
			dialog.selectedMap.put(tableName, null);
		}
		if (lastSelectedRow == row) {
			dialog.loadFields(row);
		}
	}

	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
		if (dialog.initializing) {
			return;
		}
		if (allSelected) {
			dialog.selectedMap = (LinkedHashMap<String, String[]>) dialog.tableFieldMap
					.clone();
		} else {
			dialog.selectedMap.clear();
		}
		if (isHeaderClicked) {
			dialog.loadFields(dialog.tableSelect.getSelectedRow());
		}
	}
}
