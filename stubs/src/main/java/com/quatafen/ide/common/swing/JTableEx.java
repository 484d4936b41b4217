// Stand-in for the missing IDE framework: an editable table over a DefaultTableModel (data) with row helpers, column editors and click hooks.
package com.quatafen.ide.common.swing;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * A JTable whose rows live in the public DefaultTableModel data, with editability decided by a set
 * of read-only model columns. Most row operations first call acceptText to end an open edit, and
 * the adding and deleting ones call resetIndex so the optional index column shows 1-based numbers.
 * swapRows skips that column, so the numbers stay in place. A selection listener passes each
 * change of the lead selected row to rowfocusChanged once adjusting ends, tracking it in lastRow,
 * which removeAllRows resets to -1. Clicks with a count of 1 or 2 go to clicked or doubleClicked.
 * The column helpers map model indexes to view columns through column(), which gives null for a
 * column that is not shown, and the helper then does nothing. verifyColumnData stops at the first
 * empty value, or with caseRepeat the first repeated one, selects its row and shows a message.
 */
public class JTableEx extends JTable implements MouseListener {
	private static final long serialVersionUID = 1L;

	/** The rows of the table. */
	public DefaultTableModel data;

	/** Column that shows the 1-based row number, or -1. */
	protected int indexCol = -1;
	private final HashSet<Integer> readOnlyCols = new HashSet<Integer>();
	private int clickCountToStart = 2;
	private int lastRow = -1;

	public JTableEx() {
		this(new String[0]);
	}

	/**
	 * colNames: the column titles separated by commas.
	 */
	public JTableEx(String colNames) {
		this(splitNames(colNames));
	}

	public JTableEx(String[] colNames) {
		data = new DefaultTableModel(colNames, 0) {
			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(int row, int col) {
				return !readOnlyCols.contains(col);
			}
		};
		setModel(data);
		setRowHeight(20);
		getTableHeader().setReorderingAllowed(false);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				int row = getSelectedRow();
				if (row != lastRow) {
					int old = lastRow;
					lastRow = row;
					rowfocusChanged(old, row);
				}
			}
		});
		addMouseListener(this);
	}

	public void mouseClicked(MouseEvent e) {
		int row = rowAtPoint(e.getPoint());
		int col = columnAtPoint(e.getPoint());
		if (e.getClickCount() == 2) {
			doubleClicked(e.getX(), e.getY(), row, col, e);
		} else if (e.getClickCount() == 1) {
			clicked(e.getX(), e.getY(), row, col, e);
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private static String[] splitNames(String colNames) {
		if (colNames == null || colNames.length() == 0) {
			return new String[0];
		}
		return colNames.split(",");
	}

	// ---------------------------------------------------------------- hooks

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	public void rowfocusChanged(int oldRow, int newRow) {
	}

	/**
	 * True when the value differs from the cell's value.
	 */
	protected boolean isItemDataChanged(int row, int column, Object newValue) {
		Object old = data.getValueAt(row, convertColumnIndexToModel(column));
		if (old == null) {
			return newValue != null && !"".equals(newValue);
		}
		return !old.equals(newValue);
	}

	public void stateChanged(ChangeEvent e) {
		revalidate();
		repaint();
	}

	// ---------------------------------------------------------------- editing

	/**
	 * Stops the cell editing, keeping the typed value.
	 */
	public void acceptText() {
		if (isEditing()) {
			TableCellEditor ed = getCellEditor();
			if (ed != null && !ed.stopCellEditing()) {
				ed.cancelCellEditing();
			}
		}
	}

	public void setClickCountToStart(int count) {
		clickCountToStart = count;
		for (int c = 0; c < getColumnCount(); c++) {
			TableCellEditor ed = getColumnModel().getColumn(c).getCellEditor();
			if (ed instanceof DefaultCellEditor) {
				((DefaultCellEditor) ed).setClickCountToStart(count);
			}
		}
		TableCellEditor ed = getDefaultEditor(Object.class);
		if (ed instanceof DefaultCellEditor) {
			((DefaultCellEditor) ed).setClickCountToStart(count);
		}
	}

	// ---------------------------------------------------------------- rows

	public int addRow() {
		return addRow(true);
	}

	/**
	 * Adds an empty row (numbered in the index column) and selects it when select is set.
	 */
	public int addRow(boolean select) {
		acceptText();
		int r = insertRow(-1, null, true);
		if (select) {
			selectRow(r);
		}
		return r;
	}

	public int addRow(Object[] rowData) {
		return insertRow(-1, rowData, true);
	}

	public int insertRow(int row, Object[] rowData) {
		return insertRow(row, rowData, true);
	}

	/**
	 * Inserts a row before row (-1 or past the end: appends); the index column is renumbered
	 * when resetIndex is set. Returns the new row.
	 */
	public int insertRow(int row, Object[] rowData, boolean resetIndex) {
		acceptText();
		Object[] values = new Object[data.getColumnCount()];
		if (rowData != null) {
			System.arraycopy(rowData, 0, values, 0, Math.min(rowData.length, values.length));
		}
		if (row < 0 || row > data.getRowCount()) {
			row = data.getRowCount();
		}
		data.insertRow(row, values);
		if (resetIndex) {
			resetIndex();
		}
		return row;
	}

	/**
	 * Deletes the selected rows and selects the row now at the first deleted place; false when
	 * nothing is selected.
	 */
	public boolean deleteSelectedRows() {
		acceptText();
		int[] rows = getSelectedRows();
		if (rows == null || rows.length == 0) {
			return false;
		}
		for (int i = rows.length - 1; i >= 0; i--) {
			data.removeRow(rows[i]);
		}
		resetIndex();
		int r = Math.min(rows[0], data.getRowCount() - 1);
		if (r >= 0) {
			selectRow(r);
		}
		return true;
	}

	public boolean deleteSelectedRow() {
		return deleteSelectedRows();
	}

	public void removeAllRows() {
		acceptText();
		lastRow = -1;
		data.setRowCount(0);
	}

	public void setIndexCol(int col) {
		indexCol = col;
		setColumnEditable(col, false);
		setColumnFixedWidth(col, 40);
		resetIndex();
	}

	/**
	 * Writes 1, 2, 3 ... into the index column.
	 */
	public void resetIndex() {
		if (indexCol < 0 || indexCol >= data.getColumnCount()) {
			return;
		}
		for (int r = 0; r < data.getRowCount(); r++) {
			data.setValueAt(new Integer(r + 1), r, indexCol);
		}
	}

	private void swapRows(int r1, int r2) {
		for (int c = 0; c < data.getColumnCount(); c++) {
			if (c == indexCol) {
				continue;
			}
			Object v = data.getValueAt(r1, c);
			data.setValueAt(data.getValueAt(r2, c), r1, c);
			data.setValueAt(v, r2, c);
		}
	}

	/**
	 * Moves the row (a negative row: the selected one) up one place; returns its new row, or -1
	 * when it cannot move.
	 */
	public int shiftRowUp(int row) {
		acceptText();
		if (row < 0) {
			row = getSelectedRow();
		}
		if (row <= 0 || row >= data.getRowCount()) {
			return -1;
		}
		swapRows(row, row - 1);
		selectRow(row - 1);
		return row - 1;
	}

	public int shiftRowDown(int row) {
		acceptText();
		if (row < 0) {
			row = getSelectedRow();
		}
		if (row < 0 || row >= data.getRowCount() - 1) {
			return -1;
		}
		swapRows(row, row + 1);
		selectRow(row + 1);
		return row + 1;
	}

	/**
	 * Moves the selected row up; returns its new row, or -1.
	 */
	public int shiftUp() {
		return shiftRowUp(getSelectedRow());
	}

	public int shiftDown() {
		return shiftRowDown(getSelectedRow());
	}

	// ---------------------------------------------------------------- selection

	public void selectRow(int row) {
		if (row < 0 || row >= getRowCount()) {
			return;
		}
		setRowSelectionInterval(row, row);
		if (getColumnCount() > 0) {
			setColumnSelectionInterval(0, getColumnCount() - 1);
		}
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	public void selectRows(int[] rows) {
		clearSelection();
		if (rows == null) {
			return;
		}
		for (int r : rows) {
			if (r >= 0 && r < getRowCount()) {
				addRowSelectionInterval(r, r);
			}
		}
		if (getColumnCount() > 0) {
			setColumnSelectionInterval(0, getColumnCount() - 1);
		}
	}

	public void selectCol(int col) {
		selectCols(new int[] { col });
	}

	public void selectCols(int[] cols) {
		clearSelection();
		if (cols == null || getRowCount() == 0) {
			return;
		}
		setRowSelectionInterval(0, getRowCount() - 1);
		for (int c : cols) {
			if (c >= 0 && c < getColumnCount()) {
				addColumnSelectionInterval(c, c);
			}
		}
	}

	// ---------------------------------------------------------------- columns

	public int getColumnIndex(String colName) {
		for (int c = 0; c < data.getColumnCount(); c++) {
			if (data.getColumnName(c).equals(colName)) {
				return c;
			}
		}
		return -1;
	}

	/**
	 * The column of the model index (not the column with that identifier).
	 */
	public TableColumn getColumn(int modelCol) {
		return column(modelCol);
	}

	private TableColumn column(int modelCol) {
		int v = convertColumnIndexToView(modelCol);
		return v < 0 ? null : getColumnModel().getColumn(v);
	}

	public Vector<Object> getColumnData(int col) {
		Vector<Object> v = new Vector<Object>();
		for (int r = 0; r < data.getRowCount(); r++) {
			v.add(data.getValueAt(r, col));
		}
		return v;
	}

	public void setColumnEditable(int col, boolean editable) {
		if (editable) {
			readOnlyCols.remove(col);
		} else {
			readOnlyCols.add(col);
		}
	}

	public void setColumnWidth(int col, int width) {
		TableColumn tc = column(col);
		if (tc != null) {
			tc.setPreferredWidth(width);
			tc.setWidth(width);
		}
	}

	public void setColumnFixedWidth(int col, int width) {
		TableColumn tc = column(col);
		if (tc != null) {
			tc.setMinWidth(width);
			tc.setMaxWidth(width);
			tc.setPreferredWidth(width);
		}
	}

	/**
	 * Hides (width 0) or shows the column of the title.
	 */
	public void setColumnVisible(String colName, boolean visible) {
		int c = getColumnIndex(colName);
		TableColumn tc = c < 0 ? null : column(c);
		if (tc == null) {
			return;
		}
		if (visible) {
			tc.setMaxWidth(Integer.MAX_VALUE);
			tc.setMinWidth(15);
			tc.setPreferredWidth(75);
		} else {
			tc.setMinWidth(0);
			tc.setMaxWidth(0);
			tc.setPreferredWidth(0);
		}
	}

	/**
	 * Check boxes for a Boolean column.
	 */
	public void setColumnCheckBox(int col) {
		TableColumn tc = column(col);
		if (tc == null) {
			return;
		}
		tc.setCellRenderer(new CheckBoxRenderer());
		JCheckBox cb = new JCheckBox();
		cb.setHorizontalAlignment(JCheckBox.CENTER);
		tc.setCellEditor(new DefaultCellEditor(cb));
	}

	public void setColumnCheckBox(String colName) {
		setColumnCheckBox(getColumnIndex(colName));
	}

	public void setColumnDefaultEditor(int col) {
		TableColumn tc = column(col);
		if (tc != null) {
			DefaultCellEditor ed = new DefaultCellEditor(new JTextField());
			ed.setClickCountToStart(clickCountToStart);
			tc.setCellEditor(ed);
			tc.setCellRenderer(null);
		}
	}

	public void setColumnDefaultEditor(String colName) {
		setColumnDefaultEditor(getColumnIndex(colName));
	}

	public JComboBoxEx setColumnDropDown(int col, Vector codes, Vector disps) {
		return setColumnDropDown(col, codes, disps, false);
	}

	/**
	 * A drop-down of the codes (shown as disps) for the column; editable: other values may be
	 * typed. The cells hold the codes.
	 */
	public JComboBoxEx setColumnDropDown(int col, Vector codes, Vector disps, boolean editable) {
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		combo.setEditable(editable);
		TableColumn tc = column(col);
		if (tc != null) {
			tc.setCellEditor(combo.getCellEditor());
			tc.setCellRenderer(combo.getCellRenderer());
		}
		return combo;
	}

	public JComboBoxEx setColumnDropDown(String colName, Vector codes, Vector disps) {
		return setColumnDropDown(getColumnIndex(colName), codes, disps, false);
	}

	public JComboBoxEx setColumnDropDown(String colName, Vector codes, Vector disps, boolean editable) {
		return setColumnDropDown(getColumnIndex(colName), codes, disps, editable);
	}

	/**
	 * Removes the column from the view and its values from the rows.
	 */
	public void deleteColumn(TableColumn column) {
		acceptText();
		int modelCol = column.getModelIndex();
		removeColumn(column);
		Vector rows = data.getDataVector();
		for (Object o : rows) {
			Vector row = (Vector) o;
			if (modelCol < row.size()) {
				row.remove(modelCol);
			}
		}
		Vector<Object> names = new Vector<Object>();
		for (int c = 0; c < data.getColumnCount(); c++) {
			if (c != modelCol) {
				names.add(data.getColumnName(c));
			}
		}
		data.setColumnIdentifiers(names);
	}

	// ---------------------------------------------------------------- checks

	public boolean verifyColumnData(int col, String colDesc) {
		return verifyColumnData(col, colDesc, true, GV.appFrame);
	}

	public boolean verifyColumnData(int col, String colDesc, boolean caseRepeat) {
		return verifyColumnData(col, colDesc, caseRepeat, GV.appFrame);
	}

	/**
	 * False (with a message) when a value of the column is empty or, with caseRepeat, repeated;
	 * the row is selected.
	 */
	public boolean verifyColumnData(int col, String colDesc, boolean caseRepeat, Component parent) {
		acceptText();
		HashSet<String> keys = new HashSet<String>();
		for (int r = 0; r < data.getRowCount(); r++) {
			Object v = data.getValueAt(r, col);
			String key = v == null ? null : v.toString();
			if (!StringUtils.isValidString(key)) {
				selectRow(r);
				JOptionPane.showMessageDialog(parent,
						IdeCommonMessage.get().getMessage("jtableex.null", String.valueOf(r + 1), colDesc));
				return false;
			}
			if (caseRepeat && !keys.add(key)) {
				selectRow(r);
				JOptionPane.showMessageDialog(parent, IdeCommonMessage.get().getMessage("jtableex.repeat", colDesc, key));
				return false;
			}
		}
		return true;
	}

	/**
	 * False (with a message) when the column has an empty value.
	 */
	public boolean checkColumnData(int col, String colDesc) {
		return verifyColumnData(col, colDesc, false, GV.appFrame);
	}

	// ---------------------------------------------------------------- copy

	/**
	 * The selected cells as text: tabs between cells, a line per row.
	 */
	public String getBlockData() {
		acceptText();
		int[] rows = getSelectedRows();
		int[] cols = getSelectedColumns();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			for (int j = 0; j < cols.length; j++) {
				if (j > 0) {
					sb.append('\t');
				}
				Object v = getValueAt(rows[i], cols[j]);
				sb.append(v == null ? "" : v.toString());
			}
		}
		return sb.toString();
	}
}
