package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * A list of names, each with a check box, and a box that checks or clears them all. Column 0 of
 * the rows is the check, column 1 the name.
 * <p>
 * Exist names are the ones checked by setNames(names, false, true) and, with the exist color on,
 * are drawn in blue; already selected names (taken elsewhere) are drawn in gray.
 */
public class TableSelectName extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_SELECT = 0, COL_NAME = 1;

	private DefaultTableModel model;

	private JTable table;

	private JCheckBox allCheck = new JCheckBox();

	private Vector<String> existNames = null;

	private Vector<String> alreadySelectedNames = null;

	private boolean existColor = true;

	private boolean comEnabled = true;

	/**
	 * Set while rows are filled by code, so that no callback reports them.
	 */
	private boolean loading = false;

	/**
	 * The row that was current before the last change of the current row.
	 */
	protected int lastSelectedRow = -1;

	public TableSelectName() {
		this(null, null);
	}

	public TableSelectName(String title) {
		this(null, title);
	}

	public TableSelectName(Component owner) {
		this(owner, null);
	}

	/**
	 * @param owner
	 *            the window that holds the list
	 * @param title
	 *            title of the name column
	 */
	public TableSelectName(Component owner, String title) {
		setLayout(new BorderLayout());
		String nameTitle = title == null ? mm.getMessage("tableselectname.name") : title;
		model = new DefaultTableModel(new Object[] { "", nameTitle }, 0) {
			private static final long serialVersionUID = 1L;

			public Class<?> getColumnClass(int columnIndex) {
				return columnIndex == COL_SELECT ? Boolean.class : Object.class;
			}

			public boolean isCellEditable(int row, int column) {
				return comEnabled && column == COL_SELECT;
			}
		};
		table = new JTable(model);
		table.setRowHeight(20);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(COL_SELECT).setMaxWidth(30);
		table.getColumnModel().getColumn(COL_SELECT).setMinWidth(30);
		table.getColumnModel().getColumn(COL_NAME).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
				if (!isSelected) {
					if (alreadySelectedNames != null && alreadySelectedNames.contains(value)) {
						c.setForeground(Color.GRAY);
					} else if (existColor && existNames != null && existNames.contains(value)) {
						c.setForeground(Color.BLUE);
					} else {
						c.setForeground(t.getForeground());
					}
				}
				return c;
			}
		});
		allCheck.setText(mm.getMessage("tableselectname.selectall"));
		allCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean select = allCheck.isSelected();
				setAllRows(select);
				allRowsSelected(select, true);
				setDataChanged();
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				int newRow = table.getSelectedRow();
				if (newRow == lastSelectedRow) {
					return;
				}
				int oldRow = lastSelectedRow;
				lastSelectedRow = newRow;
				if (!loading) {
					rowChanged(oldRow, newRow);
				}
			}
		});
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (loading || e.getType() != TableModelEvent.UPDATE || e.getColumn() != COL_SELECT) {
					return;
				}
				for (int row = e.getFirstRow(); row <= e.getLastRow() && row < model.getRowCount(); row++) {
					rowSelectedChanged(row, isRowSelected(row));
				}
				refreshAllCheck();
				setDataChanged();
			}
		});
		add(allCheck, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * The current row changed from oldRow to newRow; -1 is no row.
	 */
	public void rowChanged(int oldRow, int newRow) {
	}

	/**
	 * The check of a row was changed by the user.
	 */
	public void rowSelectedChanged(int row, boolean selected) {
	}

	/**
	 * All rows were checked or cleared.
	 * 
	 * @param isButton
	 *            whether the user did it with the select all box
	 */
	public void allRowsSelected(boolean selectOrNot, boolean isButton) {
	}

	/**
	 * Any check was changed by the user.
	 */
	public void setDataChanged() {
	}

	private void setAllRows(boolean select) {
		loading = true;
		try {
			for (int i = 0; i < model.getRowCount(); i++) {
				model.setValueAt(Boolean.valueOf(select), i, COL_SELECT);
			}
		} finally {
			loading = false;
		}
	}

	private void refreshAllCheck() {
		int count = model.getRowCount();
		boolean all = count > 0;
		for (int i = 0; i < count && all; i++) {
			all = isRowSelected(i);
		}
		allCheck.setSelected(all);
	}

	/**
	 * Shows the names unchecked.
	 */
	public void setNames(Vector<String> names) {
		setNames(names, false, false);
	}

	/**
	 * Shows the names.
	 * 
	 * @param selectAll
	 *            checks every name
	 * @param selectExist
	 *            checks the exist names
	 */
	public void setNames(Vector<String> names, boolean selectAll, boolean selectExist) {
		loading = true;
		try {
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			model.setRowCount(0);
			lastSelectedRow = -1;
			if (names != null) {
				for (int i = 0; i < names.size(); i++) {
					String name = names.get(i);
					boolean selected = selectAll || (selectExist && existNames != null && existNames.contains(name));
					model.addRow(new Object[] { Boolean.valueOf(selected), name });
				}
			}
			if (model.getRowCount() > 0) {
				table.setRowSelectionInterval(0, 0);
				lastSelectedRow = 0;
			}
			refreshAllCheck();
		} finally {
			loading = false;
		}
	}

	public void setExistNames(Vector<String> existNames) {
		this.existNames = existNames;
		table.repaint();
	}

	/**
	 * Names taken by other items; they are drawn in gray.
	 */
	public void setAlreadySelectedNames(Vector<String> names) {
		this.alreadySelectedNames = names;
		table.repaint();
	}

	/**
	 * Whether the exist names are drawn in blue.
	 */
	public void setExistColor(boolean existColor) {
		this.existColor = existColor;
		table.repaint();
	}

	/**
	 * The checked names, in list order.
	 */
	public String[] getSelectedNames() {
		stopEditing();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			if (isRowSelected(i)) {
				Object name = model.getValueAt(i, COL_NAME);
				names.add(name == null ? null : name.toString());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public boolean isRowSelected(int row) {
		if (row < 0 || row >= model.getRowCount()) {
			return false;
		}
		return Boolean.TRUE.equals(model.getValueAt(row, COL_SELECT));
	}

	/**
	 * Checks or clears a row without reporting it.
	 */
	public void setRowSelected(int row, boolean selected) {
		if (row < 0 || row >= model.getRowCount()) {
			return;
		}
		loading = true;
		try {
			model.setValueAt(Boolean.valueOf(selected), row, COL_SELECT);
		} finally {
			loading = false;
		}
		refreshAllCheck();
	}

	public Object getValueAt(int row, int col) {
		return model.getValueAt(row, col);
	}

	/**
	 * The current row, -1 when none.
	 */
	public int getSelectedRow() {
		return table.getSelectedRow();
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	/**
	 * Enables or disables checking.
	 */
	public void setComEnabled(boolean enabled) {
		stopEditing();
		comEnabled = enabled;
		allCheck.setEnabled(enabled);
		table.setEnabled(enabled);
	}

	public boolean isComEnabled() {
		return comEnabled;
	}

	/**
	 * Takes a check still being edited.
	 */
	public boolean isValidData() {
		stopEditing();
		return true;
	}

	private void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}
}
