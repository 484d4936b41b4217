/*
 * Edits class items in a split pane. The left table holds one row per class item, and two hidden
 * columns on each row keep Vector lists of its checked table-item names and dimension-item names.
 * The two name lists on the right show and check the names for one row at a time: when row focus
 * moves, storeRow writes the checks back into the row being left, then showRow loads the new row
 * into the lists. The loading flag silences change notices while code, rather than the user, fills
 * or rearranges the tables. getClassItemList stores the current row first, then builds ClassItem
 * objects and looks up each table name among the items last given to setClassItemList.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.ClassItem;
import com.quatafen.dm.query.metadata.DimItem;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The class items of a dictionary: each groups table items and dimension items under a name. The
 * left list holds the class items; the right lists check the table and dimension items of the
 * class item chosen.
 */
public abstract class PanelClassItem extends JSplitPane implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * COL_TABLES and COL_DIMS hold a Vector<String> of checked names for each row; the constructor
	 * hides both columns by their titles.
	 */
	private static final int COL_INDEX = 0, COL_NAME = 1, COL_TABLES = 2, COL_DIMS = 3;

	private final String nameTitle = mm.getMessage("panelclassitem.name");

	/**
	 * These titles serve only as keys for hiding the two columns with setColumnVisible, so the
	 * user never sees them.
	 */
	private static final String TABLES_TITLE = "TITLE_TABLES", DIMS_TITLE = "TITLE_DIMS";

	/**
	 * Set while code fills or reorders the tables, so that setValueAt, rowfocusChanged and the
	 * lists' setDataChanged neither report changes nor store rows partway through.
	 */
	private boolean loading = false;

	private JTableEx classTable = new JTableEx(new String[] { mm.getMessage("panelclassitem.index"), nameTitle,
			TABLES_TITLE, DIMS_TITLE }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// The old value is compared with the new one so that writing an equal value does not
			// call dataChanged; a null old value counts as a change only when the new value is
			// non-null.
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				dataChanged();
			}
		}

		public void rowfocusChanged(int row, int speRow) {
			if (loading) {
				return;
			}
			// currentRow still names the row being left, so its checks are saved before the new
			// row's names replace them in the right lists.
			storeRow(currentRow);
			showRow(row);
		}
	};

	private TableSelectName tableSelect = new TableSelectName(this, GCDql.TITLE_TABLE_ITEM) {
		private static final long serialVersionUID = 1L;

		// Each check change is written to the current row at once, so the hidden Vector is up to
		// date before anything reads it.
		public void setDataChanged() {
			if (!loading) {
				storeRow(currentRow);
				dataChanged();
			}
		}
	};

	private TableSelectName dimSelect = new TableSelectName(this, GCDql.TITLE_DIM_ITEM) {
		private static final long serialVersionUID = 1L;

		public void setDataChanged() {
			if (!loading) {
				storeRow(currentRow);
				dataChanged();
			}
		}
	};

	/**
	 * Row whose names the right lists now show, or -1 when there is none; showRow sets it and
	 * storeRow writes to it.
	 */
	private int currentRow = -1;

	/**
	 * Kept from setClassItemList so that getClassItemList can copy the object name of each chosen
	 * table item.
	 */
	private List<TableItem> tableItems;

	public PanelClassItem() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		JPanel panelLeft = new JPanel(new BorderLayout());
		panelLeft.add(new JLabel(GCDql.TITLE_CLASS_ITEM), BorderLayout.NORTH);
		panelLeft.add(new JScrollPane(classTable), BorderLayout.CENTER);
		JPanel panelRight = new JPanel(new GridLayout(1, 2));
		panelRight.add(tableSelect);
		panelRight.add(dimSelect);
		setLeftComponent(panelLeft);
		setRightComponent(panelRight);
		setOneTouchExpandable(true);
		setDividerSize(9);
		setDividerLocation(300);
		GMDql.initTable(classTable);
		classTable.setIndexCol(COL_INDEX);
		classTable.setColumnFixedWidth(COL_INDEX, 40);
		classTable.setColumnVisible(TABLES_TITLE, false);
		classTable.setColumnVisible(DIMS_TITLE, false);
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	/**
	 * Shows the class items; the right lists offer the table items and dimension items given.
	 */
	public void setClassItemList(List<ClassItem> list, List<TableItem> tableItems, List<DimItem> dimItems) {
		this.tableItems = tableItems;
		// The finally block clears the flag, so an exception during filling cannot leave change
		// notices switched off.
		loading = true;
		try {
			classTable.acceptText();
			classTable.removeAllRows();
			// Reset before rows are added, so that no later storeRow writes the lists' old checks
			// into a new row.
			currentRow = -1;
			Vector<String> tableNames = new Vector<String>();
			if (tableItems != null) {
				for (int i = 0; i < tableItems.size(); i++) {
					tableNames.add(tableItems.get(i).getName());
				}
			}
			Vector<String> dimNames = new Vector<String>();
			if (dimItems != null) {
				for (int i = 0; i < dimItems.size(); i++) {
					dimNames.add(dimItems.get(i).getName());
				}
			}
			// The lists first receive every name on offer; showRow then marks which of those names
			// the selected row has.
			tableSelect.setNames(tableNames);
			dimSelect.setNames(dimNames);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ClassItem ci = list.get(i);
					int row = classTable.addRow();
					classTable.data.setValueAt(ci.getName(), row, COL_NAME);
					Vector<String> tns = new Vector<String>();
					if (ci.getTableItemList() != null) {
						for (int j = 0; j < ci.getTableItemList().size(); j++) {
							tns.add(ci.getTableItemList().get(j).getName());
						}
					}
					classTable.data.setValueAt(tns, row, COL_TABLES);
					Vector<String> dns = new Vector<String>();
					if (ci.getDimItemNameList() != null) {
						// Dimension items are kept on a class item by name, whereas table items
						// are objects whose names are copied above.
						dns.addAll(ci.getDimItemNameList());
					}
					classTable.data.setValueAt(dns, row, COL_DIMS);
				}
			}
			if (classTable.getRowCount() > 0) {
				classTable.selectRow(0);
			}
		} finally {
			loading = false;
		}
		// Runs after loading is cleared. With no rows, getSelectedRow gives -1, so setExistNames
		// gets null and both lists are disabled.
		showRow(classTable.getSelectedRow());
	}

	@SuppressWarnings("unchecked")
	private void showRow(int row) {
		// The caller's loading value is restored rather than cleared, so this method works both
		// inside and outside a loading block.
		boolean oldLoading = loading;
		loading = true;
		try {
			currentRow = row;
			Vector<String> tns = null, dns = null;
			// A row that is out of range leaves tns and dns null, and that null is what
			// setExistNames receives.
			if (row >= 0 && row < classTable.getRowCount()) {
				tns = (Vector<String>) classTable.data.getValueAt(row, COL_TABLES);
				dns = (Vector<String>) classTable.data.getValueAt(row, COL_DIMS);
			}
			tableSelect.setExistNames(tns);
			// Instead of the full lists from setClassItemList, the names each list already holds
			// are read back by allNames and passed to it again.
			tableSelect.setNames(allNames(tableSelect), false, true);
			dimSelect.setExistNames(dns);
			dimSelect.setNames(allNames(dimSelect), false, true);
			tableSelect.setComEnabled(row >= 0);
			dimSelect.setComEnabled(row >= 0);
		} finally {
			loading = oldLoading;
		}
	}

	private static Vector<String> allNames(TableSelectName tsn) {
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < tsn.getRowCount(); i++) {
			// Column 1 of a name list holds the name text.
			names.add((String) tsn.getValueAt(i, 1));
		}
		return names;
	}

	private void storeRow(int row) {
		// Does nothing for -1 or for a row that has since been removed, such as after
		// removeAllRows.
		if (row < 0 || row >= classTable.getRowCount()) {
			return;
		}
		// New vectors are built, so a row never shares a vector with the lists.
		classTable.data.setValueAt(toVector(tableSelect.getSelectedNames()), row, COL_TABLES);
		classTable.data.setValueAt(toVector(dimSelect.getSelectedNames()), row, COL_DIMS);
	}

	private static Vector<String> toVector(String[] names) {
		Vector<String> v = new Vector<String>();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				v.add(names[i]);
			}
		}
		return v;
	}

	private TableItem findTableItem(String name) {
		if (tableItems != null) {
			for (int i = 0; i < tableItems.size(); i++) {
				if (tableItems.get(i).getName().equals(name)) {
					return tableItems.get(i);
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public List<ClassItem> getClassItemList() {
		classTable.acceptText();
		// The right lists may hold checks newer than the hidden columns, so they are stored first
		// and the result includes them.
		storeRow(currentRow);
		List<ClassItem> list = new ArrayList<ClassItem>();
		for (int i = 0; i < classTable.getRowCount(); i++) {
			ClassItem ci = new ClassItem();
			ci.setName(GMDql.trimName(classTable.data.getValueAt(i, COL_NAME)));
			List<TableItem> til = new ArrayList<TableItem>();
			Vector<String> tns = (Vector<String>) classTable.data.getValueAt(i, COL_TABLES);
			if (tns != null) {
				for (int j = 0; j < tns.size(); j++) {
					TableItem ti = new TableItem();
					ti.setName(tns.get(j));
					// A name with no matching table item yields a TableItem that has only its name
					// set.
					TableItem source = findTableItem(tns.get(j));
					if (source != null) {
						ti.setObjectName(source.getObjectName());
					}
					til.add(ti);
				}
			}
			ci.setTableItemList(til);
			List<String> dnl = new ArrayList<String>();
			Vector<String> dns = (Vector<String>) classTable.data.getValueAt(i, COL_DIMS);
			if (dns != null) {
				dnl.addAll(dns);
			}
			ci.setDimItemNameList(dnl);
			list.add(ci);
		}
		return list;
	}

	/**
	 * Names must be given and differ.
	 */
	public boolean isValidData() {
		// A null message means every name is given and distinct; otherwise the tab is brought
		// forward so the error is seen in place.
		String message = classTable.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (message != null) {
			selectActiveTab();
			classTable.showErrorMessage(message);
			return false;
		}
		return true;
	}

	public boolean addRow() {
		classTable.acceptText();
		int row = classTable.addRow();
		// loading stops each of the three writes below from calling dataChanged; one call follows
		// at the end.
		loading = true;
		try {
			classTable.data.setValueAt(
					GMDql.getTableUniqueName(classTable, COL_NAME, GMDql.trimNameBlank(GCDql.TITLE_CLASS_ITEM)), row, COL_NAME);
			// The new row starts with no table items and no dimension items checked.
			classTable.data.setValueAt(new Vector<String>(), row, COL_TABLES);
			classTable.data.setValueAt(new Vector<String>(), row, COL_DIMS);
		} finally {
			loading = false;
		}
		// The row is selected after loading is cleared, so any focus change it reports stores and
		// shows rows as usual.
		classTable.selectRow(row);
		GMDql.scrollTableRowToVisible(classTable, row);
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		classTable.acceptText();
		loading = true;
		boolean removed;
		try {
			// loading stops rowfocusChanged from storing into rows as they are removed; showRow
			// then loads whatever row is selected afterwards.
			removed = classTable.deleteSelectedRows();
		} finally {
			loading = false;
		}
		if (!removed) {
			return false;
		}
		showRow(classTable.getSelectedRow());
		dataChanged();
		return true;
	}

	public boolean rowUp() {
		classTable.acceptText();
		// The row is stored before the shift, while currentRow still points to the row those
		// checks belong to.
		storeRow(currentRow);
		loading = true;
		int row;
		try {
			row = classTable.shiftUp();
		} finally {
			loading = false;
		}
		// A negative result means nothing moved, for example when the first row is moved up; no
		// change is reported then.
		if (row < 0) {
			return false;
		}
		showRow(classTable.getSelectedRow());
		dataChanged();
		return true;
	}

	public boolean rowDown() {
		classTable.acceptText();
		storeRow(currentRow);
		loading = true;
		int row;
		try {
			row = classTable.shiftDown();
		} finally {
			loading = false;
		}
		// Likewise, a negative result means nothing moved, for example for the last row, and
		// nothing is reported.
		if (row < 0) {
			return false;
		}
		showRow(classTable.getSelectedRow());
		dataChanged();
		return true;
	}
}
