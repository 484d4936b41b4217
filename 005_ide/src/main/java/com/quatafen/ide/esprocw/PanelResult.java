/*
 * Shows one step's data in an editable grid whose column 0 is a serial-number column, with a
 * toolbar and popup menu of ETL and cell commands. The constructor turns the parameter value into
 * a Table, wraps it in a step, loads saved column widths, builds the grid and toolbar, then calls
 * doSetStep. Commands that reshape data build a new Step (Sort, New, Alter, Rename, Run), compute
 * it against a fresh EtlSteps and pass it to setStep. Direct cell edits go through
 * tableContentChanged instead, which rebuilds a Table from the grid into a copy of the step. In
 * both paths doSetStep keeps step, data and resultParam in sync and rebuilds the grid later on the
 * event thread.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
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
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.Alter;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Export;
import com.quatafen.ide.dft.step.meta.Group;
import com.quatafen.ide.dft.step.meta.New;
import com.quatafen.ide.dft.step.meta.Rename;
import com.quatafen.ide.dft.step.meta.Run;
import com.quatafen.ide.dft.step.meta.Sort;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.AllPurposeRenderer;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.esprocw.resources.EwMessage;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * RalbetixW Result tab page
 *
 */
public class PanelResult extends JPanel {

	/**
	 * Config node for per-file column widths; entries are keyed by getLegalName() and hold
	 * "name=width;name=width" with lower-cased names.
	 */
	private static String FIELDS_WIDTH_NODE = "FIELDS_WIDTH";
	private static final long serialVersionUID = 1L;
	/**
	 * Cast once at construction, so this panel requires GV.appFrame to be a RalbetixW; any other
	 * frame type throws ClassCastException here.
	 */
	RalbetixW esprocw = (RalbetixW) GV.appFrame;// application
	MessageManager btxMessage = DftMessage.get();
	MessageManager commandMessage = EwMessage.get();
	/**
	 * Background of the header label for the currently selected column, applied by the renderers
	 * from setHeaderRenderers.
	 */
	public static Color SELECTED_BACK_COLOR = new Color(153, 153, 102);

	public static String OPEN_TABLE = "_OPEN_TABLE_";// open in a table

	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";// Special open
															// operations
	int headerHeight = 25;// Table header height

	/**
	 * Starts as the step name, is replaced by the chosen path in saveAs, and drives both the width
	 * config key and the export type.
	 */
	String fileName;// File name
	JButton btnCompute, btnFilter, btnSort, btnConj, btnGroup, btnNewStruct,
			btnSetOperator, btnJoin, btnPivot, btnAddRow, btnAddCol,
			btnInsertCol, btnInsertRow, btnDelRow, btnDelCol, btnShiftUp,
			btnShiftDown, btnShiftLeft, btnShiftRight, btnSave, btnExport;
	/**
	 * Its value is kept equal to the current data and its edit value to the current step by
	 * doSetStep and saveSelections.
	 */
	transient Param resultParam;// Parameter to store data
	transient Step step;// The step corresponding to this table
	/**
	 * Alias of step.getData() refreshed in doSetStep; refreshTable and calcColumnWidth read rows
	 * from it as BaseRecord.
	 */
	transient Sequence data = null;// Table data
	/**
	 * Pixel widths keyed by lower-cased column name; may hold names no longer in the grid, and
	 * those are persisted too.
	 */
	transient HashMap<String, Integer> fieldWidths = new HashMap<String, Integer>();
	// Columns moved
	transient boolean columnsMoved = false;
	// The current column is moved to the target column
	transient int moveFrom = -1;
	transient int moveTo = -1;
	/**
	 * Selection captured at the start of every executeCmd, before the command changes it; getStep
	 * and executeStep copy it onto the resulting step.
	 */
	transient int[] savedRows = null;
	transient int[] savedCols = null;

	/**
	 * Index of the serial-number column; several methods use literal 0 or start loops at 1 for the
	 * same column instead of reading this field.
	 */
	int idColumn = 0;
	/**
	 * Header text of column 0; column lists built from the grid drop this name before they become
	 * step field lists.
	 */
	String idColumnName = GM.isChineseLanguage() ? "序号" : "ID";// Serial number
																	// field

	/**
	 * Save the row selection and column selection
	 */
	private void saveSelections() {
		// Called on every mouse release in the grid, so the step and the parameter's edit value
		// always carry the latest selection.
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		step.setSelections(rows, cols);
		resultParam.setEditValue(step);
	}

	/**
	 * Grid that intercepts edits: expression input runs a Run step instead of being stored, plain
	 * values are stored and then folded back into a new step.
	 */
	JTableEx table = new JTableEx() {

		private static final long serialVersionUID = 1L;

		/**
		 * must override to enable undo
		 */
		protected boolean isItemDataChanged(int row, int column, Object newValue) {
			// Strings compare directly, and invalid strings count as equal to each other, so
			// clearing an already empty cell is no change. Other old values are compared with the
			// parsed form of a typed string, so typing text that parses to an equal object is also
			// no change. A null old value changes only for a non-null, non-empty new value.
			Object oldValue = getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue))
					return !oldValue.equals(newValue);
				else
					return StringUtils.isValidString(newValue);
			}
			if (oldValue != null) {
				Object parseVal = newValue instanceof String ? Variant
						.parseDirect((String) newValue) : newValue;
				return !oldValue.equals(parseVal);
			} else {
				return newValue != null && !newValue.equals("");
			}
		}

		public void setValueAt(Object value, int row, int col) {
			// Unchanged input is dropped before any expression is run or undo is recorded.
			if (!isItemDataChanged(row, col, value))
				return;

			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = table.getColumnName(col);
					// "==" runs the expression on all rows, "=" on the current row
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						runExpression(-1, field, exp);
						return;
					} else if (str.startsWith("=")) {
						String exp = str.substring(1);
						runExpression(row + 1, field, exp);
						return;
					}
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
			}
			// Store the plain value, then rebuild the whole step from the grid contents.
			super.setValueAt(value, row, col);
			tableContentChanged(-1);
		}

		public void mouseReleased(MouseEvent e) {
			// Saves selections before the button check, so left clicks also update the step.
			saveSelections();
			if (e.getButton() != MouseEvent.BUTTON3)
				return;

			showPopupMenu(e);

		}

		public void doubleClicked(int xpos, int ypos, final int row,
				final int col, MouseEvent e) {
			// Only columns whose first-row value is a Sequence or BaseRecord react to double
			// clicks.
			if (isNestedColumn(col)) {
				Object val = table.getValueAt(row, col);
				if (val instanceof Sequence) {
					String tableName = step.getName();
					String colName = table.getColumnName(col);
					Step tmp = newStep();
					// Drill-down step is named like "orders.items(3)" for grid row 2, and each
					// non-detail field of that row becomes a parameter of it.
					tmp.setName(tableName + "." + colName + "("
							+ (row + 1) + ")");
					tmp.setData((Sequence) val);
					for (String field : step.getFields()) {
						if (!step.isDetailColumn(field)) {
							int column = table.getColumnIndex(field);
							Object value = table.getValueAt(row, column);
							Param v = new Param();
							v.setName(field);
							v.setValue(value);
							tmp.addParam(v);
						}
					}
					esprocw.showStep(tmp);

				} else {
					// Non-sequence nested values, such as a single record, are shown by the
					// application's object viewer.
					esprocw.viewObject(val);
				}
			}

		}

	};

	/**
	 * Show the popup menu
	 * 
	 * @param e
	 *            Mouserelated event
	 */
	private void showPopupMenu(MouseEvent e) {
		// Detail steps get no popup at all.
		if (step.isDetailStep()) {
			return;
		}
		int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = table.columnAtPoint(new Point(e.getX(), e.getY()));

		// columnAtPoint gives -1 outside any column, so this also skips clicks beside the grid, as
		// well as the serial-number column.
		if (col <= idColumn)
			return;
		int[] rows = table.getSelectedRows();
		// A right-click inside an existing multi-row selection keeps it; outside it, only the
		// clicked row is selected.
		if (!containsRow(rows, row)) {
			table.selectRow(row);
		}
		if (col > idColumn) {
			table.selectCol(col);
		}

		// Each menu item's name holds its command id as a decimal string, which is parsed back to
		// a short and dispatched to executeCmd.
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
		JPopupMenu pop = new JPopupMenu();
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		JMenu mRow = new JMenu(commandMessage.getMessage("public.row"));
		pop.add(mRow);
		JMenuItem mi = mc.cloneMenuItem(MenuCalculator.iINSERT_ROW, menuAction);// Insert row
		// Accelerators are cleared on the row, column and clipboard clones only; the ETL items
		// below keep whatever cloneMenuItem gives them.
		mi.setAccelerator(null);
		mRow.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_ROW, menuAction);// Append row
		mi.setAccelerator(null);
		mRow.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iDELETE_ROW, menuAction);// Delete row
		mi.setAccelerator(null);
		mRow.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_UP, menuAction);// Shift up
		mi.setAccelerator(null);
		mRow.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_DOWN, menuAction);// Shift down
		mi.setAccelerator(null);
		mRow.add(mi);
		JMenu mCol = new JMenu(commandMessage.getMessage("public.col"));
		pop.add(mCol);
		mi = mc.cloneMenuItem(MenuCalculator.iINSERT_COL, menuAction);// Insert column
		mi.setAccelerator(null);
		mCol.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_COL, menuAction);// Add column
		mi.setAccelerator(null);
		mCol.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iDELETE_COL, menuAction);// Delete column
		mi.setAccelerator(null);
		mCol.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_LEFT, menuAction);// Shift left
		mi.setAccelerator(null);
		mCol.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_RIGHT, menuAction);// Shift right
		mi.setAccelerator(null);
		mCol.add(mi);
		pop.addSeparator();
		mi = mc.cloneMenuItem(MenuCalculator.iCOPY, menuAction);// Copy
		mi.setAccelerator(null);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iCUT, menuAction);// Cut
		mi.setAccelerator(null);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iPASTE, menuAction);// Paste
		mi.setAccelerator(null);
		pop.add(mi);
		pop.addSeparator();
		mi = mc.cloneMenuItem(MenuCalculator.iCOMPUTE, menuAction);// Compute
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iFILTER, menuAction);// Filter
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSORT, menuAction);// Sort
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iCONJ, menuAction);// Conj
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iGROUP, menuAction);// Group
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iNEWSTRUCT, menuAction);// New structure
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSETOPERATOR, menuAction);// Set operator
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iJOIN, menuAction);// Join
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iPIVOT, menuAction);// Pivot
		pop.add(mi);
		pop.addSeparator();
		// Sort items take the selected column name and the selected cell value as message
		// arguments, so they are built after the selection above is set.
		if (!isNestedColumn(col)) {
			String suffix = getSortSuffix();
			mi = createMenuItem(MenuCalculator.iPOP_SORT_ASCEND, "pop.sortAscend"
					+ suffix);
			pop.add(mi);
			mi = createMenuItem(MenuCalculator.iPOP_SORT_DESCEND, "pop.sortDescend"
					+ suffix);
			pop.add(mi);
		}
		mi = createMenuItem(MenuCalculator.iPOP_RENAME, "pop.rename");
		pop.add(mi);
		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Get the suffix attached to the sort menu item
	 * 
	 * @return Suffixes to be added to The ascending or descending menu items
	 */
	private String getSortSuffix() {
		// Returns "2" only when more than one row is selected and the rows are contiguous, which
		// picks an alternate message key. Rows {3,4,5} give 5-3 == 2 and so "2"; rows {3,5} give 2
		// != 1 and so "".
		int c = table.getSelectedRowCount();
		if (c <= 1) {
			return "";
		}
		// Check whether the rows are contiguous
		int[] rows = table.getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if ((end - start) == (rows.length - 1)) {
			return "2";
		}
		return "";
	}

	/**
	 * Get the name of the selected column
	 * 
	 * @return The name of the selected column
	 */
	private String getSelectedColumnName() {
		int col = table.getSelectedColumn();
		return table.getColumnName(col);
	}

	/**
	 * Get the value of the selected cells
	 * 
	 * @return The value of the selected cells
	 */
	private String getSelectedValue() {
		int col = table.getSelectedColumn();
		int row = table.getSelectedRow();
		// Uses the first selected row and the first selected column.
		return Variant.toString(table.getValueAt(row, col));
	}

	/**
	 * Create a pop-up menu item
	 * 
	 * @param cmd
	 *            Instruction under the menu
	 * @param text
	 *            Menu Item Description
	 * @return
	 */
	private JMenuItem createMenuItem(short cmd, String text) {
		String field = getSelectedColumnName();
		String value = getSelectedValue();
		// The message gets the column name and cell value as arguments; the item name carries the
		// command id so the listener can parse it like the cloned items.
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

	private boolean containsRow(int[] rows, int row) {
		// Null or empty selections contain no row.
		if (rows == null) {
			return false;
		}
		if (rows.length < 1) {
			return false;
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == row) {
				return true;
			}
		}
		return false;
	}

	private void disableDetailButtons() {
		// Leaves only Compute, Filter and Sort enabled; the buttons are created in initLayout, so
		// this must run after it.
		JButton[] btns = { btnConj, btnGroup, btnNewStruct, btnSetOperator,
				btnJoin, btnPivot, btnAddRow, btnAddCol, btnInsertCol,
				btnInsertRow, btnDelRow, btnDelCol, btnShiftUp, btnShiftDown,
				btnShiftLeft, btnShiftRight, btnSave, btnExport };
		for (JButton btn : btns) {
			btn.setEnabled(false);
		}
	}

	public PanelResult(Param param) {
		resultParam = param;
		step = newStep();
		step.setName(param.getName());

		Object val = param.getValue();
		// Normalises any value to a Table. A Table is used as is; a Sequence with a data structure
		// is copied record by record into a Table with the same field names, and each member is
		// cast to BaseRecord. A Sequence without one becomes a one-column "Value" table with one
		// row per member. Any other value becomes a single "Value" row.
		Sequence seq = null;
		// Table is tested before Sequence because a Table is itself a Sequence and would otherwise
		// be copied.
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
			Table t = new Table(new String[] { "Value" });
			t.newLast(new Object[] { val });
			seq = t;
		}

		step.setData(seq);

		fileName = step.getName();
		// Widths are loaded before doSetStep so that saved widths win over computed defaults,
		// because setFieldWidth never overwrites.
		loadFieldsWidth();
		initTable();
		initLayout();

		// Only the parameter list and the detail status of the previously stored step carry over;
		// its data is replaced by the value normalised above.
		Step tmp = (Step) param.getEditValue();
		if (tmp != null) {
			step.setParamList(tmp.getParamList());
			if (tmp.isDetailStep()) {
				disableDetailButtons();
			}
		}
		doSetStep(step);
	}

	public boolean loadFieldsWidth() {
		// Temporarily switches the config node and restores it afterwards. Returns true only when
		// a stored entry existed and was fully parsed. Any error is swallowed, leaving whatever
		// widths were read before it.
		String str = getLegalName();
		boolean b = false;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(FIELDS_WIDTH_NODE);
				String buf = cf.getAttrValue(str);
				if (StringUtils.isValidString(buf)) {
					SegmentSet ss = new SegmentSet(buf);
					Iterator<String> it = ss.keySet().iterator();
					while (it.hasNext()) {
						String colName = it.next();
						String colW = ss.get(colName);
						fieldWidths.put(colName.toLowerCase(),
								Integer.parseInt(colW));
					}
					b = true;
				}
				cf.setConfigNode(oldNode);
			}
		} catch (Throwable ex) {
		}
		return b;
	}

	private void saveColumnWidths() {
		int columns = table.getColumnCount();
		// Starts at 1 so the serial-number column width is never stored; names come from the
		// current view order.
		for (int c = 1; c < columns; c++) {
			String fieldName = table.getColumnName(c);
			TableColumn tc = table.getColumn(c);
			int w = tc.getWidth();
			fieldWidths.put(fieldName.toLowerCase(), w);
		}
	}

	/**
	 * Save field column widths
	 */
	public void storeFieldsWidth() {
		// Every entry in fieldWidths is written, not only current columns, joined as "a=80;b=120"
		// in HashMap iteration order, and the config file is saved at once.
		if (!StringUtils.isValidString(getLegalName()))
			return;

		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				saveColumnWidths();
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(FIELDS_WIDTH_NODE);
				StringBuffer sb = new StringBuffer();
				Iterator<String> colNames = fieldWidths.keySet().iterator();
				while (colNames.hasNext()) {
					String colName = colNames.next();
					int w = fieldWidths.get(colName);
					if (sb.length() > 0)
						sb.append(";");
					sb.append(colName + "=" + w);
				}
				cf.setAttrValue(getLegalName(), sb);
				cf.setConfigNode(oldNode);
				cf.save();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Set the current processing step and the previous step name, and the data
	 * of the previous step
	 * 
	 * @param step
	 */
	public void setStep(Step step) {
		// Selections the step already carries are kept; only a step with none takes the grid's
		// current selection.
		if (step.getSelectedRows() == null && step.getSelectedCols() == null)
			step.setSelections(table.getSelectedRows(),
					table.getSelectedColumns());

		doSetStep(step);
	}

	/**
	 * Set table name
	 * 
	 * @param tableName
	 */
	public void setTableName(String tableName) throws Exception {
		step.setName(tableName);
	}

	public void doSetStep(Step step) {
		// Sets the current step, then points the parameter's value and edit value at it. Each
		// field gets a computed default width only if it has none yet. The grid rebuild is posted
		// with invokeLater, so it happens after the current event finishes. The Thread object
		// serves only as the Runnable and is never started.
		this.step = step;
		data = step.getData();
		resultParam.setValue(data);
		resultParam.setEditValue(step);

		DataStruct ds = data.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			int fieldWidth = calcColumnWidth(i);
			setFieldWidth(fieldName, fieldWidth);
		}
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				refreshTable();
			}
		});
	}

	public int getFieldWidth(String fieldName) {
		// Unknown names, including the serial-number column unless stored, get 80 pixels.
		Integer w = fieldWidths.get(fieldName.toLowerCase());
		if (w == null)
			return 80;
		else
			return w.intValue();
	}

	public void setFieldWidth(String fieldName, int w) {
		// Existing widths, from the config or from earlier steps, are never overwritten here.
		fieldName = fieldName.toLowerCase();
		Object existing = fieldWidths.get(fieldName);
		if (existing == null) {
			fieldWidths.put(fieldName, w);
		}
	}

	private int calcColumnWidth(int colIndex) {
		// Width is the longest text among that field's values times 8 pixels, clamped to 80..200.
		// A 5-character max gives 40, raised to 80; 18 gives 144; 30 gives 240, lowered to 200. An
		// empty table gives 80. colIndex is the 0-based field index.
		int max = 0;
		int rows = data.length();
		for (int r = 1; r <= rows; r++) {
			BaseRecord record = (BaseRecord) data.get(r);
			Object val = record.getFieldValue(colIndex);
			if (val != null) {
				String str = Variant.toString(val);
				if (str.length() > max) {
					max = str.length();
				}
			}
		}
		int width = max * 8;
		if (width < 80)
			width = 80;
		else if (width > 200)
			width = 200;
		return width;
	}

	void setHeaderRenderers(String[] colNames) {
		TableColumnModel tcm = table.getColumnModel();
		int c = colNames.length;
		// Model column i matches colNames[i] here because this runs right after setDataVector,
		// before any user reordering.
		for (int i = 0; i < c; i++) {
			String sName = colNames[i];
			TableColumn tc = tcm.getColumn(i);
			tc.setHeaderValue(sName);
			tc.setHeaderRenderer(new TableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					String colName = value.toString();
					// The renderer checks the current step each time it paints, so the arrow
					// appears only while the current step is a Sort on that column.
					if (isSortColumn(colName)) {
						if (isSortAscend(colName))
							colName = colName + " ↑";
						else
							colName = colName + " ↓";
					}
					JLabel label = new JLabel(colName);
					label.setHorizontalAlignment(JLabel.CENTER);
					if (column == PanelResult.this.table.getSelectedColumn()) {
						label.setOpaque(true);
						label.setForeground(Color.WHITE);
						label.setBackground(SELECTED_BACK_COLOR);
					} else {
						label.setForeground(Color.BLACK);
					}
					return label;
				}
			});
		}

	}

	/**
	 * Convert a record to a row of values, including the sequence number
	 * 
	 * @param record
	 * @return
	 */
	private Object[] toRowValues(BaseRecord record) {
		// The serial slot is set to 0 as a placeholder; callers run resetIndex afterwards to
		// number the rows. A record (a, b) becomes [0, a, b].
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = Integer.valueOf(0);
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	boolean isNestedColumn(int col) {
		// Only the first row's value decides, and an empty grid has no nested columns.
		int rows = table.getRowCount();
		if (rows < 1)
			return false;
		Object obj = table.getValueAt(0, col);
		return (obj instanceof Sequence) || (obj instanceof BaseRecord);
	}

	void initNestedColumns() {
		// header start from the 2nd column
		int c = table.getColumnCount();
		int r = table.getRowCount();
		if (r < 1)
			return;
		for (int i = 1; i < c; i++) {
			Object obj = table.getValueAt(0, i);
			if ((obj instanceof Sequence) || (obj instanceof BaseRecord)) {
				TableColumn tc = table.getColumn(i);
				table.setColumnEditable(i, false);
				tc.setCellRenderer(new AllPurposeRenderer());
			}
		}
	}

	/**
	 * Refresh the contents of the table
	 */
	private void refreshTable() {
		// Clears the model, then rebuilds column names (serial column plus fields) and row values
		// from data. It sets the index column, header renderers and widths, then restores the
		// step's selection.
		table.removeAllRows();
		table.data.setColumnCount(0);
		table.data.getDataVector().clear();
		DataStruct ds = data.dataStruct();
		String[] colNames = new String[ds.getFieldCount() + 1];
		colNames[0] = idColumnName;
		for (int i = 0; i < ds.getFieldCount(); i++) {
			colNames[i + 1] = ds.getFieldName(i);
		}
		// Content
		int rows = data.length();
		int cols = colNames.length;
		Object values[][] = new Object[rows][cols];
		for (int r = 1; r <= rows; r++) {
			BaseRecord record = (BaseRecord) data.get(r);
			values[r - 1] = toRowValues(record);

		}
		table.data.setDataVector(values, colNames);
		table.setIndexCol(idColumn);
		table.resetIndex();
		setHeaderRenderers(colNames);
		for (int c = 0; c < colNames.length; c++) {
			String fieldName = colNames[c].toLowerCase();
			int width = getFieldWidth(fieldName);
			table.setColumnWidth(c, width);
		}
		// Select rows
		int[] srows = step.getSelectedRows();
		int rowCount = table.getRowCount();
		boolean isOutRange = false;
		// Restoring is skipped for grids with one row or fewer. If any saved row is past the end,
		// only the last row is selected: saved rows {5,6} on a 6-row grid select row 5.
		if (rowCount > 1 && srows != null && srows.length > 0) {
			// Check if any of the selected rows is greater than the row count
			for (int i = 0; i < srows.length; i++) {
				if (srows[i] > rowCount - 1) {
					isOutRange = true;
				}
			}
			if (!isOutRange) {
				table.selectRows(srows);
			} else {
				table.selectRow(rowCount - 1);
			}
		}
		// Select colummn
		int[] scols = step.getSelectedCols();
		int colCount = table.getColumnCount();
		isOutRange = false;
		// Columns follow the same rule as rows, and count the serial-number column.
		if (colCount > 1 && scols != null && scols.length > 0) {
			// Check if any of the selected columns is greater than the column
			// count
			for (int i = 0; i < scols.length; i++) {
				if (scols[i] > colCount - 1) {
					isOutRange = true;
				}
			}
			if (!isOutRange) {
				table.selectCols(scols);
			} else {
				table.selectCol(colCount - 1);
			}
		}
		initNestedColumns();
	}

	public Step getStep() {
		// Before the first executeCmd both saved arrays are null, so this clears the step's
		// selections.
		step.setSelections(savedRows, savedCols);
		return step;
	}

	public Step getMidStep() {
		// A bare step sharing name, data and parameter list, without selections or type-specific
		// settings.
		Step mid = newStep();
		mid.setName(step.getName());
		mid.setData(step.getData());
		mid.setParamList(step.getParamList());
		return mid;
	}

	private void initTable() {
		// Single-interval selection means selected rows are always one contiguous block, which
		// sortSelectedRows and toTable(true) rely on.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(30);
		table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// Sort
		JTableHeader header = table.getTableHeader();
		header.setReorderingAllowed(true);
		header.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = table.columnAtPoint(new Point(e.getX(), e.getY()));
					if (col == 0)
						return;
					try {
						// isSortAscend is false for any column that is not the current sort
						// column, so the first double click sorts ascending and the next one
						// descending.
						boolean lastSort = isSortAscend(table.getColumnName(col));
						sortByColumn(col, !lastSort);
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3)
					showPopupMenu(e);

				// Column moves are applied only on release, after the whole drag, using the first
				// source and last target recorded by columnMoved.
				if (!columnsMoved)
					return;

				try {
					// Dropping a column onto the serial-number position is undone by rebuilding
					// the grid in step order.
					if (moveTo == idColumn) {// Not move the index
						refreshTable();
					} else if (moveFrom != moveTo) {
						applyColumnOrder();
					}
					// The move state is cleared after the move is applied, or after it fails.
					// Otherwise the next drag would reuse the old moveFrom.
					columnsMoved = false;
					moveFrom = -1;
					moveTo = -1;
				} catch (Exception x) {
					columnsMoved = false;
					moveFrom = -1;
					moveTo = -1;
					GM.showException(x);
				}
			}

			public void mousePressed(MouseEvent e) {
				int col = table.columnAtPoint(new Point(e.getX(), e.getY()));
				if (col > 0) {
					table.setColumnSelectionInterval(col, col);
				}
				// The header is disabled while the serial-number column is pressed and re-enabled
				// on a press anywhere else.
				header.setEnabled(col != idColumn);
			}
		});

		// Listen to column move events
		table.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {
					public void columnAdded(TableColumnModelEvent e) {
					}

					public void columnMarginChanged(ChangeEvent e) {
					}

					public void columnMoved(TableColumnModelEvent e) {
						// Fires repeatedly during one drag, also when from equals to; moves that
						// start at column 0 are ignored.
						int f = e.getFromIndex();
						if (f == 0)
							return;
						columnsMoved = true;
						// only change moveFrom in the first move
						if (moveFrom < 0) {// save and pass the move-from
											// column
							moveFrom = f;
						}
						int t = e.getToIndex();
						moveTo = t;
					}

					public void columnRemoved(TableColumnModelEvent e) {
					}

					public void columnSelectionChanged(ListSelectionEvent e) {
					}

				});
		table.setToolTipText(btxMessage.getMessage("SheetCalculator.tableDataTip"));
		table.setClickCountToStart(1);
	}

	private void initLayout() {
		JScrollPane scroll = new JScrollPane(table);
		// Fixes the header height at headerHeight whatever the header's own preferred height is.
		JViewport headarea = new JViewport() {
			private static final long serialVersionUID = 1L;

			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = headerHeight;
				return d;
			}
		};
		scroll.setColumnHeader(headarea);

		// Toolbar buttons carry their command id as the action command, parsed to a short and
		// dispatched to executeCmd like menu items.
		ActionListener btnAction = new ActionListener() {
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
		// Create buttons
		btnCompute = EwUtil.getBtxButton(MenuCalculator.iCOMPUTE, "calculate.compute", btnAction);
		btnFilter = EwUtil.getBtxButton(MenuCalculator.iFILTER, "calculate.filter", btnAction);
		btnSort = EwUtil.getBtxButton(MenuCalculator.iSORT, "calculate.sort", btnAction);
		btnConj = EwUtil.getBtxButton(MenuCalculator.iCONJ, "calculate.conj", btnAction);
		btnGroup = EwUtil.getBtxButton(MenuCalculator.iGROUP, "calculate.group", btnAction);
		btnNewStruct = EwUtil.getBtxButton(MenuCalculator.iNEWSTRUCT, "calculate.newstruct", btnAction);
		btnSetOperator = EwUtil.getBtxButton(MenuCalculator.iSETOPERATOR, "calculate.setoperator", btnAction);
		btnJoin = EwUtil.getBtxButton(MenuCalculator.iJOIN, "calculate.join", btnAction);
		btnPivot = EwUtil.getBtxButton(MenuCalculator.iPIVOT, "calculate.pivot", btnAction);
		btnAddRow = EwUtil.createButton("r_addrow", btnAction, MenuCalculator.iAPPEND_ROW);
		btnAddCol = EwUtil.createButton("r_addcol", btnAction, MenuCalculator.iAPPEND_COL);
		btnInsertRow = EwUtil.createButton("r_insertrow", btnAction,	MenuCalculator.iINSERT_ROW);
		btnInsertCol = EwUtil.createButton("r_insertcol", btnAction, MenuCalculator.iINSERT_COL);
		btnDelRow = EwUtil.createButton("r_delrow", btnAction, MenuCalculator.iDELETE_ROW);
		btnDelCol = EwUtil.createButton("r_delcol", btnAction, MenuCalculator.iDELETE_COL);
		btnShiftUp = EwUtil.createButton("r_shiftup", btnAction, MenuCalculator.iSHIFT_ROW_UP);
		btnShiftDown = EwUtil.createButton("r_shiftdown", btnAction, MenuCalculator.iSHIFT_ROW_DOWN);
		btnShiftLeft = EwUtil.createButton("r_shiftleft", btnAction, MenuCalculator.iSHIFT_COL_LEFT);
		btnShiftRight = EwUtil.createButton("r_shiftright", btnAction, MenuCalculator.iSHIFT_COL_RIGHT);
		// Command 55 is handled in executeCmd as saveAs; command 1008 maps to Step.EXPORT in
		// getStepDescription.
		btnSave = EwUtil.createButton("r_save", btnAction, (short) 55);
		btnExport = EwUtil.createButton("r_export", btnAction, (short) 1008);
		// Button panel
		JPanel toolPanel = new JPanel(new GridBagLayout());
		int hgap = 3;
		int vgap = 5;
		// ETL operation
		toolPanel.add(new JLabel(""), GM.getGBC(1, 1, true));
		toolPanel.add(btnCompute, GM.getGBC(1, 2, false, false, hgap, vgap));
		toolPanel.add(btnFilter, GM.getGBC(1, 3, false, false, hgap, vgap));
		toolPanel.add(btnSort, GM.getGBC(1, 4, false, false, hgap, vgap));
		toolPanel.add(btnConj, GM.getGBC(1, 5, false, false, hgap, vgap));
		toolPanel.add(btnGroup, GM.getGBC(1, 6, false, false, hgap, vgap));
		toolPanel.add(btnNewStruct, GM.getGBC(1, 7, false, false, hgap, vgap));
		toolPanel.add(btnSetOperator,GM.getGBC(1, 8, false, false, hgap, vgap));
		toolPanel.add(btnJoin, GM.getGBC(1, 9, false, false, hgap, vgap));
		toolPanel.add(btnPivot, GM.getGBC(1, 10, false, false, hgap, vgap));

		// Cell operation
		int i = 10;
		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 1));
		toolPanel.add(btnAddRow, GM.getGBC(1, i + 2, false, false, hgap, vgap));
		toolPanel.add(btnAddCol, GM.getGBC(1, i + 3, false, false, hgap, vgap));
		toolPanel.add(btnInsertRow, GM.getGBC(1, i + 4, false, false, hgap,	vgap));
		toolPanel.add(btnInsertCol, GM.getGBC(1, i + 5, false, false, hgap,	vgap));
		toolPanel.add(btnDelRow, GM.getGBC(1, i + 6, false, false, hgap, vgap));
		toolPanel.add(btnDelCol, GM.getGBC(1, i + 7, false, false, hgap, vgap));

		// Cell shift
		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 8));
		toolPanel.add(btnShiftUp, GM.getGBC(1, i + 9, false, false, hgap, vgap));
		toolPanel.add(btnShiftDown, GM.getGBC(1, i + 10, false, false, hgap, vgap));
		toolPanel.add(btnShiftLeft, GM.getGBC(1, i + 11, false, false, hgap, vgap));
		toolPanel.add(btnShiftRight, GM.getGBC(1, i + 12, false, false, hgap, vgap));

		// Save and export
		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 13));
		toolPanel.add(btnSave, GM.getGBC(1, i + 14, false, false, hgap, vgap));
		toolPanel.add(btnExport, GM.getGBC(1, i + 15, false, false, hgap, vgap));

		setLayout(new BorderLayout());
		add(toolPanel, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
	}

	/**
	 * Get a fresh step
	 * 
	 * @return
	 */
	public static Step newStep() {
		// deepClone returns the same instance, so tableContentChanged edits such a step in place
		// instead of copying it.
		Step tmpStep = new Step() {
			public String getSPLExp() {
				return getName();
			}

			public String getType() {
				return "";
			}

			@Override
			public IStepEditor getEditor() {
				return null;
			}

			public Object deepClone() {
				return this;
			}
		};
		return tmpStep;
	}

	/**
	 * Get a new ETL step set
	 * 
	 * @return
	 */
	public EtlSteps newEtlSteps() {
		// Steps come from the application frame, so every computed step sees all current steps of
		// the application.
		return esprocw.newEtlSteps();
	}

	/**
	 * Prepare a context
	 * 
	 * @return
	 */
	public Context prepareContext() {
		return createContext(newEtlSteps());
	}

	private Context createContext(EtlSteps es) {
		// Each step's data is bound under the legal form of its name, so step expressions can
		// refer to other tables by name.
		Context context = new Context();
		List<Step> allSteps = es.getSteps();
		for (Step step : allSteps) {
			context.setParamValue(Step.toLegalName(step.getName()),
					step.getData());
		}
		return context;
	}

	private void executeStep(String stepDesc) throws Exception {
		// The same non-Compute step type re-edits and recomputes the current step. Otherwise a new
		// instance of the step class is created by reflection. A new unique name is used unless
		// the current step is a detail step or the step is Compute or Sort, which keep the current
		// name. Cancelling the dialog changes nothing. On failure the edited step becomes current
		// with the old name and data, and the exception is rethrown.
		String lastName = step.getName();
		boolean isDetailStep = Step.isDetailName(lastName);
		Step tmp;
		// The identity checks against Step.COMPUTE and Step.SORT work because stepDesc comes from
		// getStepDescription, which returns those constants themselves.
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			// Calculate again
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			String newName;
			if (!isDetailStep && stepDesc != Step.COMPUTE
					&& stepDesc != Step.SORT) {
				newName = getNewStepName(stepDesc);
			} else {
				// Calculate detail data, do not change the step name
				newName = lastName;
			}
			tmp.setName(newName);
		}
		EtlSteps es = esprocw.newEtlSteps();
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);
		if (isDetailStep) {
			ise.disableName();
		}
		// The editor receives the grid contents and the selected column so it can offer defaults
		// based on them.
		HashMap<String, List<Object>> dataMap = IdeUtil
				.getTableDataMap(table);
		int selectedCol = table.getSelectedColumn();
		String colName = null;
		if (selectedCol >= 0) {
			colName = table.getColumnName(selectedCol);
		}
		ise.setDefaultColumn(colName, dataMap, step.getParamList());

		ise.setVisible(true);// Display calculation settings dialog box
		if (ise.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		tmp = ise.getStep();

		// Export steps are run once through a generated cell set and never become the current
		// step; the cell set is reset even when calculation fails.
		if (tmp instanceof Export) {
			// If the target is an output file, an export target is generated to
			// perform.
			es.add(tmp);
			PgmCellSet pcs = null;
			try {
				Context context = createContext(es);
				pcs = es.toSPLX();
				pcs.setContext(context);
				// Calculate
				pcs.calculateResult();
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(
						this,
						btxMessage.getMessage(
								"SheetCalculator.export",
								ex.getAbsolutePath()));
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

				if (isDetailStep) {
					// replace parent table expression with child table
					// expression in running expression
					String detailRunExp = tmp.getDetailRunExp();
					Logger.debug(detailRunExp);
					Object val = AppUtil.executeCmd(detailRunExp, null,
							context, false);
					Step srcStep = newStep();// Primary table steps
					srcStep.setName(step.getDetailParent());
					srcStep.setData((Sequence) val);
					esprocw.addNewStep(srcStep);
					esprocw.calcSimilarTerms(es, tmp);
				}
				tmp.calcData(es);
				tmp.setSelections(savedRows, savedCols);
				esprocw.showStep(tmp);
			} catch (Exception x) {
				// On failure the step is renamed and given the current data, so the panel keeps
				// showing this table under its name.
				tmp.setName(getTableName());
				tmp.setData(step.getData());
				step = tmp;
				throw x;
			}
		}
	}

	/**
	 * Run the expression
	 * 
	 * @param row
	 * @param field
	 * @param exp
	 */
	private void runExpression(int row, String field, String exp)
			throws Exception {
		// The Run step takes its result type from the step of the current name in the application
		// steps. It is renamed to the table name after calculation, so the edit replaces the
		// table's content rather than adding a new step.
		EtlSteps es = newEtlSteps();
		// Establish a running step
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
	 * Sort a column
	 * 
	 * @param cmd
	 *            Sort ascending or descending
	 */
	private void sortColumn(short cmd) throws Exception {
		// With several rows selected only that block is reordered; otherwise the whole table is
		// sorted by the selected column.
		int selectedRowCount = table.getSelectedRowCount();
		if (selectedRowCount > 1) {
			sortSelectedRows(cmd);
			return;
		}
		Boolean sort = cmd == MenuCalculator.iPOP_SORT_ASCEND;
		sortByColumn(table.getSelectedColumn(), sort.booleanValue());
	}

	/**
	 * Sort the table by some column
	 * 
	 * @param column
	 *            The column number to sort
	 * @param sort
	 *            Ascending
	 * @throws Exception
	 */
	private void sortByColumn(int column, boolean sort) throws Exception {
		// Renaming after calcData keeps the table name while the current step becomes a Sort,
		// which gives the header its sort arrow.
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		String sortColumn = table.getColumnName(column);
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
	 * Sort ascending or descending for the selected lines
	 * 
	 * @param cmd
	 *            use ascending or descending order
	 */
	private void sortSelectedRows(short cmd) throws Exception {
		// Sorts only the selected block. It uses a private step set holding just those rows as the
		// previous step, deletes them from the grid, and inserts the sorted records at the block
		// start in reverse order. For rows 2..4 sorted as r1, r2, r3, inserting r3, r2, r1 at
		// index 2 leaves r1, r2, r3 in rows 2..4. The grid is then folded back into the step.
		String lastName = step.getName();
		EtlSteps es = new EtlSteps();
		// Last table step
		Step lastStep = newStep();
		lastStep.setName(lastName);
		lastStep.setData(toTable(true));
		es.add(lastStep);

		Sort s = new Sort();
		s.setName("Sort");
		String field = getSelectedColumnName();
		Boolean sort = cmd == MenuCalculator.iPOP_SORT_ASCEND;
		ArrayList<String> sortFields = new ArrayList<String>();
		ArrayList<Boolean> sortAscends = new ArrayList<Boolean>();
		sortFields.add(field);
		sortAscends.add(sort);
		s.setSortFields(sortFields);
		s.setSortAscends(sortAscends);
		s.setLastName(lastName);
		Step last = es.get(s.getLastName());
		s.setResultType(last.getResultType());
		s.calcData(es);
		Sequence newData = s.getData();
		int[] selectedRows = table.getSelectedRows();
		int start = selectedRows[0];
		int end = selectedRows[selectedRows.length - 1];
		table.deleteSelectedRows();
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = toRowValues(record);
			table.insertRow(start, rowData);
		}
		table.resetIndex();
		table.setRowSelectionInterval(start, end);
		tableContentChanged(-1);
	}

	public static boolean isDuplicateName(String name, String[] names) {
		// Case-sensitive exact match.
		for (String field : names) {
			if (field.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rename a column
	 */
	private void renameColumn() throws Exception {
		// The prompt starts with the current column name; input rejected by isValidString, or a
		// name already used by a field, leaves the table unchanged.
		String msg = btxMessage.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg,
				getSelectedColumnName());
		if (!StringUtils.isValidString(newName)) {
			return;
		}
		if (isDuplicateName(newName, step.getFields())) {
			JOptionPane.showMessageDialog(this,
					btxMessage.getMessage("public.duplicatename"));
			return;
		}
		Step tmp = new Rename();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("RENAME");
		EtlSteps es = newEtlSteps();
		Rename r = new Rename();
		r.setName("Rename");
		String field = getSelectedColumnName();
		ArrayList<String> oldNames = new ArrayList<String>();
		ArrayList<String> newNames = new ArrayList<String>();
		oldNames.add(field);
		newNames.add(newName);
		r.setOldNames(oldNames);
		r.setNewNames(newNames);
		r.setLastName(lastName);
		Step last = es.get(r.getLastName());
		r.setResultType(last.getResultType());
		tmp = r;
		tmp.calcData(es);
		tmp.setName(getTableName());
		setStep(tmp);
	}

	String getNewStepName(String desc) {
		// The lower-cased description is made unique against existing names, and a plain "join"
		// becomes "join1".
		ArrayList<String> existNames = esprocw.existNames();
		String newName = StringUtils.getNewName(desc.toLowerCase(), existNames);
		if (newName.equals("join")) {
			return "join1";
		} else {
			return newName;
		}
	}

	/**
	 * Grouping and aggregation
	 */
	private void groupByColumn() throws Exception {
		// Unlike sort or rename, grouping produces a separate step with its own new name that is
		// shown on its own, and it keeps the grouped details.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		Group g = new Group();
		g.setName(getNewStepName("Group"));
		String field = getSelectedColumnName();
		ArrayList<String> groupFields = new ArrayList<String>();
		groupFields.add(field);
		g.setGroupFields(groupFields);
		g.setHasDetails(true);
		g.setLastName(lastName);
		Step last = es.get(g.getLastName());
		g.setResultType(last.getResultType());
		g.calcData(es);
		esprocw.showStep(g);
	}

	/**
	 * Add a column
	 * 
	 * @param isAppend
	 *            To add columns at the end or in front
	 */
	private void addColumn(boolean isAppend) throws Exception {
		// Builds the full column list for an Alter step from the view order. Append lists every
		// column plus a new "Field"-based name. Insert copies the columns before the selected one,
		// adds the new name and stops: columns ID,a,b,c with b selected give [ID,a,Field], and
		// then [a,Field] after the serial name is removed. With no selection and insert, the list
		// is only the new name.
		Step tmp = new Alter();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("ALTER");
		EtlSteps es = newEtlSteps();
		Alter a = new Alter();
		a.setName("Alter");
		ArrayList<String> columns = new ArrayList<String>();
		int currentCol = table.getSelectedColumn();
		String[] existsNames = step.getFields();
		if (currentCol >= 0 || isAppend) {
			Enumeration<TableColumn> tcs = table.getColumnModel().getColumns();
			int c = 0;
			while (tcs.hasMoreElements()) {
				if (c >= currentCol && !isAppend) {
					columns.add(StringUtils.getNewName("Field",
							existsNames));
					break;
				}
				TableColumn tc = tcs.nextElement();
				columns.add((String) tc.getIdentifier());
				c++;
			}
			if (isAppend) {
				columns.add(StringUtils.getNewName("Field", existsNames));
			}
		} else {
			columns.add(StringUtils.getNewName("Field", existsNames));
		}
		columns.remove(idColumnName);
		a.setColumns(columns);
		a.setLastName(lastName);
		Step last = es.get(a.getLastName());
		a.setResultType(last.getResultType());
		tmp = a;
		tmp.calcData(es);
		tmp.setName(getTableName());
		setStep(tmp);
	}

	/**
	 * Move the selected row up or down
	 * 
	 * @param cmd
	 *            move up or down
	 */
	private void shiftRow(short cmd) throws Exception {
		int result = 0;
		// Commits any open cell editor first, so the shift moves the edited value too.
		table.acceptText();
		if (cmd == MenuCalculator.iSHIFT_ROW_UP) {
			result = table.shiftUp();
		} else {
			result = table.shiftDown();
		}
		// A negative result means nothing moved and the step is left unchanged.
		if (result >= 0) {
			tableContentChanged(result);
		}
	}

	/**
	 * Move columns to the left or right
	 * 
	 * @param cmd
	 *            left or right to move
	 */
	private void moveColumn(short cmd) throws Exception {
		// No selection or the serial-number column does nothing, and columns at either edge do not
		// move past it.
		int currentCol = table.getSelectedColumn();
		if (currentCol < 1) {
			return;
		}
		int columnCount = table.getColumnCount();
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT && currentCol == 1) {
			return;
		}
		if (cmd == MenuCalculator.iSHIFT_COL_RIGHT && currentCol == columnCount - 1) {
			return;
		}
		String currentName = table.getColumnName(currentCol);
		ArrayList<String> columns = new ArrayList<String>();
		Enumeration<TableColumn> tcs = table.getColumnModel().getColumns();
		while (tcs.hasMoreElements()) {
			TableColumn tc = tcs.nextElement();
			columns.add((String) tc.getIdentifier());
		}
		// Columns ID,a,b,c with b shifted left: removing b gives ID,a,c; inserting at 1 gives
		// ID,b,a,c, and the new selection is column 1.
		columns.remove(currentName);
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT) {
			currentCol = currentCol - 1;
			columns.add(currentCol, currentName);
		} else {
			currentCol = currentCol + 1;
			columns.add(currentCol, currentName);
		}
		int[] rows = this.table.getSelectedRows();
		int[] cols = new int[] { currentCol };
		applyColumns(rows, cols, columns);
	}

	/**
	 * Apply the new column order
	 */
	private void applyColumnOrder() throws Exception {
		// Reads the view order left by the drag; applyColumns turns it into a New step.
		ArrayList<String> columns = new ArrayList<String>();
		Enumeration<TableColumn> tcs = table.getColumnModel().getColumns();
		while (tcs.hasMoreElements()) {
			TableColumn tc = tcs.nextElement();
			columns.add((String) tc.getIdentifier());
		}
		int[] rows = this.table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		applyColumns(rows, cols, columns);
	}

	/**
	 * Apply to the current order of the columns
	 * 
	 * @param rows
	 * @param cols
	 * @param columns
	 */
	private void applyColumns(int[] rows, int[] cols,
			ArrayList<String> columns) throws Exception {
		// The reordered names become the New step's expressions; explicit selections are set so
		// setStep does not take them from the pre-move grid.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		New n = new New();
		n.setName("NEW");
		columns.remove(idColumnName);
		n.setExps(columns);
		n.setLastName(lastName);
		Step last = es.get(n.getLastName());
		n.setResultType(last.getResultType());
		n.calcData(es);
		n.setName(getTableName());
		n.setSelections(rows, cols);
		setStep(n);
	}

	private boolean isSortColumn(String col) {
		// Only a current Sort step has sort columns; the lookup is case-sensitive.
		if (step instanceof Sort) {
			Sort lastSort = (Sort) step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0) {
				return true;
			}
		}
		return false;
	}

	private boolean isSortAscend(String col) {
		// Non-sort columns report false, which makes header double clicks start with ascending
		// order.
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
	 * Get the export type based on the file extension
	 * 
	 * @return
	 */
	private int getExportType() {
		// Returns the export code passed unchanged to Export.setExportType; any name without one
		// of these suffixes takes the final branch.
		if (fileName.endsWith(Consts.TYPE_TXT)) {
			return 5;
		}
		if (fileName.endsWith(Consts.TYPE_CSV)) {
			return 6;
		}
		if (fileName.endsWith(Consts.TYPE_XLS)
				|| fileName.endsWith(Consts.TYPE_XLSX)) {
			return 7;
		}
		if (fileName.endsWith(Consts.TYPE_BTX)) {
			return 2;
		}
		// Database table
		return 4;
	}

	/**
	 * Save the file. If no extension, go to save as the processing
	 */
	public boolean save() {
		// Names without a dot go through saveAs, which returns here with a path.
		if (fileName.indexOf('.') < 0) {
			return saveAs();
		}

		PgmCellSet pcs = null;
		try {
			Export e = new Export();
			e.setName("Export");
			e.setLastName(step.getName());
			int type = getExportType();
			e.setExportType(type);
			// In the fallback case a file part with a dot is rejected, so only a dot in the
			// directory part reaches the table branch; the field value is used as the table name.
			if (type != 4) {
				e.setFileName(fileName);
			} else {
				File f = new File(fileName);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ "
							+ fileName + " ]");
				} else {
					e.setTable(this.fileName);
				}
			}
			// Select all fields
			String[] fields = step.getFields();
			if (fields.length == 0) {
				throw new Exception("No fields to export!");
			}
			ArrayList<String> exFields = new ArrayList<String>();
			for (String field : fields) {
				exFields.add(field);
			}
			e.setExportFields(exFields);
			// Select the primary key fields
			int[] keys = step.dataStruct.getPKIndex();
			if (keys != null && keys.length > 0) {
				ArrayList<String> exKeys = new ArrayList<String>();
				for (int keyId : keys) {
					exKeys.add(fields[keyId]);
				}
				e.setExportKeys(exKeys);
			}
			e.setOption("t");
			e.setResultType(Step.TYPE_EMPTY);
			EtlSteps es = newEtlSteps();
			Context context = createContext(es);
			es.add(e);
			pcs = es.toSPLX();
			pcs.setContext(context);
			// The export runs in a generated cell set whose context binds every step's data;
			// errors are shown and reported as false.
			pcs.calculateResult();
		} catch (Exception x) {
			GM.showException(x);
			return false;
		} finally {
			if (pcs != null)
				pcs.reset();
		}
		return true;
	}

	/**
	 * Save as
	 * 
	 * @return true Successful preservation
	 */
	public boolean saveAs() {
		// With an empty delimiter set the tokenizer returns the whole name as one token, so
		// defaultName starts as fileName.
		StringTokenizer st = new StringTokenizer(fileName, "");
		String defaultName = fileName;
		if (st.hasMoreTokens())
			defaultName = st.nextToken();
		int slash = defaultName.lastIndexOf(System
				.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		// "/data/sales.csv" gives "sales"; a name with no separator or no extension after it gives
		// "".
		if (slash > -1 && dot > slash)
			defaultName = defaultName.substring(slash + 1, dot);
		else
			defaultName = "";
		String tmpExt = "txt";
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory,
				btxMessage.getMessage("label.saveas"), defaultName, GV.appFrame);
		if (saveFile == null)
			return false;

		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();

		// Names not ending in "txt" get ".txt" appended.
		if (!sfile.toLowerCase().endsWith(tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		// fileName now contains a dot, so save exports instead of calling saveAs again.
		fileName = sfile;
		return save();
	}

	public static String getStepDescription(short menuId) {
		// Maps menu and toolbar ids to step descriptor constants; any id not listed gives null,
		// which executeCmd treats as no step.
		String cmdDesc = null;
		switch (menuId) {
		case MenuCalculator.iCOMPUTE:
			cmdDesc = Step.COMPUTE;
			break;
		case MenuCalculator.iFILTER:
			cmdDesc = Step.FILTER;
			break;
		case MenuCalculator.iSORT:
			cmdDesc = Step.SORT;
			break;
		case MenuCalculator.iGROUP:
			cmdDesc = Step.GROUP;
			break;
		case MenuCalculator.iJOIN:
			cmdDesc = Step.JOIN;
			break;
		case MenuCalculator.iNEWSTRUCT:
			cmdDesc = Step.NEW;
			break;
		case MenuCalculator.iCONJ:
			cmdDesc = Step.CONJ;
			break;
		case MenuCalculator.iPIVOT:
			cmdDesc = Step.PIVOT;
			break;
		case MenuCalculator.iSETOPERATOR:
			cmdDesc = Step.SETOPERATOR;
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
		case 1008:
		case 1370:
			cmdDesc = Step.EXPORT;
			break;
		}
		return cmdDesc;
	}

	/**
	 * execute command
	 * 
	 * @param cmd
	 *            command
	 * @throws Exception
	 */
	public void executeCmd(short cmd) throws Exception {
		// Captured before any command runs, because commands change or clear the grid selection.
		savedRows = table.getSelectedRows();
		savedCols = table.getSelectedColumns();

		int[] rows;
		switch (cmd) {
		// The toolbar Save button always goes through saveAs and so always shows the file dialog.
		case 55:// Save
			saveAs();
			return;
		case MenuCalculator.iSOURCEDATA: {// Edit the current step
			// Reopens the current step's own editor and replaces the table with the recomputed
			// result.
			EtlSteps es = newEtlSteps();
			IStepEditor ise = step.getEditor();
			ise.setStep(es, step);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			setStep(tmpstep);
			return;
		}
		case MenuCalculator.iTABLENAME: {// Rename the table
			String msg = btxMessage
					.getMessage("sheetcalculator.inputTableName");
			String newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName)) {
				return;
			}
			setTableName(newName);
			return;
		}
		case MenuCalculator.iINSERT_ROW:// Insert rows
			rows = table.getSelectedRows();
			// An empty row is inserted at each selected index, and the rebuilt step selects the
			// first of them.
			if (rows != null && rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					table.insertRow(rows[i], null);
				}
				tableContentChanged(rows[0]);
			}
			return;
		case MenuCalculator.iAPPEND_ROW: {// Append rows
			rows = table.getSelectedRows();
			int r = -1;
			// One empty row is appended for each selected row, or one when nothing is selected;
			// the last appended index is selected afterwards.
			if (rows != null && rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					r = table.addRow(false);
				}
			} else {
				r = table.addRow(false);
			}
			tableContentChanged(r);
			return;
		}
		case MenuCalculator.iINSERT_COL:// Insert column
		case MenuCalculator.iAPPEND_COL:// Add column
			addColumn(cmd == MenuCalculator.iAPPEND_COL);
			return;
		case MenuCalculator.iSHIFT_ROW_UP:// Shift up
		case MenuCalculator.iSHIFT_ROW_DOWN:// Shift down
			shiftRow(cmd);
			return;
		case MenuCalculator.iSHIFT_COL_LEFT:// Shift left
		case MenuCalculator.iSHIFT_COL_RIGHT:// Shift right
			moveColumn(cmd);
			return;
		case MenuCalculator.iPOP_SORT_ASCEND:// Sort ascending
		case MenuCalculator.iPOP_SORT_DESCEND:// Sort descending
			sortColumn(cmd);
			return;
		case MenuCalculator.iPOP_GROUP:
			groupByColumn();
			return;
		case MenuCalculator.iPOP_RENAME:// Rename column
			renameColumn();
			return;
		case MenuCalculator.iCOPY:// Copy
		case MenuCalculator.iCUT: {// Cut
			String blockData = table.getBlockData();
			GM.clipBoard(blockData);
			if (cmd == MenuCalculator.iCUT) {
				int row = table.getSelectedRow();
				// Cut also deletes the rows and selects the row above; cutting row 0 passes -1, so
				// the selection is taken from the grid instead.
				if (table.deleteSelectedRows()) {
					tableContentChanged(row - 1);
				}
			}
			return;
		}
		case MenuCalculator.iPASTE:// Paste
			pasteRows();
			return;

		case MenuCalculator.iDELETE_COL: {// Delete column
			int col = table.getSelectedColumn();
			// Column 0 and no selection are refused with a message.
			if (col <= 0) {
				JOptionPane.showMessageDialog(GV.appFrame, btxMessage
						.getMessage("SheetCalculator.selectcol"));
				return;
			}
			TableColumn aColumn = table.getColumn(col);
			table.deleteColumn(aColumn);
			table.selectRows(savedRows);
			// If the deleted column was the last one, the new last column is selected; otherwise
			// the saved index, which now shows the next column.
			if (col >= table.getColumnCount()) {
				table.selectCol(table.getColumnCount() - 1);
			} else {
				table.selectCols(savedCols);
			}

			tableContentChanged(-1);
			return;
		}
		case MenuCalculator.iDELETE_ROW:// Delete rows
			// deleteSelectedRows reports false when nothing was deleted, and the user is asked to
			// select a row.
			if (table.deleteSelectedRows()) {
				tableContentChanged(-1);
			} else {
				JOptionPane.showMessageDialog(GV.appFrame, btxMessage
						.getMessage("SheetCalculator.selectrow"));
			}
			return;
		default: {
			// Execute steps
			String stepDesc = getStepDescription(cmd);
			if (stepDesc != null) {
				int opt = esprocw.checkDupNames();
				if (opt != JOptionPane.CANCEL_OPTION) {
					executeStep(stepDesc);
				}
			}
			return;
		}
		}
	}

	/**
	 * Row paste operation
	 */
	private void pasteRows() {
		// Pasted text must have as many columns as the grid, serial-number column included. From
		// the selected row on, existing rows are overwritten and the rest appended: 3 rows pasted
		// at row 4 of a 6-row grid overwrite rows 4 and 5 and append one. Without a selection
		// every row is appended. Values go straight into the model, so expression input is not
		// run.
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, btxMessage
					.getMessage("SheetCalculator.copyrow"));
			return;
		}
		try {
			table.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			// Check the consistency of the pasted data structure
			if (m.getColSize() != table.getColumnCount()) {
				JOptionPane.showMessageDialog(GV.appFrame, btxMessage
						.getMessage("SheetCalculator.differentds"));
				return;
			}
			int count = m.getRowSize();
			int from = table.getSelectedRow();
			int rows = table.getRowCount();
			for (int i = 0; i < count; i++) {
				if (from < 0) {
					table.addRow(m.getRow(i));
				} else {
					int row = from + i;
					if (row >= rows) {
						table.addRow(m.getRow(i));
					} else {
						Object[] values = m.getRow(i);
						for (int c = 0; c < values.length; c++) {
							table.data.setValueAt(values[c], row, c);
						}
					}
				}
			}
			// Only overwritten rows carry old serial numbers, so renumbering is needed only on
			// that path.
			if (from >= 0) {
				table.resetIndex();
			}
			tableContentChanged(-1);
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Get the titles of the sheet
	 * 
	 * @return
	 */
	public String getSheetTitle() {
		return getTableName();
	}

	private String getLegalName() {
		// The legal form of the file name keys this panel's column widths in the config.
		return IdeUtil.getLegalName(fileName);
	}

	public JTableEx getTableData() {
		return table;
	}

	/**
	 * Convert table data to Table
	 * 
	 * @return
	 */
	private Table toTable(boolean gatherSelected) {
		// Skips column 0 and parses strings with Variant.parseDirect, so typed text becomes typed
		// values. With gatherSelected it takes the rows from the first to the last selected one
		// inclusive, which needs a non-empty selection.
		int cols = table.getColumnCount();
		String[] fieldNames = new String[cols - 1];
		for (int c = 1; c < cols; c++) {// The first column is the serial
										// number, not included
			fieldNames[c - 1] = table.getColumnName(c);
		}
		Table result = new Table(fieldNames);
		int rows = table.getRowCount();
		int start = 0;
		int end = rows;
		if (gatherSelected) {
			int[] selectedRows = table.getSelectedRows();
			start = selectedRows[0];
			end = selectedRows[selectedRows.length - 1] + 1;
		}
		for (int r = start; r < end; r++) {
			Object rowData[] = new Object[cols - 1];
			for (int c = 1; c < cols; c++) {// The first column is the serial
											// number, not included
				Object obj = table.data.getValueAt(r, c);
				if (obj instanceof String) {
					// Parse the string into an object
					String str = (String) obj;
					obj = Variant.parseDirect(str);
				}
				rowData[c - 1] = obj;
			}
			result.newLast(rowData);
		}
		return result;
	}

	/**
	 * Table data content changed
	 * 
	 * @param selectedrow
	 *            The currently selected line
	 */
	public void tableContentChanged(int selectedrow) {
		// Snapshots the whole grid into a new Table on a clone of the step. A non-negative row
		// becomes the only selected row, keeping the current columns. With -1, setStep takes the
		// grid selection if the clone carries none.
		Table newTable = toTable(false);
		Step gstep = (Step) step.deepClone();
		gstep.setData(newTable);
		if (selectedrow >= 0) {
			int[] rows = new int[] { selectedrow };
			int[] cols = table.getSelectedColumns();
			gstep.setSelections(rows, cols);
		}
		// Convert JTable data to Table and set to step
		setStep(gstep);
	}

	/**
	 * Returns the file name, which changes after saveAs.
	 */
	public String toString() {
		return fileName;
	}

}
