/*
 * Table list of DialogTableField that passes its events to the owner: a row change saves the old
 * row's fields and loads the new row's, ticking a table stores its full field array in
 * selectedMap, and unticking stores null.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.base.TableSelectName;

import java.util.Map;

class DialogTableFieldTableSelect extends TableSelectName {
	private static final long serialVersionUID = 1L;
	final DialogTableField owner;

	DialogTableFieldTableSelect(DialogTableField dialogtablefield, String table) {
		super(table);
		owner = dialogtablefield;
	}

	@Override
	public void rowChanged(int oldRow, int newRow) {
		if (owner.initializing)
			return;
		owner.storeFields(oldRow);
		owner.loadFields(newRow);
	}

	@Override
	public void rowSelectedChanged(int row, boolean selected) {
		if (owner.initializing)
			return;
		String tableName = (String) owner.leftTable.getValueAt(row, 1);
		if (selected) {
			// Ticking a table resets its choice to every field, dropping any earlier subset.
			owner.selectedMap.put(tableName, owner.tableFieldMap.get(tableName));
		} else {
			owner.selectedMap.put(tableName, null);
		}
		// 如果最后选择的行就是当前用户选择的行，因用户选择表而影响了该表的已选择字段的展示
		if (lastSelectedRow == row) {
			owner.loadFields(row);
		}
	}

	@Override
	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
		if (owner.initializing)
			return;
		if (allSelected)
			owner.selectedMap = (Map<String, String[]>) owner.tableFieldMap.clone();
		else
			owner.selectedMap.clear();
		if (isHeaderClicked)
			owner.loadFields(owner.leftTable.getSelectedRow());
	}
}
