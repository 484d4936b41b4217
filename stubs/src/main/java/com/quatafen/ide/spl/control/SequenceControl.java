// Stand-in for the missing IDE framework: an editable table that shows a sequence (one column) or a table of records (one column per field).
package com.quatafen.ide.spl.control;

import com.quatafen.common.Area;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.util.Variant;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableColumn;

public class SequenceControl extends JTableEx {
	private static final long serialVersionUID = 1L;

	/** Where a mouse release happened: on a cell or on the header. */
	public static final int CLICK_CELL = 0;
	public static final int CLICK_HEADER = 1;

	/** The shown sequence; a plain sequence has one column, "_1". */
	private Sequence sequence;
	private boolean isTable = false;
	private String[] fieldNames = new String[0];
	private boolean notify = true;

	public SequenceControl() {
		super(new String[0]);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				evMouseReleased(e, CLICK_CELL);
			}
		});
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				evMouseReleased(e, CLICK_HEADER);
			}
		});
	}

	// ---------------------------------------------------------------- hooks

	public void evDoubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	/**
	 * Told before a typed value is stored; false keeps the old value.
	 */
	protected boolean evItemDataChanged(int row, int column, Object newValue) {
		return true;
	}

	public void evEditCellChanged(int row, int col) {
	}

	public void evColumnResized(Vector<Integer> resizedCols, float newWidth) {
	}

	public void evMouseReleased(MouseEvent e, int clickPlace) {
	}

	public void evRegionSelect(byte selectState, Vector<Object> selectedAreas, Vector<Integer> selectedRows,
			Vector<Integer> selectedColumns, boolean selectedAll) {
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		evDoubleClicked(xpos, ypos, row, col, e);
	}

	public void setValueAt(Object value, int row, int col) {
		if (value instanceof String && !(getValueAt(row, col) instanceof String)) {
			value = Variant.parse((String) value);
		}
		if (!evItemDataChanged(row, col, value)) {
			return;
		}
		super.setValueAt(value, row, col);
	}

	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		if (!e.getValueIsAdjusting()) {
			fireSelection();
		}
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
		super.columnSelectionChanged(e);
		if (!e.getValueIsAdjusting()) {
			fireSelection();
		}
	}

	public void columnMarginChanged(ChangeEvent e) {
		super.columnMarginChanged(e);
		if (notify && getTableHeader() != null && getTableHeader().getResizingColumn() != null) {
			TableColumn tc = getTableHeader().getResizingColumn();
			Vector<Integer> cols = new Vector<Integer>();
			cols.add(tc.getModelIndex());
			evColumnResized(cols, tc.getWidth());
		}
	}

	private void fireSelection() {
		if (!notify || data == null) {
			return;
		}
		int row = getSelectedRow();
		int col = getSelectedColumn();
		evEditCellChanged(row, col);
		Vector<Object> areas = new Vector<Object>();
		Vector<Integer> rows = new Vector<Integer>();
		Vector<Integer> cols = new Vector<Integer>();
		int[] rs = getSelectedRows();
		int[] cs = getSelectedColumns();
		for (int r : rs) {
			rows.add(r);
		}
		for (int c : cs) {
			cols.add(c);
		}
		if (rs.length > 0 && cs.length > 0) {
			areas.add(new Area(rs[0], cs[0], rs[rs.length - 1], cs[cs.length - 1]));
		}
		boolean all = rs.length == getRowCount() && cs.length == getColumnCount() && getRowCount() > 0;
		byte state = (byte) (cs.length == getColumnCount() && rs.length > 0 ? 3
				: rs.length == getRowCount() && cs.length > 0 ? 4 : 1);
		evRegionSelect(state, areas, rows, cols, all);
	}

	// ---------------------------------------------------------------- data

	/**
	 * Shows the sequence: its records' fields as columns, or its members in one column.
	 */
	public void setSequence(Sequence seq) {
		notify = false;
		try {
			sequence = seq;
			DataStruct ds = seq == null ? null : seq.dataStruct();
			isTable = ds != null;
			fieldNames = isTable ? ds.getFieldNames() : new String[] { "_1" };
			data.setColumnIdentifiers(fieldNames);
			data.setRowCount(0);
			int n = seq == null ? 0 : seq.length();
			for (int i = 1; i <= n; i++) {
				Object o = seq.get(i);
				Object[] row;
				if (isTable) {
					row = new Object[fieldNames.length];
					if (o instanceof BaseRecord) {
						BaseRecord r = (BaseRecord) o;
						for (int f = 0; f < row.length && f < r.getFieldCount(); f++) {
							row[f] = r.getNormalFieldValue(f);
						}
					}
				} else {
					row = new Object[] { o };
				}
				data.addRow(row);
			}
		} finally {
			notify = true;
		}
	}

	/**
	 * The shown data as a sequence of the kind that was set (edits included).
	 */
	public Sequence getSequence() {
		acceptText();
		if (isTable) {
			return getTableData(false);
		}
		Sequence seq = new Sequence(getRowCount());
		for (int r = 0; r < data.getRowCount(); r++) {
			seq.add(data.getValueAt(r, 0));
		}
		sequence = seq;
		return seq;
	}

	/**
	 * The rows as a table whose fields are the columns. accept: a cell being edited is stored
	 * first.
	 */
	public Table getTableData(boolean accept) {
		if (accept) {
			acceptText();
		}
		String[] names = listColumnNames();
		Table t = new Table(names);
		for (int r = 0; r < data.getRowCount(); r++) {
			Object[] vals = new Object[names.length];
			for (int c = 0; c < names.length; c++) {
				vals[c] = data.getValueAt(r, c);
			}
			t.newLast(vals);
		}
		return t;
	}

	public String[] listColumnNames() {
		String[] names = new String[data.getColumnCount()];
		for (int c = 0; c < names.length; c++) {
			names[c] = data.getColumnName(c);
		}
		return names;
	}

	public int getColCount() {
		return data.getColumnCount();
	}

	public int getColumnWidth(int col) {
		int v = convertColumnIndexToView(col);
		return v < 0 ? 0 : getColumnModel().getColumn(v).getWidth();
	}

	/**
	 * Shows another title on the column's header (the field name stays).
	 */
	public void setColumnDisplayText(int col, String text) {
		int v = convertColumnIndexToView(col);
		if (v >= 0) {
			getColumnModel().getColumn(v).setHeaderValue(text);
			getTableHeader().repaint();
		}
	}

	public void clearColumnDisplayText() {
		for (int c = 0; c < data.getColumnCount(); c++) {
			setColumnDisplayText(c, data.getColumnName(c));
		}
	}

	public void addColumn(String name) {
		insertColumn(data.getColumnCount(), name);
	}

	/**
	 * Inserts an empty column (a new field) before col.
	 */
	public void insertColumn(int col, String name) {
		acceptText();
		String[] names = listColumnNames();
		col = Math.max(0, Math.min(col, names.length));
		String[] newNames = new String[names.length + 1];
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		for (int r = 0; r < data.getRowCount(); r++) {
			Vector<Object> row = new Vector<Object>();
			for (int c = 0; c < names.length; c++) {
				row.add(data.getValueAt(r, c));
			}
			row.add(col, null);
			rows.add(row);
		}
		for (int c = 0, k = 0; c < newNames.length; c++) {
			newNames[c] = c == col ? name : names[k++];
		}
		resetData(newNames, rows);
	}

	/**
	 * Deletes the selected columns; false when none is selected.
	 */
	public boolean deleteSelectedCols() {
		acceptText();
		int[] sel = getSelectedColumns();
		if (sel == null || sel.length == 0) {
			return false;
		}
		java.util.HashSet<Integer> del = new java.util.HashSet<Integer>();
		for (int v : sel) {
			del.add(convertColumnIndexToModel(v));
		}
		String[] names = listColumnNames();
		Vector<String> newNames = new Vector<String>();
		for (int c = 0; c < names.length; c++) {
			if (!del.contains(c)) {
				newNames.add(names[c]);
			}
		}
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		for (int r = 0; r < data.getRowCount(); r++) {
			Vector<Object> row = new Vector<Object>();
			for (int c = 0; c < names.length; c++) {
				if (!del.contains(c)) {
					row.add(data.getValueAt(r, c));
				}
			}
			rows.add(row);
		}
		resetData(newNames.toArray(new String[newNames.size()]), rows);
		return true;
	}

	private void resetData(String[] names, Vector<Vector<Object>> rows) {
		notify = false;
		try {
			isTable = true;
			fieldNames = names;
			data.setDataVector(rows, new Vector<Object>(java.util.Arrays.asList((Object[]) names)));
		} finally {
			notify = true;
		}
	}

	public void addRow(int count) {
		for (int i = 0; i < count; i++) {
			addRow((Object[]) null);
		}
	}

	public void insertRow(int row, int count) {
		for (int i = 0; i < count; i++) {
			insertRow(row, (Object[]) null);
		}
	}

	/**
	 * Moves the row up (or down) one place; returns its new row, or -1.
	 */
	public int shiftRow(int row, boolean up) {
		return up ? shiftRowUp(row) : shiftRowDown(row);
	}

	/**
	 * The selected rows as text: tabs between values, a line per row.
	 */
	public String getSelectedRowData() {
		acceptText();
		int[] rows = getSelectedRows();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			for (int c = 0; c < data.getColumnCount(); c++) {
				if (c > 0) {
					sb.append('\t');
				}
				Object v = data.getValueAt(rows[i], c);
				sb.append(v == null ? "" : Variant.toString(v));
			}
		}
		return sb.toString();
	}

	/**
	 * Selects the block of the area (1-based rows and columns).
	 */
	public void setSelectedArea(Area a) {
		if (a == null || getRowCount() == 0 || getColumnCount() == 0) {
			clearSelection();
			return;
		}
		int r1 = Math.max(0, a.getBeginRow() - 1), r2 = Math.min(getRowCount() - 1, a.getEndRow() - 1);
		int c1 = Math.max(0, a.getBeginCol() - 1), c2 = Math.min(getColumnCount() - 1, a.getEndCol() - 1);
		if (r1 > r2 || c1 > c2) {
			clearSelection();
			return;
		}
		setRowSelectionInterval(r1, r2);
		setColumnSelectionInterval(c1, c2);
	}
}
