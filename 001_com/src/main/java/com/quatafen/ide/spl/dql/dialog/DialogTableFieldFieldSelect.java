/*
 * Field list of DialogTableField that keeps the table list in step: ticking a field ticks the
 * current table, and ticking or clearing all fields ticks or clears that table and runs the table
 * list's tick handler so that selectedMap follows.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.ide.spl.dql.base.TableSelectName;

class DialogTableFieldFieldSelect extends TableSelectName {
	private static final long serialVersionUID = 1L;
	final DialogTableField owner;

	DialogTableFieldFieldSelect(DialogTableField dialogtablefield, String table) {
		super(table);
		owner = dialogtablefield;
	}

	@Override
	public void rowSelectedChanged(int row, boolean selected) {
		if (owner.initializing)
			return;
		// 如果用户选择字段，如果表没有选择则同时选择起表来
		if (selected) {
			int tableRow = owner.leftTable.getSelectedRow();
			if (!owner.leftTable.isRowSelected(tableRow))
				owner.leftTable.setRowSelected(tableRow, true);
		}
	}

	@Override
	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
		if (owner.initializing)
			return;
		// 全选或全不选字段时，同步当前表的选择状态
		int row = owner.leftTable.getSelectedRow();
		owner.leftTable.setRowSelected(row, allSelected);
		owner.leftTable.rowSelectedChanged(row, allSelected);
	}
}
