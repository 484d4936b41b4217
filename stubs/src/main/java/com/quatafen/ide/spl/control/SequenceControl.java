// Stand-in for the missing IDE framework: an editable grid that shows a sequence (one column) or a table of records (one column per field).
package com.quatafen.ide.spl.control;

import com.quatafen.common.Area;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.util.Variant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The grid as its callers number it: row 0 holds the column titles, column 0 the row numbers;
 * the data stand in rows 1..getRowCount() and columns 1..getColumnCount(). Swing's own table
 * code (painting, mouse, keys, editing) works on the whole grid, titles and numbers included.
 */
public class SequenceControl extends JTableEx {
	private static final long serialVersionUID = 1L;

	/** Where a mouse release happened: a cell, a row number, the blank area, a column title. */
	public static final int CLICK_CELL = 1;
	public static final int CLICK_ROW_HEADER = 2;
	public static final int CLICK_BLANK = 3;
	public static final int CLICK_HEADER = 4;

	/** The shown sequence; a plain sequence has one column, "_1". */
	private Sequence sequence;
	private boolean isTable = false;
	private String[] fieldNames = new String[0];
	private boolean notify = true;
	/** Above 0 while Swing's table code works on the whole grid. */
	private int grid = 0;

	public SequenceControl() {
		super(new String[0]);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		setTableHeader(null);
		indexCol = 0;
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				if (row == 0 && col > 0) {
					// a click on a column title selects the column (no rows)
					clearSelection();
					setColumnSelectionInterval(col, col);
				} else if (e.getButton() == MouseEvent.BUTTON3 && row > 0 && col > 0 && !isCellSelected(row, col)) {
					changeSelection(row, col, false, false);
				}
			}

			public void mouseReleased(MouseEvent e) {
				int g = leaveGrid();
				try {
					evMouseReleased(e, clickPlace(e.getPoint()));
				} finally {
					grid = g;
				}
			}
		});
	}

	private int leaveGrid() {
		int g = grid;
		grid = 0;
		return g;
	}

	private int clickPlace(Point p) {
		int row = rowAtPoint(p);
		int col = columnAtPoint(p);
		if (row < 0 || col < 0) {
			return CLICK_BLANK;
		}
		if (row == 0) {
			return col == 0 ? 0 : CLICK_HEADER;
		}
		return col == 0 ? CLICK_ROW_HEADER : CLICK_CELL;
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
		int g = leaveGrid();
		try {
			evDoubleClicked(xpos, ypos, row, col, e);
		} finally {
			grid = g;
		}
	}

	public void setValueAt(Object value, int row, int col) {
		if (value instanceof String && !(getValueAt(row, col) instanceof String)) {
			value = Variant.parse((String) value);
		}
		super.setValueAt(value, row, col);
	}

	/**
	 * A typed value is stored only when evItemDataChanged takes it.
	 */
	public void editingStopped(ChangeEvent e) {
		int g = leaveGrid();
		try {
			TableCellEditor ed = getCellEditor();
			if (ed != null && !evItemDataChanged(getEditingRow(), getEditingColumn(), ed.getCellEditorValue())) {
				removeEditor();
				return;
			}
			super.editingStopped(e);
		} finally {
			grid = g;
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		grid++;
		try {
			super.valueChanged(e);
		} finally {
			grid--;
		}
		repaint();
		if (!e.getValueIsAdjusting()) {
			fireSelection();
		}
	}

	public void columnSelectionChanged(ListSelectionEvent e) {
		grid++;
		try {
			super.columnSelectionChanged(e);
		} finally {
			grid--;
		}
		repaint();
		if (!e.getValueIsAdjusting()) {
			fireSelection();
		}
	}

	public void columnMarginChanged(ChangeEvent e) {
		super.columnMarginChanged(e);
		TableColumn tc = getResizingColumn();
		if (notify && tc != null) {
			Vector<Integer> cols = new Vector<Integer>();
			cols.add(tc.getModelIndex());
			int g = leaveGrid();
			try {
				evColumnResized(cols, tc.getWidth());
			} finally {
				grid = g;
			}
		}
	}

	private TableColumn getResizingColumn() {
		return getTableHeader() == null ? null : getTableHeader().getResizingColumn();
	}

	private void fireSelection() {
		if (!notify || data == null) {
			return;
		}
		int g = leaveGrid();
		try {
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
		} finally {
			grid = g;
		}
	}

	// ---------------------------------------------------------------- the grid for Swing

	/** The data rows (the title row not counted); Swing's table code sees every row. */
	public int getRowCount() {
		int n = super.getRowCount();
		return grid > 0 ? n : Math.max(0, n - 1);
	}

	/** The data columns (the number column not counted); Swing's table code sees every column. */
	public int getColumnCount() {
		int n = super.getColumnCount();
		return grid > 0 ? n : Math.max(0, n - 1);
	}

	protected void paintComponent(Graphics g) {
		grid++;
		try {
			super.paintComponent(g);
		} finally {
			grid--;
		}
	}

	public Dimension getPreferredSize() {
		grid++;
		try {
			return super.getPreferredSize();
		} finally {
			grid--;
		}
	}

	protected void processMouseEvent(MouseEvent e) {
		grid++;
		try {
			super.processMouseEvent(e);
		} finally {
			grid--;
		}
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		grid++;
		try {
			super.processMouseMotionEvent(e);
		} finally {
			grid--;
		}
	}

	protected void processKeyEvent(KeyEvent e) {
		int g = grid++;
		try {
			super.processKeyEvent(e);
		} finally {
			grid = g;
		}
	}

	/** A key the grid does not bind goes on to the window's menus, which count as callers do. */
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		boolean done = super.processKeyBinding(ks, e, condition, pressed);
		if (!done && condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT && ks.getKeyCode() == e.getKeyCode()) {
			leaveGrid();
		}
		return done;
	}

	public void tableChanged(TableModelEvent e) {
		grid++;
		try {
			super.tableChanged(e);
		} finally {
			grid--;
		}
		repaint();
	}

	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		grid++;
		try {
			return super.getCellRect(row, column, includeSpacing);
		} finally {
			grid--;
		}
	}

	public int rowAtPoint(Point point) {
		grid++;
		try {
			return super.rowAtPoint(point);
		} finally {
			grid--;
		}
	}

	public boolean editCellAt(int row, int column, EventObject e) {
		if (row < 1 || column < 1) {
			return false;
		}
		grid++;
		try {
			return super.editCellAt(row, column, e);
		} finally {
			grid--;
		}
	}

	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		grid++;
		try {
			super.changeSelection(rowIndex, columnIndex, toggle, extend);
		} finally {
			grid--;
		}
	}

	public void setRowSelectionInterval(int index0, int index1) {
		grid++;
		try {
			super.setRowSelectionInterval(index0, index1);
		} finally {
			grid--;
		}
	}

	public void addRowSelectionInterval(int index0, int index1) {
		grid++;
		try {
			super.addRowSelectionInterval(index0, index1);
		} finally {
			grid--;
		}
	}

	public void setColumnSelectionInterval(int index0, int index1) {
		grid++;
		try {
			super.setColumnSelectionInterval(index0, index1);
		} finally {
			grid--;
		}
	}

	public void addColumnSelectionInterval(int index0, int index1) {
		grid++;
		try {
			super.addColumnSelectionInterval(index0, index1);
		} finally {
			grid--;
		}
	}

	public void selectAll() {
		grid++;
		try {
			super.selectAll();
		} finally {
			grid--;
		}
	}

	public boolean isCellEditable(int row, int col) {
		return row > 0 && col > 0 && super.isCellEditable(row, col);
	}

	/** Renders the titles and the row numbers. */
	private final DefaultTableCellRenderer titleRenderer = new DefaultTableCellRenderer() {
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, false, false, row, column);
			Color bg = UIManager.getColor("TableHeader.background");
			if (bg == null) {
				bg = Color.lightGray;
			}
			setBackground(row == 0 && column > 0 && table.isColumnSelected(column) ? bg.darker() : bg);
			setForeground(Color.black);
			setFont(row == 0 ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
			return this;
		}
	};

	public TableCellRenderer getCellRenderer(int row, int column) {
		if (row == 0 || column == 0) {
			return titleRenderer;
		}
		return super.getCellRenderer(row, column);
	}

	// ---------------------------------------------------------------- data

	/**
	 * Shows the sequence: its records' fields as columns, or its members in one column.
	 */
	public void setSequence(Sequence seq) {
		sequence = seq;
		DataStruct ds = seq == null ? null : seq.dataStruct();
		isTable = ds != null;
		String[] names = isTable ? ds.getFieldNames() : new String[] { "_1" };
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		int n = seq == null ? 0 : seq.length();
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			Object[] row;
			if (isTable) {
				row = new Object[names.length];
				if (o instanceof BaseRecord) {
					BaseRecord r = (BaseRecord) o;
					for (int f = 0; f < row.length && f < r.getFieldCount(); f++) {
						row[f] = r.getNormalFieldValue(f);
					}
				}
			} else {
				row = new Object[] { o };
			}
			rows.add(row);
		}
		resetData(names, rows);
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
		for (int r = 1; r < data.getRowCount(); r++) {
			seq.add(data.getValueAt(r, 1));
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
		for (int r = 1; r < data.getRowCount(); r++) {
			Object[] vals = new Object[names.length];
			for (int c = 0; c < names.length; c++) {
				vals[c] = data.getValueAt(r, c + 1);
			}
			t.newLast(vals);
		}
		return t;
	}

	/**
	 * The field names (the number column left out).
	 */
	public String[] listColumnNames() {
		int n = Math.max(0, data.getColumnCount() - 1);
		String[] names = new String[n];
		for (int c = 0; c < n; c++) {
			names[c] = data.getColumnName(c + 1);
		}
		return names;
	}

	public int getColCount() {
		return getColumnCount();
	}

	public Vector<Object> getColumnData(int col) {
		Vector<Object> v = new Vector<Object>();
		for (int r = 1; r < data.getRowCount(); r++) {
			v.add(data.getValueAt(r, col));
		}
		return v;
	}

	public int getColumnWidth(int col) {
		int v = convertColumnIndexToView(col);
		return v < 0 ? 0 : getColumnModel().getColumn(v).getWidth();
	}

	/**
	 * Shows another title over the column (the field name stays).
	 */
	public void setColumnDisplayText(int col, String text) {
		if (col > 0 && col < data.getColumnCount() && data.getRowCount() > 0) {
			data.setValueAt(text, 0, col);
		}
	}

	public void clearColumnDisplayText() {
		for (int c = 1; c < data.getColumnCount(); c++) {
			setColumnDisplayText(c, data.getColumnName(c));
		}
	}

	public void addColumn(String name) {
		insertColumn(data.getColumnCount(), name);
	}

	/**
	 * Inserts an empty column (a new field) before col (past the last one: appends).
	 */
	public void insertColumn(int col, String name) {
		acceptText();
		String[] names = listColumnNames();
		int at = Math.max(0, Math.min(col - 1, names.length));
		String[] newNames = new String[names.length + 1];
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (int r = 1; r < data.getRowCount(); r++) {
			Object[] row = new Object[newNames.length];
			for (int c = 0, k = 0; c < newNames.length; c++) {
				row[c] = c == at ? null : data.getValueAt(r, 1 + k++);
			}
			rows.add(row);
		}
		for (int c = 0, k = 0; c < newNames.length; c++) {
			newNames[c] = c == at ? name : names[k++];
		}
		resetData(newNames, rows);
	}

	/**
	 * Deletes the selected columns; false when none is selected.
	 */
	public boolean deleteSelectedCols() {
		acceptText();
		int[] sel = getSelectedColumns();
		java.util.HashSet<Integer> del = new java.util.HashSet<Integer>();
		for (int v : sel) {
			int c = convertColumnIndexToModel(v);
			if (c > 0) {
				del.add(c);
			}
		}
		if (del.isEmpty()) {
			return false;
		}
		ArrayList<String> newNames = new ArrayList<String>();
		for (int c = 1; c < data.getColumnCount(); c++) {
			if (!del.contains(c)) {
				newNames.add(data.getColumnName(c));
			}
		}
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (int r = 1; r < data.getRowCount(); r++) {
			ArrayList<Object> row = new ArrayList<Object>();
			for (int c = 1; c < data.getColumnCount(); c++) {
				if (!del.contains(c)) {
					row.add(data.getValueAt(r, c));
				}
			}
			rows.add(row.toArray());
		}
		resetData(newNames.toArray(new String[newNames.size()]), rows);
		return true;
	}

	/**
	 * The grid: the title row, then the rows numbered in column 0.
	 */
	private void resetData(String[] names, java.util.List<Object[]> rows) {
		notify = false;
		try {
			fieldNames = names;
			Vector<Object> ids = new Vector<Object>();
			ids.add("");
			Vector<Object> titles = new Vector<Object>();
			titles.add("");
			for (String name : names) {
				ids.add(name);
				titles.add(name);
			}
			Vector<Vector<Object>> cells = new Vector<Vector<Object>>();
			cells.add(titles);
			for (int r = 0; r < rows.size(); r++) {
				Vector<Object> row = new Vector<Object>();
				row.add(Integer.valueOf(r + 1));
				Object[] vals = rows.get(r);
				for (int c = 0; c < names.length; c++) {
					row.add(c < vals.length ? vals[c] : null);
				}
				cells.add(row);
			}
			data.setDataVector(cells, ids);
			setColumnFixedWidth(0, 40);
		} finally {
			notify = true;
		}
	}

	/**
	 * Numbers the data rows 1, 2, 3 ... in column 0.
	 */
	public void resetIndex() {
		if (data.getColumnCount() == 0) {
			return;
		}
		for (int r = 1; r < data.getRowCount(); r++) {
			data.setValueAt(Integer.valueOf(r), r, 0);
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
	 * Inserts a row before the data row (-1 or past the end: appends); rowData[0] is the number
	 * column. Returns the new row.
	 */
	public int insertRow(int row, Object[] rowData, boolean resetIndex) {
		if (row == 0) {
			row = 1;
		}
		return super.insertRow(row, rowData, resetIndex);
	}

	/**
	 * Deletes the selected data rows; false when none is selected.
	 */
	public boolean deleteSelectedRows() {
		acceptText();
		int[] rows = getSelectedRows();
		boolean deleted = false;
		for (int i = rows.length - 1; i >= 0; i--) {
			if (rows[i] > 0 && rows[i] < data.getRowCount()) {
				data.removeRow(rows[i]);
				deleted = true;
			}
		}
		if (!deleted) {
			return false;
		}
		resetIndex();
		int r = Math.min(rows[0], getRowCount());
		if (r > 0) {
			selectRow(r);
		}
		return true;
	}

	/**
	 * Moves the data row up (or down) one place; returns its new row, or -1.
	 */
	public int shiftRow(int row, boolean up) {
		if (up ? row <= 1 : (row < 1 || row >= getRowCount())) {
			return -1;
		}
		return up ? shiftRowUp(row) : shiftRowDown(row);
	}

	// ---------------------------------------------------------------- selection

	public void selectRow(int row) {
		if (row < 1 || row > getRowCount()) {
			return;
		}
		setRowSelectionInterval(row, row);
		if (getColumnCount() > 0) {
			setColumnSelectionInterval(1, getColumnCount());
		}
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	public void selectRows(int[] rows) {
		clearSelection();
		if (rows == null) {
			return;
		}
		for (int r : rows) {
			if (r >= 1 && r <= getRowCount()) {
				addRowSelectionInterval(r, r);
			}
		}
		if (getColumnCount() > 0) {
			setColumnSelectionInterval(1, getColumnCount());
		}
	}

	public void selectCols(int[] cols) {
		clearSelection();
		if (cols == null || getRowCount() == 0) {
			return;
		}
		setRowSelectionInterval(1, getRowCount());
		for (int c : cols) {
			if (c >= 1 && c <= getColumnCount()) {
				addColumnSelectionInterval(c, c);
			}
		}
	}

	/**
	 * The selected rows as text: tabs between values, a line per row.
	 */
	public String getSelectedRowData() {
		acceptText();
		int[] rows = getSelectedRows();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] < 1) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			for (int c = 1; c < data.getColumnCount(); c++) {
				if (c > 1) {
					sb.append('\t');
				}
				Object v = data.getValueAt(rows[i], c);
				sb.append(v == null ? "" : Variant.toString(v));
			}
		}
		return sb.toString();
	}

	/**
	 * Selects the block of the area (rows and columns of the data, from 1).
	 */
	public void setSelectedArea(Area a) {
		if (a == null || getRowCount() == 0 || getColumnCount() == 0) {
			clearSelection();
			return;
		}
		int r1 = Math.max(1, a.getBeginRow()), r2 = Math.min(getRowCount(), a.getEndRow());
		int c1 = Math.max(1, a.getBeginCol()), c2 = Math.min(getColumnCount(), a.getEndCol());
		if (r1 > r2 || c1 > c2) {
			clearSelection();
			return;
		}
		setRowSelectionInterval(r1, r2);
		setColumnSelectionInterval(c1, c2);
		scrollRectToVisible(getCellRect(r1, c1, true));
	}
}
