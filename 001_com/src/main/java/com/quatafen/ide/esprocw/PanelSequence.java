/*
 * Shows one step's data as an editable grid with a toolbar, and turns grid edits and commands into
 * new step results that replace the shown data. The constructor wraps the Param's value into a
 * Table, builds the buttons and calls doSetStep, which stores the step, writes its data back into
 * the Param and fills the grid later on the event thread. Buttons, popup menus and cell edits all
 * reach executeCmd or runExpression; sort, rename, column shift and expression commands build a
 * Sort, Rename, New or Run step chained to the current step's name, compute it against the
 * application's step list and feed it back through setStep. Direct grid edits go through
 * syncSequence instead, which copies the grid's sequence into the step and the Param. Column
 * widths are kept per file name in a config node and restored when the grid is loaded.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;
import com.quatafen.common.Logger;
import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.SegmentSet;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Param;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.btx.Consts;
import com.quatafen.ide.btx.MenuCalculator;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.dialog.IStepEditor;
import com.quatafen.ide.btx.etl.meta.EtlSteps;
import com.quatafen.ide.btx.etl.meta.Export;
import com.quatafen.ide.btx.etl.meta.Group;
import com.quatafen.ide.btx.etl.meta.New;
import com.quatafen.ide.btx.etl.meta.Rename;
import com.quatafen.ide.btx.etl.meta.Run;
import com.quatafen.ide.btx.etl.meta.Sort;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.esprocw.resources.CommandMessage;
import com.quatafen.ide.spl.control.SequenceControl;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PanelSequence extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Config node holding the column widths; each file's legal name is an attribute whose value is
	 * name=width pairs joined by ";".
	 */
	private static String FIELDS_WIDTH_NODE = "FIELDS_WIDTH";
	/**
	 * The field initializer casts the global frame, so constructing this panel throws
	 * ClassCastException unless GV.appFrame is a RalbetixW.
	 */
	RalbetixW appFrame = (RalbetixW) GV.appFrame;
	MessageManager btxMessage = BtxMessage.get();
	MessageManager commandMessage = CommandMessage.get();

	public static String OPEN_TABLE = "_OPEN_TABLE_";
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";

	int defaultRowHeight = 25;

	/**
	 * 文件名
	 */
	String fileName;

	JButton btnPivotOrFilter;
	JButton btnFilter;
	JButton btnSort;
	JButton btnConj;
	JButton btnGroup;
	JButton btnNewStruct;
	JButton btnSetOperator;
	JButton btnJoin;
	JButton btnPivot;

	JButton btnAddRow;
	JButton btnAddCol;
	JButton btnInsertCol;
	JButton btnInsertRow;
	JButton btnDelRow;
	JButton btnDelCol;

	JButton btnShiftUp;
	JButton btnShiftDown;
	JButton btnShiftLeft;
	JButton btnShiftRight;

	JButton btnSave;
	JButton btnExport;

	/**
	 * Param kept in step with the shown data: doSetStep and syncSequence set its value to the
	 * sequence, and doSetStep and updateSelection store the step as its edit value.
	 */
	transient Param param;
	/**
	 * Step currently shown; doSetStep replaces it whenever a command produces a new result.
	 */
	transient Step step;
	transient Sequence sequence = null;
	/**
	 * Widths keyed by lower-cased field name; setFieldWidth only fills absent keys, so loaded or
	 * resized widths take priority over computed ones.
	 */
	transient HashMap<String, Integer> fieldWidths = new HashMap<String, Integer>();
	/**
	 * Selection captured at the start of executeCmd and given to result steps, so a recalculation
	 * keeps the highlighted cells.
	 */
	transient int selectedRows[] = null;
	transient int selectedCols[] = null;

	transient int stepIndex = 0;

	/**
	 * Cell of the last region select or right click; getActiveRow and getActiveCol fall back to it
	 * when the grid reports no selection.
	 */
	transient int activeRow = -1;
	transient int activeCol = -1;

	/**
	 * 表格控制转为内部类方便使用
	 */
	SequenceControl grid = new SequenceControl() {
		private static final long serialVersionUID = 1L;

		// Decides whether an edit really changes the cell. Two strings compare as text; an old
		// string that fails isValidString counts as changed only when the new text is valid.
		// Otherwise a non-null old value is compared with the parsed new text, and a null old
		// value changes only for a non-null, non-empty new value.
		@Override
		protected boolean evItemDataChanged(int row, int column, Object newValue) {
			Object oldValue = getValueAt(row, column);
			// 忽略类型，直接比较字符串
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue)) {
					return !oldValue.equals(newValue);
				}
				return StringUtils.isValidString(newValue);
			} else {
				if (oldValue != null) {
					// A text new value is parsed before comparing, so typing "5" over the number 5
					// is not a change.
					Object parseVal = newValue instanceof String ? Variant.parseDirect((String) newValue) : newValue;
					return !oldValue.equals(parseVal);
				}
				return newValue != null && !newValue.equals("");
			}
		}

		// Unchanged edits are dropped. Text starting with "==" runs the rest through runExpression
		// with row -1, text starting with "=" with row+1; e.g. "=A*2" typed at row 3 calls
		// runExpression(4, field, "A*2"). Other text is parsed into a typed value, and a parse
		// error is shown without storing anything.
		@Override
		public void setValueAt(Object value, int row, int col) {
			if (!evItemDataChanged(row, col, value))
				return;
			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = grid.getColumnName(col);// 当前编辑的列
					// The "==" test must come first, because any "==" text also starts with "=".
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						runExpression(-1, field, exp);
						// The expression result replaces the whole step through runExpression, so
						// the typed text itself is never stored in the cell.
						return;
					}
					if (str.startsWith("=")) {
						String exp = str.substring(1);
						runExpression(row + 1, field, exp);
						return;
					}
					value = Variant.parseDirect((String) value);
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
			}
			// Stored values reach the step and the Param only through the following syncSequence.
			super.setValueAt(value, row, col);
			syncSequence();
		}

		@Override
		public void evMouseReleased(MouseEvent e, int clickPlace) {
			// The selection is recorded on every release, before the right-button test, so left
			// clicks update it too.
			updateSelection();

			if (e.getButton() != MouseEvent.BUTTON3)
				return;

			showPopupMenu(e, clickPlace);
		}

		/**
		 * 双击表头排序，双击序列单元格查看内容
		 */
		@Override
		public void evDoubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Row 0 is the header: a double click there toggles that column's sort. In a column
			// holding sequences or records, a Sequence cell opens as a new step named like
			// "orders.items(3)" for step "orders", column "items", row 2, carrying the row's
			// non-detail field values as params; other values go to viewObject.
			if (row == 0) {
				sortByColumn(col);
				updateColumnDisplayText();
				return;
			}
			if (isSequenceColumn(col)) {
				Object val = grid.getValueAt(row, col);
				if (val instanceof Sequence) {
					String tableName = step.getName();
					String colName = grid.getColumnName(col);
					Step tmp = newStep();
					tmp.setName(tableName + "." + colName + "(" + (row + 1) + ")");
					tmp.setData((Sequence) val);
					for (String field : step.getFields()) {
						if (step.isDetailColumn(field))
							continue;
						int column = grid.getColumnIndex(field);
						Object value = grid.getValueAt(row, column);
						Param v = new Param();
						v.setName(field);
						v.setValue(value);
						tmp.addParam(v);
					}
					appFrame.showStep(tmp);
				} else {
					appFrame.viewObject(val);
				}
			}
		}

		// Only the top-left cell of the first area becomes the active cell; the enabled buttons
		// then follow the select state.
		@Override
		public void evRegionSelect(byte selectState, Vector<Object> selectedAreas, Vector<Integer> selectedRows, Vector<Integer> selectedColumns, boolean selectedAll) {
			if (selectedAreas != null && selectedAreas.size() > 0) {
				Area area = (Area) selectedAreas.get(0);
				activeRow = area.getBeginRow();
				activeCol = area.getBeginCol();
			}
			enableButtonsForState(selectState);
		}

		// Every resize rewrites all current widths to the config file.
		@Override
		public void evColumnResized(Vector<Integer> resizedCols, float newWidth) {
			storeFieldsWidth();
		}
	};

	/**
	 * With isState true only the row and column edit and shift buttons are disabled; with false
	 * the buttons from conj to pivot plus the edit, save and export buttons are disabled, while
	 * compute, filter and sort keep their state.
	 */
	private void disableButtons(boolean isState) {
		JButton[] btnSelects = { btnAddCol, btnAddRow, btnInsertCol, btnInsertRow, btnDelRow, btnDelCol, btnShiftUp, btnShiftDown, btnShiftLeft, btnShiftRight };

		JButton[] btnDetails = { btnConj, btnGroup, btnNewStruct, btnSetOperator, btnJoin, btnPivot, btnAddRow, btnAddCol, btnInsertCol, btnInsertRow, btnDelRow, btnDelCol, btnShiftUp,
				btnShiftDown, btnShiftLeft, btnShiftRight, btnSave, btnExport };
		JButton[] btns = null;
		if (isState) {
			btns = btnSelects;
		} else {
			btns = btnDetails;
		}
		for (JButton btn : btns) {
			btn.setEnabled(false);
		}
	}

	/**
	 * Disables the edit buttons, then re-enables the row set for state 3 or the column set for
	 * state 4; any other state leaves them all disabled.
	 */
	private void enableButtonsForState(int state) {
		disableButtons(true);
		switch (state) {
		case 3:
			// 行
			btnAddRow.setEnabled(true);
			btnDelRow.setEnabled(true);
			btnInsertRow.setEnabled(true);
			btnShiftUp.setEnabled(true);
			btnShiftDown.setEnabled(true);
			break;
		case 4:
			// 列
			btnAddCol.setEnabled(true);
			btnInsertCol.setEnabled(true);
			btnDelCol.setEnabled(true);
			btnShiftLeft.setEnabled(true);
			btnShiftRight.setEnabled(true);
			break;
		}
	}

	/**
	 * Column 0 holds row numbers and is ignored. The direction is the opposite of isSortAscend,
	 * which is false for a column the current step does not sort, so the first double click sorts
	 * ascending and the next descending.
	 */
	private void sortByColumn(int col) {
		if (col <= 0)
			return;
		try {
			boolean lastSort = isSortAscend(grid.getColumnName(col));
			sortColumn(col, !lastSort);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * The grid selection is stored on the step, and the step is set again as the Param's edit
	 * value.
	 */
	private void updateSelection() {
		int[] rows = grid.getSelectedRows();
		int cols[] = grid.getSelectedColumns();
		step.setSelections(rows, cols);
		param.setEditValue(step);
	}

	/**
	 * 右键菜单
	 * 
	 * @param e
	 * @param clickPlace
	 */
	private void showPopupMenu(MouseEvent e, int clickPlace) {
		// 详单不支持右键菜单
		if (step.isDetailStep())
			return;
		// The clicked cell becomes the active cell, so popup commands act on it even when the grid
		// has no selection.
		int row = grid.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = grid.columnAtPoint(new Point(e.getX(), e.getY()));
		activeRow = row;
		activeCol = col;
		// 右键菜单的监听器
		ActionListener al = new ActionListener() {
			// Each cloned item carries its command number as its name; parsing or command errors
			// are shown, not rethrown.
			public void actionPerformed(ActionEvent e) {
				String menuId = "";
				try {
					JMenuItem mi = (JMenuItem) e.getSource();
					menuId = mi.getName();
					short cmdId = Short.parseShort(menuId);
					executeCmd(cmdId);
				} catch (Exception ex) {
					GM.showException(ex);
				}
			}
		};
		JPopupMenu pop = new JPopupMenu();
		MenuCalculator mc = ((MenuCalculator) GV.appMenu);
		// Items for the row header and column header menus get no accelerator; the in-grid items
		// below keep theirs.
		if (clickPlace == 3) {
			// 左侧行选区显示的菜单
			JMenuItem mi = mc.cloneMenuItem((short) 1212, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1213, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1218, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1270, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1271, al);
			mi.setAccelerator(null);
			pop.add(mi);
			pop.addSeparator();
			mi = mc.cloneMenuItem((short) 1220, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1221, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1224, al);
			mi.setAccelerator(null);
			pop.add(mi);
		} else if (clickPlace == 4) {
			// 顶部列选区显示的菜单
			JMenuItem mi = mc.cloneMenuItem((short) 1214, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1216, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1219, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1272, al);
			mi.setAccelerator(null);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1273, al);
			mi.setAccelerator(null);
			pop.add(mi);
			pop.addSeparator();
			// Sort entries are offered only for columns without nested values; their text includes
			// the field and cell value, and the "2" suffix picks the message for a contiguous
			// multi-row selection.
			if (!isSequenceColumn(col)) {
				String suffix = getSortSuffix();
				mi = createMenuItem((short) 1285, "pop.sortAscend" + suffix);
				pop.add(mi);
				mi = createMenuItem((short) 1286, "pop.sortDescend" + suffix);
				pop.add(mi);
			}
			mi = createMenuItem((short) 1290, "pop.rename");
			pop.add(mi);
		} else {
			// 表格内部显示的菜单
			JMenuItem mi = mc.cloneMenuItem((short) 1254, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1255, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1256, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1260, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1257, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1259, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1250, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1258, al);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1261, al);
			pop.add(mi);
		}

		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * 选中多个连续行时返回后缀"2"，否则返回空串
	 * 
	 * @return
	 */
	private String getSortSuffix() {
		// Contiguity test: rows {4,5,6} give 6-4 == 3-1, so "2"; rows {4,6} give 2 != 1, so an
		// empty suffix.
		int c = grid.getSelectedRowCount();
		if (c <= 1)
			return "";
		int rows[] = grid.getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if (end - start == rows.length - 1)
			return "2";
		return "";
	}

	private int getActiveRow() {
		// A grid selection takes priority; activeRow is used only when getSelectedRow is negative.
		int row = grid.getSelectedRow();
		if (row < 0)
			row = activeRow;
		return row;
	}

	private int getActiveCol() {
		int col = grid.getSelectedColumn();
		if (col < 0)
			col = activeCol;
		return col;
	}

	private String getActiveFieldName() {
		int col = getActiveCol();
		return grid.getColumnName(col);
	}

	private String getActiveValueText() {
		int col = getActiveCol();
		int row = getActiveRow();
		return Variant.toString(grid.getValueAt(row, col));
	}

	/**
	 * The message is filled with the active field name and cell text; the command number is stored
	 * as the item name and parsed back when the item is clicked.
	 */
	private JMenuItem createMenuItem(short cmd, String text) {
		String field = getActiveFieldName();
		String value = getActiveValueText();
		String menuText = btxMessage.getMessage(text, field, value);
		JMenuItem mi = new JMenuItem(menuText);
		mi.setName(cmd + "");
		ActionListener menuAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String menuId = "";
				try {
					JMenuItem mi = (JMenuItem) e.getSource();
					menuId = mi.getName();
					short cmdId = Short.parseShort(menuId);
					executeCmd(cmdId);
				} catch (Exception ex) {
					GM.showException(ex);
				}
			}
		};
		mi.addActionListener(menuAction);
		return mi;
	}

	/**
	 * Linear scan; a null or empty array gives false.
	 */
	@SuppressWarnings("unused")
	private boolean containsRow(int[] rows, int row) {
		if (rows == null)
			return false;
		if (rows.length < 1)
			return false;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == row)
				return true;
		}
		return false;
	}

	/**
	 * Normalises the Param value into a Table: a Table is used as is, a Sequence with a data
	 * structure is copied record by record, a plain Sequence becomes a one-column "Value" table,
	 * and any other value becomes a one-row "Value" table.
	 */
	public PanelSequence(Param p) {
		param = p;
		step = newStep();
		step.setName(p.getName());
		Object val = p.getValue();
		Sequence seq = null;
		if (val instanceof Table) {
			seq = (Table) val;
		} else if (val instanceof Sequence) {
			Sequence tmp = (Sequence) val;
			DataStruct ds = tmp.dataStruct();
			int rows = tmp.length();
			Table t;
			if (ds != null) {
				t = new Table(ds.getFieldNames());
				for (int r = 1; r <= rows; r++) {
					// With a data structure present, every member is cast to BaseRecord, so each
					// must be a record.
					BaseRecord br = (BaseRecord) tmp.get(r);
					t.newLast(br.getFieldValues());
				}
			} else {
				t = new Table(new String[] { "Value" });
				for (int r = 1; r <= rows; r++) {
					t.newLast(new Object[] { tmp.get(r) });
				}
			}
			seq = t;
		} else {
			// 单个值
			Table t = new Table(new String[] { "Value" });
			t.newLast(new Object[] { val });
			seq = t;
		}
		step.setData(seq);
		// The step name doubles as the file name, which keys the saved widths and decides the save
		// type; it must be set before loadFieldsWidth reads the config.
		fileName = step.getName();
		loadFieldsWidth();
		setGridToolTip();
		initButtons();
		// A previous edit value on the Param supplies the param list, and a detail step loses the
		// calculation, edit, save and export buttons.
		Step tmp = (Step) p.getEditValue();
		if (tmp != null) {
			step.setParamList(tmp.getParamList());
			if (tmp.isDetailStep()) {
				disableButtons(false);
			}
		}
		// Row and column edit buttons stay disabled until a row or column region is selected.
		disableButtons(true);
		doSetStep(step);
	}

	/*
	 * 加载保存的列宽设置
	 */
	public boolean loadFieldsWidth() {
		// Reads this file's widths into fieldWidths under lower-cased names, skipping entries that
		// are not integers, and returns true only when a valid entry string existed. The previous
		// config node is restored afterwards; any Throwable is swallowed.
		String str = getLegalFileName();
		boolean b = false;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf == null)
				return b;

			String oldNode = cf.getConfigNode();
			cf.setConfigNode(FIELDS_WIDTH_NODE);
			String buf = cf.getAttrValue(str);
			if (StringUtils.isValidString(buf)) {
				// The buffer is the text storeFieldsWidth writes, e.g. "id=60;name=120".
				SegmentSet ss = new SegmentSet(buf);
				Iterator<String> it = ss.keySet().iterator();
				while (it.hasNext()) {
					String colName = it.next();
					String colW = ss.get(colName);
					try {
						fieldWidths.put(colName.toLowerCase(), Integer.parseInt(colW));
					} catch (NumberFormatException nfe) {
					}
				}
				b = true;
			}
			cf.setConfigNode(oldNode);
		} catch (Throwable ex) {

		}
		return b;
	}

	// 更新宽度
	private void updateFieldWidths() {
		// Replaces all remembered widths with the grid's current ones; grid columns run from 1
		// because column 0 holds row numbers.
		fieldWidths.clear();
		int columns = grid.getColumnCount();
		for (int c = 1; c <= columns; c++) {
			String fieldName = grid.getColumnName(c).toLowerCase();
			int w = grid.getColumnWidth(c);
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * Skipped when the file name gives no valid legal name. Widths are refreshed from the grid,
	 * written as name=width pairs joined by ";", e.g. "id=60;name=120", saved under this file's
	 * key, and the previous config node is restored; errors are ignored.
	 */
	public void storeFieldsWidth() {
		if (!StringUtils.isValidString(getLegalFileName()))
			return;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf == null)
				return;

			updateFieldWidths();
			String oldNode = cf.getConfigNode();
			cf.setConfigNode(FIELDS_WIDTH_NODE);
			StringBuffer sb = new StringBuffer();
			Iterator<String> colNames = fieldWidths.keySet().iterator();
			while (colNames.hasNext()) {
				String colName = colNames.next().toLowerCase();
				int w = ((Integer) fieldWidths.get(colName)).intValue();
				if (sb.length() > 0)
					sb.append(";");
				sb.append(colName + "=" + w);
			}
			cf.setAttrValue(getLegalFileName(), sb);
			cf.setConfigNode(oldNode);
			cf.save();
		} catch (Throwable ex) {

		}
	}

	/**
	 * 设置活动的步骤，重新计算后可以调用这个方法刷新表格
	 * 
	 * @param step
	 */
	public void setStep(Step step) {
		// A step without any selection inherits the grid's current one, so recalculation keeps the
		// highlighted cells; a step with its own selection keeps it.
		if (step.getSelectedRows() == null && step.getSelectedCols() == null) {
			step.setSelections(grid.getSelectedRows(), grid.getSelectedColumns());
		}
		doSetStep(step);
	}

	/**
	 * 设置表名（步骤名）
	 * 
	 * @param tableName
	 * @throws Exception
	 */
	public void setTableName(String tableName) throws Exception {
		step.setName(tableName);
	}

	/**
	 * Makes the grid's sequence the panel's, the step's and the Param's data; called after each
	 * direct grid edit.
	 */
	private void syncSequence() {
		Sequence seq = grid.getSequence();
		sequence = seq;
		step.setData(sequence);
		param.setValue(sequence);
	}

	/**
	 * Computed widths only fill fields with no remembered width. The sequence must have a data
	 * structure, and field index i matches the record field index read by calcColumnWidth. The
	 * grid itself is filled later through invokeLater, which calls run on the event dispatch
	 * thread.
	 */
	public void doSetStep(Step step) {
		this.step = step;
		sequence = step.getData();
		param.setValue(sequence);
		param.setEditValue(step);

		DataStruct ds = sequence.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			int fieldWidth = calcColumnWidth(i);
			setFieldWidth(fieldName, fieldWidth);
		}

		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				loadSequenceToGrid();
			}
		});
	}

	// 获得保存的列宽
	public int getFieldWidth(String fieldName) {
		// Lookup is by lower-cased name; a field without a remembered width gets 80.
		Integer w = (Integer) fieldWidths.get(fieldName.toLowerCase());
		if (w == null) {
			return 80;
		}
		return w.intValue();
	}

	/**
	 * Only fills an absent entry, so a saved or resized width is never overwritten here.
	 */
	public void setFieldWidth(String fieldName, int w) {
		fieldName = fieldName.toLowerCase();
		Object W = fieldWidths.get(fieldName);
		if (W == null) {
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * 计算列宽
	 * 
	 * @param colIndex
	 * @return
	 */
	private int calcColumnWidth(int colIndex) {
		// 遍历列，获取最长文本
		int max = 0;
		// Width is 8 per character of the longest non-null value text, clamped to 80..200; e.g. a
		// longest text of 12 characters gives 96, 5 gives 80 and 30 gives 200.
		int rows = sequence.length();
		for (int r = 1; r <= rows; r++) {
			BaseRecord record = (BaseRecord) sequence.get(r);
			Object val = record.getFieldValue(colIndex);
			if (val != null) {
				String str = Variant.toString(val);
				if (str.length() > max) {
					max = str.length();
				}
			}
		}
		int width = max * 8;
		if (width < 80) {
			width = 80;
		} else if (width > 200) {
			width = 200;
		}
		return width;
	}

	/**
	 * Columns sorted by the current Sort step get an up arrow for ascending or a down arrow for
	 * descending after the name; all others show the plain name.
	 */
	void updateColumnDisplayText() {
		int c = grid.getColumnCount();
		for (int i = 1; i <= c; i++) {
			String colName = grid.getColumnName(i);
			if (isSortColumn(colName)) {
				// 上升下降箭头
				if (isSortAscend(colName)) {
					// 升序
					colName = colName + " " + "↑";
				} else {
					// 降序
					colName = colName + " " + "↓";
				}
				grid.setColumnDisplayText(i, colName);
			} else {
				grid.setColumnDisplayText(i, colName);
			}
		}
	}

	/**
	 * 因为SequenceControl的前景表格需要第一列为序号，所以这里将记录转换为数组
	 * 
	 * @param record
	 * @return
	 */
	private Object[] toRowWithIndex(BaseRecord record) {
		// e.g. field values (7, "a") become (0, 7, "a"); the leading 0 fills the row-number
		// column.
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * 检查当前列是否包含序列，包含序列需要另考虑编辑情况
	 * 
	 * @param col
	 * @return
	 */
	boolean isSequenceColumn(int col) {
		// Only the first data row is inspected; an empty grid counts as a plain column.
		int rows = grid.getRowCount();
		if (rows < 1)
			return false;
		Object obj = grid.getValueAt(1, col);
		return obj instanceof Sequence || obj instanceof BaseRecord;
	}

	/**
	 * 目前序列和表不允许修改内容
	 */
	void disableEditingForNested() {
		// Applies the same first-row test as isSequenceColumn to every column and makes matching
		// columns read-only.
		int c = grid.getColumnCount();
		int r = grid.getRowCount();
		if (r < 1)
			return;
		for (int i = 1; i <= c; i++) {
			Object obj = grid.getValueAt(1, i);
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				grid.setColumnEditable(i, false);
			}
		}
	}

	/*
	 * 将当前计算结果加载到表格
	 */
	private void loadSequenceToGrid() {
		// Widths are applied at c+1 because grid column 0 holds row numbers. The step's stored
		// selection is then restored and nested columns are locked.
		grid.setSequence(sequence);
		DataStruct ds = sequence.dataStruct();
		String[] fieldNames = ds.getFieldNames();
		for (int c = 0; c < fieldNames.length; c++) {
			String fieldName = fieldNames[c].toLowerCase();
			int width = getFieldWidth(fieldName);
			grid.setColumnWidth(c + 1, width);
		}

		// 重置选区
		int srows[] = step.getSelectedRows();
		grid.selectRows(srows);
		int scols[] = step.getSelectedCols();
		grid.selectCols(scols);
		disableEditingForNested();
	}

	/**
	 * Attaches the selection captured by the last executeCmd, which is null before any command has
	 * run.
	 */
	public Step getStep() {
		step.setSelections(selectedRows, selectedCols);
		return step;
	}

	/**
	 * 包含名称、数据和参数的临时步骤
	 * 
	 * @return
	 */
	public Step getMidStep() {
		// Builds a fresh placeholder step with the current step's name, data and param list.
		Step mid = newStep();
		mid.setName(step.getName());
		mid.setData(step.getData());
		mid.setParamList(step.getParamList());
		return mid;
	}

	private void setGridToolTip() {
		grid.setToolTipText(btxMessage.getMessage("SheetCalculator.tableDataTip"));
	}

	private void initButtons() {

		// Each button's action command holds its command number, which is parsed and sent to
		// executeCmd; command errors are shown, not rethrown.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				JButton btn = (JButton) obj;
				String cmd = btn.getActionCommand();
				Short sCmd = Short.parseShort(cmd);
				try {
					executeCmd(sCmd);
				} catch (Exception e1) {
					GM.showException(e1);
				}
			}
		};

		// 计算
		btnPivotOrFilter = CUtil.getBtxButton((short) 1254, "calculate.compute", al);

		btnFilter = CUtil.getBtxButton((short) 1255, "calculate.filter", al);

		btnSort = CUtil.getBtxButton((short) 1256, "calculate.sort", al);

		btnConj = CUtil.getBtxButton((short) 1260, "calculate.conj", al);

		btnGroup = CUtil.getBtxButton((short) 1257, "calculate.group", al);

		btnNewStruct = CUtil.getBtxButton((short) 1259, "calculate.newstruct", al);

		btnSetOperator = CUtil.getBtxButton((short) 1250, "calculate.setoperator", al);

		btnJoin = CUtil.getBtxButton((short) 1258, "calculate.join", al);

		btnPivot = CUtil.getBtxButton((short) 1261, "calculate.pivot", al);

		// 行列编辑
		btnAddRow = CUtil.createButton("r_addrow", al, (short) 1213);

		btnAddCol = CUtil.createButton("r_addcol", al, (short) 1216);

		btnInsertRow = CUtil.createButton("r_insertrow", al, (short) 1212);

		btnInsertCol = CUtil.createButton("r_insertcol", al, (short) 1214);

		btnDelRow = CUtil.createButton("r_delrow", al, (short) 1218);

		btnDelCol = CUtil.createButton("r_delcol", al, (short) 1219);

		btnShiftUp = CUtil.createButton("r_shiftup", al, (short) 1270);

		btnShiftDown = CUtil.createButton("r_shiftdown", al, (short) 1271);

		btnShiftLeft = CUtil.createButton("r_shiftleft", al, (short) 1272);

		btnShiftRight = CUtil.createButton("r_shiftright", al, (short) 1273);

		// 保存导出
		btnSave = CUtil.createButton("r_save", al, (short) 55);

		btnExport = CUtil.createButton("r_export", al, (short) 1008);

		// Empty labels at GBC positions 1, 11, 17 and 23 separate the calculation, row, column and
		// save groups.
		JPanel toolPanel = new JPanel(new GridBagLayout());
		int hgap = 3;
		int vgap = 5;
		toolPanel.add(new JLabel(""), GM.getGBC(1, 1, true));
		toolPanel.add(btnPivotOrFilter, GM.getGBC(1, 2, false, false, hgap, vgap));
		toolPanel.add(btnFilter, GM.getGBC(1, 3, false, false, hgap, vgap));
		toolPanel.add(btnSort, GM.getGBC(1, 4, false, false, hgap, vgap));
		toolPanel.add(btnConj, GM.getGBC(1, 5, false, false, hgap, vgap));
		toolPanel.add(btnGroup, GM.getGBC(1, 6, false, false, hgap, vgap));
		toolPanel.add(btnNewStruct, GM.getGBC(1, 7, false, false, hgap, vgap));
		toolPanel.add(btnSetOperator, GM.getGBC(1, 8, false, false, hgap, vgap));
		toolPanel.add(btnJoin, GM.getGBC(1, 9, false, false, hgap, vgap));
		toolPanel.add(btnPivot, GM.getGBC(1, 10, false, false, hgap, vgap));

		int i = 10;
		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 1));
		toolPanel.add(btnShiftUp, GM.getGBC(1, i + 2, false, false, hgap, vgap));
		toolPanel.add(btnShiftDown, GM.getGBC(1, i + 3, false, false, hgap, vgap));
		toolPanel.add(btnAddRow, GM.getGBC(1, i + 4, false, false, hgap, vgap));
		toolPanel.add(btnInsertRow, GM.getGBC(1, i + 5, false, false, hgap, vgap));
		toolPanel.add(btnDelRow, GM.getGBC(1, i + 6, false, false, hgap, vgap));

		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 7));
		toolPanel.add(btnShiftLeft, GM.getGBC(1, i + 8, false, false, hgap, vgap));
		toolPanel.add(btnShiftRight, GM.getGBC(1, i + 9, false, false, hgap, vgap));
		toolPanel.add(btnAddCol, GM.getGBC(1, i + 10, false, false, hgap, vgap));
		toolPanel.add(btnInsertCol, GM.getGBC(1, i + 11, false, false, hgap, vgap));
		toolPanel.add(btnDelCol, GM.getGBC(1, i + 12, false, false, hgap, vgap));

		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 13));
		toolPanel.add(btnSave, GM.getGBC(1, i + 14, false, false, hgap, vgap));
		toolPanel.add(btnExport, GM.getGBC(1, i + 15, false, false, hgap, vgap));

		setLayout(new BorderLayout());
		add(toolPanel, BorderLayout.NORTH);
		add(grid, BorderLayout.CENTER);
	}

	/**
	 * 得到一个临时的步骤，本类仅为表名，数据，步骤名，参数等信息提供临时存放的地方
	 * 
	 * @return
	 */
	public static Step newStep() {
		// The placeholder's SPL expression is just its name, its type is empty, it has no editor,
		// and deepClone returns the same instance.
		Step tmpStep = new Step() {
			public String getSPLExp() {
				return getName();
			}

			public String getType() {
				return "";
			}

			public IStepEditor getEditor() {
				return null;
			}

			@Override
			public Object deepClone() {
				return this;
			}

		};
		return tmpStep;
	}

	public EtlSteps newEtlSteps() {
		return appFrame.newEtlSteps();
	}

	/**
	 * Builds a context from the application's current step list.
	 */
	public Context prepareContext() {
		return createContext(newEtlSteps());
	}

	/**
	 * Binds each step's data in the context under the legal form of its name, so expressions can
	 * refer to earlier steps.
	 */
	private Context createContext(EtlSteps es) {
		Context context = new Context();
		List<Step> allSteps = es.getSteps();
		for (Step step : allSteps) {
			context.setParamValue(Step.toLegalName(step.getName()), step.getData());
		}
		return context;
	}

	/**
	 * Opens the editor for a step type and computes the accepted result. A cancelled editor
	 * changes nothing; an Export result is run at once and reported, and any other result is
	 * computed and shown.
	 */
	private void editStep(String stepDesc) throws Exception {
		String lastName = step.getName();
		boolean isDetailStep = Step.isDetailName(lastName);
		Step tmp;
		// Comparison is by reference; stepDesc comes from getStepDescription, which returns the
		// Step constants themselves. A same-typed non-compute step is edited in place.
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			// 可替换当前步骤
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			// Reflection needs an accessible no-argument constructor on the class
			// Step.instanceName names; failures propagate to executeCmd's caller.
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			String newName;
			// Detail, compute and sort results take over the current name; other types get a fresh
			// unique name from newStepName.
			if (isDetailStep || stepDesc == Step.COMPUTE || stepDesc == Step.SORT) {
				newName = lastName;
			} else {
				newName = newStepName(stepDesc);
			}
			tmp.setName(newName);
		}
		EtlSteps es = appFrame.newEtlSteps();
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);
		if (isDetailStep) {
			ise.disableName();
		}
		// 传入当前字段和引用对象
		HashMap<String, List<Object>> dataMap = Util.getTableDataMap(grid.getSequence());
		// The editor receives the grid's column data, the active column name (null when no column
		// is active) and the current param list.
		int idCol = getActiveCol();
		String colName = null;
		if (idCol >= 0) {
			colName = grid.getColumnName(idCol);
		}
		ise.setDefaultColumn(colName, dataMap, step.getParamList());
		ise.setVisible(true);
		// 取消
		if (ise.getOption() != JOptionPane.OK_OPTION)
			return;
		// 确定
		tmp = ise.getStep();
		// 导出单独处理
		if (tmp instanceof Export) {
			// The export step is appended to the list and the whole list runs as a cell set with
			// the context; reset runs in finally even when calculation throws.
			es.add(tmp);
			PgmCellSet pcs = null;
			try {
				Context context = createContext(es);
				pcs = es.toSPLX();
				pcs.setContext(context);
				pcs.calculateResult();
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(this, btxMessage.getMessage("SheetCalculator.export", ex.getAbsolutePath()));
			} finally {
				if (pcs != null) {
					pcs.reset();
				}
			}
		} else {
			Context context = createContext(es);
			es.setParentContext(context);
			try {
				tmp.setParamList(step.getParamList());
				// For a detail step the detail command runs first; its result is added as a new
				// step named after the detail parent, and similar terms are recalculated before
				// the step itself is computed.
				if (isDetailStep) {
					// 详单点击执行详单命令
					String detailRunExp = tmp.getDetailRunExp();
					Logger.debug(detailRunExp);
					Object val = AppUtil.executeCmd(detailRunExp, null, context, false);
					Step srcStep = newStep();
					srcStep.setName(step.getDetailParent());
					srcStep.setData((Sequence) val);
					appFrame.addNewStep(srcStep);
					appFrame.calcSimilarTerms(es, tmp);
				}
				tmp.calcData(es); // 计算

				tmp.setSelections(selectedRows, selectedCols);
				appFrame.showStep(tmp);
			} catch (Exception x) {
				// On failure the result step keeps the old table name and data and becomes the
				// current step before the exception goes to the caller.
				tmp.setName(getTableName());
				tmp.setData(step.getData());
				step = tmp;
				throw x;
			}
		}
	}

	/**
	 * 执行单元格中输入的表达式
	 * 
	 * @param row
	 * @param field
	 * @param exp
	 * @throws Exception
	 */
	private void runExpression(int row, String field, String exp) throws Exception {
		// Builds a Run step over the current step with the given row, field and expression, typed
		// like the step of the same name in the application list, computes it and shows it under
		// the current table name. Row -1 comes from "==" input.
		EtlSteps es = newEtlSteps();
		Run r = new Run();
		r.setName("Run");
		r.setRow(row);
		r.setField(field);
		r.setExp(exp);
		r.setLastName(step.getName());
		Step last = es.get(r.getLastName());
		r.setResultType(last.getResultType());
		r.calcData(es);

		r.setName(getTableName());
		setStep(r);
	}


	/**
	 * More than one selected row sorts only that block in place; otherwise the whole active column
	 * is sorted, ascending for 1285 and descending for 1286.
	 */
	private void sortCommand(short cmd) throws Exception {
		int selectedRowCount = grid.getSelectedRowCount();
		if (selectedRowCount > 1) {
			// 多行排序
			sortSelectedRows(cmd);
			return;
		}
		// 整列排序
		Boolean sort = cmd == 1285;
		sortColumn(getActiveCol(), sort);
	}

	/**
	 * 整列排序
	 * 
	 * @param column
	 * @param sort
	 * @throws Exception
	 */
	private void sortColumn(int column, boolean sort) throws Exception {
		// The Sort step is renamed to the table name after calcData, so the shown table keeps its
		// name while isSortColumn and isSortAscend can read its sort fields and directions.
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		String sortColumn = grid.getColumnName(column);
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Boolean> ascends = new ArrayList<Boolean>();
		fields.add(sortColumn);
		ascends.add(sort);
		s.setSortFields(fields);
		s.setSortAscends(ascends);
		EtlSteps es = newEtlSteps();
		s.calcData(es);
		s.setName(getTableName());
		setStep(s);
	}

	/**
	 * Copies the rows from the first to the last selected one into a standalone one-step list,
	 * sorts them by the active field, deletes the selected rows and reinserts the sorted records
	 * at the first selected position.
	 */
	private void sortSelectedRows(short cmd) throws Exception {
		String lastName = step.getName();
		EtlSteps es = new EtlSteps();
		Step lastStep = newStep();
		lastStep.setName(lastName);
		lastStep.setData(gatherTable(true)); // 只获取选中行
		es.add(lastStep);

		Sort s = new Sort();
		s.setName("Sort");
		String field = getActiveFieldName();
		Boolean sort = cmd == 1285;
		ArrayList<String> sortFields = new ArrayList<String>();
		ArrayList<Boolean> sortAscends = new ArrayList<Boolean>();
		sortFields.add(field);
		sortAscends.add(sort);
		s.setSortFields(sortFields);
		s.setSortAscends(sortAscends);
		s.setLastName(lastName);
		// 设置last的类型
		Step last = es.get(s.getLastName());
		s.setResultType(last.getResultType());
		// 计算
		s.calcData(es);
		Sequence newData = s.getData();

		int[] selectedRows = grid.getSelectedRows();
		int start = selectedRows[0]; // 开始行
		grid.deleteSelectedRows(); // 先删除被排序的行
		// 插入排序后的数据
		for (int i = newData.length(); i > 0; i--) {
			// Records go in from last to first at the same index, each pushing the later ones
			// down; e.g. sorted a,b,c at start 5: c at 5, then b at 5, then a at 5 gives a,b,c
			// from row 5.
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = toRowWithIndex(record);
			grid.insertRow(start, rowData);
		}
		// The old selection indexes are reselected and the result is synced into the step and the
		// Param.
		grid.selectRows(selectedRows); // 选中新行
		syncSequence();
	}

	/**
	 * 验证名称是否重复
	 * 
	 * @param name
	 * @param names
	 * @return
	 */
	public static boolean isDuplicateName(String name, String names[]) {
		// Exact, case-sensitive match using equals.
		for (String n : names) {
			if (n.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Asks for a new name for the active column, ignores invalid input, rejects a name already
	 * among the step's fields, then applies a Rename step mapping the old name to the new one and
	 * shows it under the current table name.
	 */
	private void renameField() throws Exception {
		// 重命名列
		String msg = btxMessage.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, getActiveFieldName());
		if (!StringUtils.isValidString(newName)) {
			return;
		}
		if (isDuplicateName(newName, step.getFields())) {
			// 命名重复
			JOptionPane.showMessageDialog(this, btxMessage.getMessage("public.duplicatename"));
			return;
		}
		Step tmp = new Rename();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("RENAME");
		EtlSteps es = newEtlSteps();
		Rename r = new Rename();
		r.setName("Rename");
		String field = getActiveFieldName();
		ArrayList<String> oldNames = new ArrayList<String>();
		ArrayList<String> newNames = new ArrayList<String>();
		oldNames.add(field);
		newNames.add(newName);
		r.setOldNames(oldNames);
		r.setNewNames(newNames);
		r.setLastName(lastName);
		Step last = es.get(r.getLastName());
		r.setResultType(last.getResultType());
		tmp = r;// 新的lastStep引用
		tmp.calcData(es); // 计算

		tmp.setName(getTableName());
		setStep(tmp);
	}

	/**
	 * 步骤命名
	 * 
	 * @param desc
	 * @return
	 */
	String newStepName(String desc) {
		// Produces a lower-cased name unique among the application's step names; a result of
		// exactly "join" becomes "join1".
		ArrayList<String> existNames = appFrame.existNames();
		String newName = StringUtils.getNewName(desc.toLowerCase(), existNames);
		if (newName.equals("join")) {
			return "join1";
		} else {
			return newName;
		}
	}

	/**
	 * Groups by the active column with details kept and shows the group as a step with its own
	 * unique name, while sort and rename results keep the table name.
	 */
	private void groupByField() throws Exception {
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		Group g = new Group();
		g.setName(newStepName("Group"));
		String field = getActiveFieldName();
		ArrayList<String> groupFields = new ArrayList<String>();
		groupFields.add(field);
		g.setGroupFields(groupFields);
		g.setHasDetails(true);
		g.setLastName(lastName);
		Step last = es.get(g.getLastName());
		g.setResultType(last.getResultType());
		g.calcData(es);
		appFrame.showStep(g);
	}



	/**
	 * Pending cell text is committed first so it moves with its row. 1270 is the shift-up command
	 * and selects the up direction; a positive returned row means the move happened, so data is
	 * synced and the selection follows.
	 */
	private void shiftRow(short cmd) throws Exception {
		grid.acceptText();
		int row = getActiveRow();
		if (row < 0)
			return;
		int newRow = grid.shiftRow(row, cmd == 1270);
		if (newRow > 0) {
			syncSequence();
			grid.selectRow(newRow);
		}
	}

	/**
	 * Moves the active column one place by rebuilding the field order and applying it as a New
	 * step. Grid columns count from 1 after the row-number column while the name list counts from
	 * 0; e.g. A,B,C with B active (grid 2) shifted left: list A,C, insert index 0, giving B,A,C.
	 */
	private void shiftColumn(short cmd) throws Exception {
		// 活动列位置
		int currentCol = getActiveCol();
		int shiftCol = -1;
		// Column 0 and no active column are ignored; the first column cannot move left and the
		// last cannot move right.
		if (currentCol < 1)
			return;
		// 列数
		int columnCount = grid.getColumnCount();

		String currentName = grid.getColumnName(currentCol);

		if (cmd == 1272) {
			if (currentCol == 1)
				return;
			shiftCol = currentCol - 1;
		}
		if (cmd == 1273) {
			if (currentCol == columnCount)
				return;
			shiftCol = currentCol + 1;
		}
		// 构造字段顺序
		ArrayList<String> cols = new ArrayList<String>();
		String[] colNames = grid.listColumnNames();
		for (int c = 0; c < colNames.length; c++) {
			cols.add(colNames[c]);
		}
		cols.remove(currentName);
		// 新位置
		currentCol--; // 去掉序号列
		// Shift right with B active in A,B,C: the insert index becomes 2, giving A,C,B.
		if (cmd == 1272) {
			currentCol--;
			cols.add(currentCol, currentName);
		} else {
			currentCol++;
			cols.add(currentCol, currentName);
		}

		// The moved column's new grid position becomes the column selection of the result.
		int cols2[] = new int[] { shiftCol };
		reorderColumns(cols2, cols);
	}

	/**
	 * 对列重排序
	 * 
	 * @param cols
	 *            选择列
	 * @param names
	 *            记录排序后的列名
	 * @throws Exception
	 */
	private void reorderColumns(int[] cols, ArrayList<String> names) throws Exception {
		// A New step whose expressions are the column names in their new order rebuilds the table
		// in that order. Rows are left unselected and cols selected; since cols is non-null,
		// setStep keeps this selection instead of the grid's.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		New n = new New();
		n.setName("NEW");
		n.setExps(names);
		n.setLastName(lastName);
		Step last = es.get(n.getLastName());
		n.setResultType(last.getResultType());
		n.calcData(es);
		n.setName(getTableName());
		n.setSelections(null, cols);
		setStep(n);
	}

	/**
	 * 检查是否排序列
	 * 
	 * @param col
	 * @return
	 */
	private boolean isSortColumn(String col) {
		// True only when the shown step is a Sort listing exactly this name.
		if (step instanceof Sort) {
			Sort lastSort = (Sort) step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0)
				return true;
		}
		return false;
	}

	/**
	 * 检查是否上升排序
	 * 
	 * @param col
	 * @return
	 */
	private boolean isSortAscend(String col) {
		// Reads the direction stored at the same index as the field; false for unsorted columns
		// and for non-Sort steps.
		if (step instanceof Sort) {
			Sort lastSort = (Sort) step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			ArrayList<Boolean> sortAscends = lastSort.getSortAscends();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0) {
				return sortAscends.get(sortColIndex).booleanValue();
			}
		}
		return false;
	}

	public String getTableName() {
		return step.getName();
	}

	/**
	 * 根据输入的文件名判断类型，不支持乱输入格式
	 * 
	 * @return
	 */
	private int getExportType() {
		// 导出类型
		if (fileName.endsWith(Consts.TYPE_TXT)) {
			// 文本
			return 5;
		} else if (fileName.endsWith(Consts.TYPE_CSV)) {
			// csv
			return 6;
		} else if (fileName.endsWith(Consts.TYPE_XLS) || fileName.endsWith(Consts.TYPE_XLSX)) {
			// 新excel
			return 7;
		} else if (fileName.endsWith(Consts.TYPE_BTX)) {
			// 集算器文件
			return 2;
		} else {
			// 默认数据库，只能手动指定表名
			return 4;
		}
	}

	/**
	 * Writes the step's data through an Export step chained to the step name, with all fields
	 * exported and option "t" to overwrite. The export type comes from the file suffix; the
	 * database type (4) uses the full file name as table name and is refused when the base name
	 * contains a dot. Errors are shown and give false.
	 */
	public boolean save() {
		// 如果没有后缀名，则需要另存为
		if (fileName.indexOf('.') < 0) {
			// A name without any dot first goes through saveAs to get a file.
			return saveAs();
		}
		PgmCellSet pcs = null;
		try {
			Export e = new Export();
			e.setName("Export");
			e.setLastName(step.getName());
			int type = getExportType();
			e.setExportType(type);
			if (type != 4) {
				e.setFileName(fileName);
			} else {
				// 表格导出数据库需要手动输入表名
				File f = new File(fileName);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0)
					throw new Exception("Unsupported file type: [ " + fileName + " ]");
				e.setTable(this.fileName);
			}
			String fields[] = step.getFields();

			if (fields.length == 0) {
				throw new Exception("No fields to export!");
			}

			ArrayList<String> exFields = new ArrayList<String>();
			for (String field : fields) {
				exFields.add(field);
			}
			e.setExportFields(exFields);
			// Primary-key indexes map to names by position in the field list; e.g. keys {0} with
			// fields [id, name] export key id.
			int keys[] = step.dataStruct.getPKIndex();

			if (keys != null && keys.length > 0) {
				ArrayList<String> exKeys = new ArrayList<String>();
				for (int keyId : keys) {
					exKeys.add(fields[keyId]);
				}
				e.setExportKeys(exKeys);
			}
			e.setOption("t"); // 覆盖文件
			e.setResultType((byte) 0);

			EtlSteps es = newEtlSteps();
			Context context = createContext(es);
			es.add(e);
			pcs = es.toSPLX();
			pcs.setContext(context);
			pcs.calculateResult();

		} catch (Exception x) {
			GM.showException(x);
			return false;
		} finally {
			if (pcs != null) {
				pcs.reset();
			}
		}
		return true;
	}

	/**
	 * Suggests the part of fileName between the last separator and the last dot, or nothing when
	 * there is none; e.g. "/d/out.csv" suggests "out". The chosen file gets ".txt" added when it
	 * does not end in "txt", becomes fileName, and save runs with it.
	 */
	public boolean saveAs() {
		// With an empty delimiter set the only token is the whole name, so defaultName stays
		// fileName.
		StringTokenizer st = new StringTokenizer(fileName, "");
		String defaultName = fileName;
		if (st.hasMoreTokens()) {
			defaultName = (String) st.nextToken();
		}
		int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}

		String tmpExt = "txt";
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory, btxMessage.getMessage("label.saveas"), defaultName, GV.appFrame);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();

		if (!sfile.toLowerCase().endsWith(tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + tmpExt);
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile))
			return false;
		fileName = sfile;
		return save();
	}

	/**
	 * 设计器专用，通过短整形指定不同的操作，根据不同的操作做出不同的反应
	 * 
	 * @param menuId
	 * @return
	 */
	public static String getStepDescription(short menuId) {
		// Maps command numbers to Step type names; 1008 and 1370 both map to export, and any
		// unlisted number gives null, which executeCmd treats as no step command.
		String cmdDesc = null;
		switch (menuId) {
		case 1008:
			cmdDesc = Step.EXPORT;
			break;
		case 1370:
			cmdDesc = Step.EXPORT;
			break;
		case 1261:
			cmdDesc = Step.PIVOT;
			break;
		case 1258:
			cmdDesc = Step.JOIN;
			break;
		case 1250:
			cmdDesc = Step.SETOPERATOR;
			break;
		case 1259:
			cmdDesc = Step.NEW;
			break;
		case 1257:
			cmdDesc = Step.GROUP;
			break;
		case 1256:
			cmdDesc = Step.SORT;
			break;
		case 1255:
			cmdDesc = Step.FILTER;
			break;
		case 1254:
			// 统一命名为compute
			cmdDesc = Step.COMPUTE;
			break;
		case 1260:
			cmdDesc = Step.CONJ;
			break;
		case 1360:
			cmdDesc = Step.TEXT;
			break;
		case 1361:
			cmdDesc = Step.EXCEL;
			break;
		case 1362:
			cmdDesc = Step.BTX;
			break;
		case 1363:
			cmdDesc = Step.TABLE;
			break;
		default:
			break;
		}
		return cmdDesc;
	}

	/**
	 * Dispatches commands from buttons, menus and nested calls. The grid selection is captured
	 * first so result steps can restore it. Grid edits change the data directly, while numbers
	 * known to getStepDescription open a step editor unless checkDupNames returns cancel.
	 */
	public void executeCmd(short cmd) throws Exception {
		selectedRows = grid.getSelectedRows();
		selectedCols = grid.getSelectedColumns();
		switch (cmd) {

		case 55:
			saveAs();
			return;
		case 1210: {
			// 编辑当前步骤
			EtlSteps es = new EtlSteps(true);
			IStepEditor ise = step.getEditor();
			ise.setStep(es, step);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.OK_OPTION)
				return;
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			setStep(tmpstep);
			return;
		}
		case 1211:
			String msg = btxMessage.getMessage("sheetcalculator.inputTableName");
			String newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName))
				return;
			setTableName(newName);
			return;
		// The number of selected rows is passed to grid.addRow.
		case 1213:
			int count = grid.getSelectedRows().length;
			grid.addRow(count);
			return;
		// New columns are named from "Field", made unique among the current column names, and the
		// data is synced.
		case 1216:
			// 添加新列
			String[] existsNames = grid.listColumnNames();
			newName = StringUtils.getNewName("Field", existsNames);
			grid.addColumn(newName);
			syncSequence();
			return;
		case 1212:
			int row = getActiveRow();
			count = grid.getSelectedRows().length;
			grid.insertRow(row, count);
			return;
		case 1214:
			// 插入新列
			existsNames = grid.listColumnNames();
			newName = StringUtils.getNewName("Field", existsNames);
			int current = getActiveCol();
			grid.insertColumn(current, newName);
			syncSequence();
			return;
		case 1218:
			int rows[] = grid.getSelectedRows();
			// The old row indexes are reselected, and data is synced only when something was
			// deleted.
			if (grid.deleteSelectedRows()) {
				grid.selectRows(rows);
				syncSequence();
			}
			return;
		case 1219:
			int cols[] = grid.getSelectedColumns();
			if (grid.deleteSelectedCols()) {
				grid.selectCols(cols);
				syncSequence();
			}
			return;
		// Both copy the selected rows to the clipboard as text; 1221 then runs the delete-rows
		// command.
		case 1220:
		case 1221:
			String blockData = grid.getSelectedRowData();
			GM.clipBoard(blockData);
			if (cmd == 1221) {
				executeCmd((short) 1218);
			}
			return;
		case 1224:
			pasteRows();
			return;
		case 1270:
		case 1271:
			shiftRow(cmd);
			return;
		case 1272:
		case 1273:
			shiftColumn(cmd);
			return;
		case 1285:
		case 1286:
			sortCommand(cmd);
			return;
		case 1288:
			groupByField();
			return;
		case 1290:
			renameField();
			return;
		default:
			String stepDesc = getStepDescription(cmd);
			if (stepDesc != null) {
				int opt = appFrame.checkDupNames();
				if (opt != JOptionPane.CANCEL_OPTION) {
					editStep(stepDesc);
				}
			}
			return;
		}

	}

	/**
	 * Pastes clipboard text as rows; the text becomes a matrix whose column count must equal the
	 * grid's. Without a selected row every row is appended; otherwise row i overwrites row from+i,
	 * with null cells written as "". Overwrites go through the grid's setValueAt, so text starting
	 * with "=" runs as an expression.
	 */
	private void pasteRows() {
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, btxMessage.getMessage("SheetCalculator.copyrow"));
			return;
		}
		try {
			grid.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			if (m.getColSize() != grid.getColumnCount()) {
				JOptionPane.showMessageDialog(GV.appFrame, btxMessage.getMessage("SheetCalculator.differentds"));
				return;
			}
			int count = m.getRowSize();
			int from = grid.getSelectedRow();
			int rows = grid.getRowCount();
			for (int i = 0; i < count; i++) {
				if (from < 0) {
					grid.addRow(m.getRow(i));
				} else {
					int row = from + i;
					// e.g. with 5 rows, from 4 and 3 pasted rows: rows 4 and 5 are overwritten and
					// the third pasted row is appended.
					if (row > rows) {
						grid.addRow(m.getRow(i));
					} else {
						Object values[] = m.getRow(i);
						for (int c = 1; c <= values.length; c++) {
							Object val = values[c - 1];
							if (val == null) {
								val = "";
							}
							grid.setValueAt(val, row, c);
						}
					}
				}
			}
			grid.repaint();
			syncSequence();
		} catch (Exception ex) {
			GM.showException(ex);
		}

	}

	public String getFileName() {
		return fileName;
	}

	public String getSheetTitle() {
		return getTableName();
	}

	/**
	 * Config key for the column widths, derived from fileName.
	 */
	private String getLegalFileName() {
		return com.quatafen.ide.btx.Util.getLegalName(fileName);
	}

	/**
	 * Copies grid rows 1 to the row count, or only the first to the last selected row, into a new
	 * table named by the grid's columns; gatherSelected requires a selection.
	 */
	private Table gatherTable(boolean gatherSelected) {
		String fieldNames[] = grid.listColumnNames();
		Table table = new Table(fieldNames);
		int rows = grid.getRowCount();
		int start = 1;
		int end = rows;
		if (gatherSelected) {
			int selectedRows[] = grid.getSelectedRows();
			start = selectedRows[0];
			// The end index is the last selected row, and the loop includes it.
			end = selectedRows[selectedRows.length - 1];
		}
		for (int r = start; r <= end; r++) {
			Object rowData[] = grid.getRowData(r);
			table.newLast(rowData);
		}
		return table;
	}

	@Override
	public String toString() {
		return fileName;
	}
}
