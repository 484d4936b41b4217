/*
 * Shows a check column in column 0 and name data from column 1 on, with a select-all box above the
 * table. A user click on a check cell goes through the table's setValueAt override, which calls
 * rowSelectedChanged and then setDataChanged. When this class changes checks itself, it raises the
 * setting flag so those hooks and rowChanged stay silent. Subclasses override the empty hooks to
 * react. The name renderer reads existNames and alreadySelectedNames on each paint, so the setters
 * take effect on the next repaint.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 选择名称的表格：第0列是选择框，第1列起是名称等数据。已有的名称可以预先选中，并以颜色区分
 *
 */
public class TableSelectName extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int COL_SELECT = 0;
	private static final int COL_NAME = 1;

	private MessageManager messages = IdeMessage.get();

	/**
	 * Row that had the focus last; -1 when none.
	 */
	protected int lastSelectedRow = -1;

	private JTableEx table;
	private JCheckBox selectAllCheck = new JCheckBox();

	/**
	 * Names that already stand, selected by setNames(names, x, true).
	 */
	private Vector<String> existNames = null;
	/**
	 * Names chosen elsewhere, shown in gray.
	 */
	private Vector<String> alreadySelectedNames = null;
	private boolean existColor = true;
	/**
	 * True while this class writes check values itself, so the setValueAt and rowfocusChanged
	 * overrides skip the user hooks. Each writer (setNames, setAllSelected, setRowSelected) resets
	 * it in a finally block, so an exception cannot leave the hooks muted.
	 */
	private boolean setting = false;

	public TableSelectName(Component frame) {
		this(frame, GCQuery.TITLE_NAME);
	}

	public TableSelectName(Component frame, String title) {
		this(frame, new String[] { title }, false);
	}

	/**
	 * @param titles titles of the data columns after the select column
	 * @param editable whether the data columns can be edited
	 */
	public TableSelectName(Component frame, String[] titles, boolean editable) {
		super(new BorderLayout());
		// Holds one slot more than titles: slot 0 is the select column and titles fill slots 1..n,
		// e.g. {"Name"} gives {select text, "Name"}.
		String[] colNames = new String[titles.length + 1];
		colNames[COL_SELECT] = messages.getMessage("tableselectname.select");
		System.arraycopy(titles, 0, colNames, 1, titles.length);
		table = new JTableEx(colNames) {
			private static final long serialVersionUID = 1L;

			public void setValueAt(Object aValue, int row, int column) {
				super.setValueAt(aValue, row, column);
				// Only the check column of a user edit reaches the hooks; Boolean.TRUE.equals
				// makes a null value count as cleared.
				if (column == COL_SELECT && !setting) {
					boolean selected = Boolean.TRUE.equals(aValue);
					rowSelectedChanged(row, selected);
					setDataChanged();
				}
			}

			public void rowfocusChanged(int oldRow, int newRow) {
				// The row is recorded even while setting is true, so lastSelectedRow also follows
				// programmatic moves.
				lastSelectedRow = newRow;
				if (!setting) {
					rowChanged(oldRow, newRow);
				}
			}
		};
		GMQuery.initTable(table);
		table.setColumnCheckBox(COL_SELECT);
		// Starts at 1, so column 0 is left out of the editable setting.
		for (int c = 1; c < colNames.length; c++) {
			table.setColumnEditable(c, editable);
		}
		table.getColumnModel().getColumn(COL_NAME).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				// Selected cells keep the selection colors. Otherwise gray for names chosen
				// elsewhere wins over blue for existing names. Setting the table's own foreground
				// in the last case stops a color carrying over, since the renderer reuses one
				// component for every cell.
				if (!isSelected) {
					if (alreadySelectedNames != null && alreadySelectedNames.contains(value)) {
						c.setForeground(Color.gray);
					} else if (existColor && existNames != null && existNames.contains(value)) {
						c.setForeground(Color.blue);
					} else {
						c.setForeground(t.getForeground());
					}
				}
				return c;
			}
		});
		selectAllCheck.setText(messages.getMessage("tableselectname.selectall"));
		selectAllCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The header box updates the rows first, then reports with isHeaderClicked true,
				// then signals a data change; selectAll reports false and signals none.
				boolean all = selectAllCheck.isSelected();
				setAllSelected(all);
				allRowsSelected(all, true);
				setDataChanged();
			}
		});
		add(selectAllCheck, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * The focused row changed.
	 */
	public void rowChanged(int oldRow, int newRow) {
	}

	/**
	 * The select box of a row was changed by the user.
	 */
	public void rowSelectedChanged(int row, boolean selected) {
	}

	/**
	 * All rows were selected or cleared, by the header box or by selectAll.
	 */
	public void allRowsSelected(boolean allSelected, boolean isHeaderClicked) {
	}

	/**
	 * A selection was changed by the user.
	 */
	public void setDataChanged() {
	}

	public JTableEx getJTable() {
		return table;
	}

	public void setExistNames(Vector<String> names) {
		existNames = names;
	}

	public void setAlreadySelectedNames(Vector<String> names) {
		alreadySelectedNames = names;
	}

	/**
	 * Whether existing names are shown in their own color.
	 */
	public void setExistColor(boolean existColor) {
		this.existColor = existColor;
	}

	public void setNames(Vector<String> names) {
		setNames(names, false, false);
	}

	/**
	 * Fills the rows with the names.
	 * 
	 * @param selectAll select every row
	 * @param selectExist select the rows whose names are existing names
	 */
	public void setNames(Vector<String> names, boolean selectAll, boolean selectExist) {
		// Callbacks stay muted for the whole refill, including the selection of row 0 at the end.
		setting = true;
		try {
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			// Reset before refilling so an index into the old rows is never reported; it becomes 0
			// again when at least one row was added.
			lastSelectedRow = -1;
			if (names != null) {
				for (String name : names) {
					int row = table.addRow();
					// selectAll wins; otherwise a row is checked only when selectExist is set and
					// its name is in existNames, e.g. names {"a","b"} with existNames {"b"} checks
					// only "b".
					boolean selected = selectAll
							|| (selectExist && existNames != null && existNames.contains(name));
					table.data.setValueAt(Boolean.valueOf(selected), row, COL_SELECT);
					table.data.setValueAt(name, row, COL_NAME);
				}
			}
			// A null or empty list leaves the select-all box clear even when selectAll is true.
			selectAllCheck.setSelected(selectAll && names != null && !names.isEmpty());
			if (table.getRowCount() > 0) {
				table.selectRow(0);
				lastSelectedRow = 0;
			}
		} finally {
			setting = false;
		}
	}

	private void setAllSelected(boolean selected) {
		setting = true;
		try {
			table.acceptText();
			for (int i = 0; i < table.getRowCount(); i++) {
				table.data.setValueAt(Boolean.valueOf(selected), i, COL_SELECT);
			}
		} finally {
			setting = false;
		}
	}

	/**
	 * Unlike the header box, this also sets the select-all box to match and calls allRowsSelected
	 * with false, but does not call setDataChanged.
	 */
	public void selectAll(boolean selected) {
		setAllSelected(selected);
		selectAllCheck.setSelected(selected);
		allRowsSelected(selected, false);
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public Object getValueAt(int row, int col) {
		return table.data.getValueAt(row, col);
	}

	public void setValueAt(Object value, int row, int col) {
		table.data.setValueAt(value, row, col);
	}

	public boolean isRowSelected(int row) {
		// An out-of-range row, including -1, reads as not selected instead of throwing.
		if (row < 0 || row >= table.getRowCount()) {
			return false;
		}
		return Boolean.TRUE.equals(table.data.getValueAt(row, COL_SELECT));
	}

	public void setRowSelected(int row, boolean selected) {
		// An out-of-range row is ignored; the flag keeps rowSelectedChanged from firing.
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		setting = true;
		try {
			table.data.setValueAt(Boolean.valueOf(selected), row, COL_SELECT);
		} finally {
			setting = false;
		}
	}

	/**
	 * Indexes come out in ascending row order; the array is empty, not null, when nothing is
	 * checked.
	 */
	public int[] getSelectedIndexes() {
		table.acceptText();
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < table.getRowCount(); i++) {
			if (isRowSelected(i)) {
				list.add(i);
			}
		}
		int[] indexes = new int[list.size()];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = list.get(i);
		}
		return indexes;
	}

	public String[] getSelectedNames() {
		int[] indexes = getSelectedIndexes();
		String[] names = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			Object name = table.data.getValueAt(indexes[i], COL_NAME);
			// Names follow the order of getSelectedIndexes; a null name cell stays null instead of
			// becoming "null".
			names[i] = name == null ? null : name.toString();
		}
		return names;
	}

	/**
	 * Checks that the column has a value in every row, and no value twice when caseRepeat is set;
	 * the message is shown to the user.
	 */
	public boolean verifyColumnData(int col, String colDesc, boolean caseRepeat) {
		String message = table.getVerifyColumnMessage(col, colDesc, caseRepeat);
		// A non-null message means the check failed; it is shown to the user before false is
		// returned.
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * Accepts the pending edit; the selections themselves are always valid.
	 */
	public boolean isValidData() {
		table.acceptText();
		return true;
	}
}
