package com.quatafen.ide.spl.dql.base;

import java.util.List;

/**
 * List of the tables or pseudo tables of a metadata sheet, shown when the root node of the tree is
 * selected; a double click selects that table in the tree.
 */
public abstract class TableListView extends ListView {
	private static final long serialVersionUID = 1L;

	public TableListView() {
		super();
	}

	/**
	 * Shows the tables of the list, in its order; null clears the view.
	 */
	public void setTableList(List<?> tableList) {
		if (tableList == null) {
			setListData(new Object[0]);
			return;
		}
		setListData(tableList.toArray());
	}

	/**
	 * Indexes of the selected tables, ascending.
	 */
	public int[] getSelectedIndexes() {
		return getSelectedIndices();
	}
}
