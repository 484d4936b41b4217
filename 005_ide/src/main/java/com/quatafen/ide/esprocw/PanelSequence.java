/*
 * Shows one step's data as an editable grid with a toolbar and context menus, and turns each edit
 * or command into a new step that replaces or joins the current one. The constructor wraps the
 * parameter's value in a Step, loads saved column widths and builds the components, then calls
 * doSetStep, which defers refreshGrid to the event thread. Grid edits go straight into the grid
 * and are copied back by syncSequence into the sequence, the current step and the parameter.
 * Table-level commands (sort, rename, shift column, cell expressions) build a step over
 * newEtlSteps(), compute it and install it with setStep. Step editors, grouping and drill-down
 * instead hand the new step to the main frame's showStep.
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
import java.awt.Dimension;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 表格数据计算器
 *
 */
public class PanelSequence extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Config node under which column widths are stored, one attribute per file key, as a string of
	 * "name=width" pairs joined by semicolons.
	 */
	private static String FIELDS_WIDTH_NODE = "FIELDS_WIDTH";

	RalbetixW ralbetixFrame = (RalbetixW) GV.appFrame;
	MessageManager btxMessage = BtxMessage.get();
	MessageManager commandMessage = CommandMessage.get();
	public static String OPEN_TABLE = "_OPEN_TABLE_";
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";

	int rowHeight = 25; // 表格行高

	String fileName;

	JLabel fetchLabel = new JLabel(
			commandMessage.getMessage("PanelSequence.fetchrows"));
	JTextField fetchCountField = new JTextField("1024");
	JLabel spaceLabel1 = new JLabel("");// 占位符
	JLabel spaceLabel2 = new JLabel("");// 占位符
	JLabel spaceLabel3 = new JLabel("");// 占位符
	JLabel rowCountLabel = new JLabel(
			commandMessage.getMessage("PanelSequence.rowcount"));
	JTextField rowCountField = new JTextField();

	JButton reloadButton;
	JButton computeButton;
	JButton filterButton;
	JButton sortButton;
	JButton conjButton;
	JButton groupButton;
	JButton newStructButton;
	JButton setOperatorButton;
	JButton joinButton;
	JButton pivotButton;
	JButton addRowButton;
	JButton addColButton;
	JButton insertColButton;
	JButton insertRowButton;
	JButton delRowButton;
	JButton delColButton;
	JButton shiftUpButton;
	JButton shiftDownButton;
	JButton shiftLeftButton;
	JButton shiftRightButton;
	JButton saveButton;
	JButton exportButton;

	transient Param param;
	transient Step currentStep; // 当前表

	transient Sequence sequence = null; // 当前数据
	/**
	 * Widths keyed by lower-cased field name, so a field keeps its width whatever case its name
	 * has; filled from the config file, from the grid, and from calcColumnWidth for fields with no
	 * saved width.
	 */
	transient HashMap<String, Integer> fieldWidths = new HashMap<String, Integer>();

	/**
	 * Grid selection captured at the start of each executeCmd; getStep and executeStepEditor pass
	 * it on so the result step reopens with the same selection.
	 */
	transient int[] selectedRowIndexes = null;
	transient int[] selectedColIndexes = null;

	transient int lastSelectState = 0;
	/**
	 * Row and column last clicked or selected; getCurrentRow and getCurrentCol fall back to these
	 * when the grid has no selection, as after a right-click.
	 */
	transient int anchorRow = -1;
	transient int anchorCol = -1;

	SequenceControl grid = new SequenceControl() {
		private static final long serialVersionUID = 1L;

		// Decides whether an edit really changes the cell, so setValueAt can ignore it. Two
		// strings differ when the old one is valid and not equal, or when it is empty and the new
		// one is valid. Otherwise a string is parsed before comparing, so typing "5" over the
		// number 5 is no change. An empty old cell changes only when the new value is neither null
		// nor "".
		protected boolean evItemDataChanged(int row, int column,
				Object newValue) {
			Object oldValue = this.getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue)) {
					return !oldValue.equals(newValue);
				} else {
					return StringUtils.isValidString(newValue);
				}
			}

			if (oldValue != null) {
				Object parseVal = newValue instanceof String ? Variant.parseDirect((String) newValue) : newValue;
				return !oldValue.equals(parseVal);
			} else {
				if (newValue == null || newValue.equals("")) {
					return false;
				} else {
					return true;
				}
			}
		}

		// Text starting with "=" is a formula and never reaches the grid; the formula runs as a
		// Run step that replaces the whole table. Any other text is parsed into a typed value,
		// then stored and copied back into the step.
		public void setValueAt(Object value, int row, int col) {
			if (!evItemDataChanged(row, col, value))
				return;

			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = grid.getColumnName(col);
					// The "==" test must come before the "=" test, because "==x" also starts with
					// "=". With "==" the expression goes to calcCellExpression with row -1 instead
					// of the edited row.
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						calcCellExpression(-1, field, exp);
						return;
					} else if (str.startsWith("=")) {
						String exp = str.substring(1);
						calcCellExpression(row, field, exp);
						return;
					} else {
						value = Variant.parseDirect((String) value);
					}
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
			}

			super.setValueAt(value, row, col);
			syncSequence();
		}

		public void evMouseReleased(MouseEvent e, int clickPlace) {
			// Every mouse release stores the selection in the step and in the parameter's edit
			// value, so it survives a later refresh. Only the right button goes on to open a menu.
			saveSelections();
			if (e.getButton() != MouseEvent.BUTTON3)
				return;

			showPopupMenu(e, clickPlace);
		}

		public void evDoubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Row 0 is the header row. A double-click there toggles the sort of that column:
			// isSortAscend returns false for an unsorted column, so the first double-click sorts
			// ascending. That installs a Sort step, so a second double-click on the same column
			// sorts descending.
			if (row == 0) {
				sortByColumn(col);
				updateColumnHeaders();
				return;
			}

			// Drill-down into a nested value. A Sequence opens as a new step named like
			// "orders.items(3)", with the row's values from every non-detail field attached as
			// parameters. Other objects go to the frame's viewer.
			if (isSequenceColumn(col)) {
				Object val = grid.getValueAt(row, col);
				if (val instanceof Sequence) {
					String tableName = currentStep.getName();
					String colName = grid.getColumnName(col);
					Step tmp = newStep();
					tmp.setName(tableName + "." + colName + "(" + row + ")");
					tmp.setData((Sequence) val);
					for (String field : currentStep.getFields()) {
						if (!currentStep.isDetailColumn(field)) {
							int column = grid.getColumnIndex(field);
							Object value = grid.getValueAt(row, column);
							Param v = new Param();
							v.setName(field);
							v.setValue(value);
							tmp.addParam(v);
						}
					}
					ralbetixFrame.showStep(tmp);
				} else {
					ralbetixFrame.viewObject(val);
				}
			}
		}

		public void evRegionSelect(byte selectState,
				Vector<Object> selectedAreas, Vector<Integer> selectedRows,
				Vector<Integer> selectedColumns, boolean selectedAll) {

			// Only the first selected area sets the anchor; the tool state then follows the kind
			// of selection.
			if (selectedAreas != null && selectedAreas.size() > 0) {
				Area area = (Area) selectedAreas.get(0);
				anchorRow = area.getBeginRow();
				anchorCol = area.getBeginCol();
			}

			updateToolState(selectState);
		}

		// Widths are written to the config file on every resize, not only on close.
		public void evColumnResized(Vector<Integer> resizedCols, float newWidth) {
			storeFieldsWidth();
		}
	};

	/**
	 * With true, disables only the row and column editing buttons, which updateToolState
	 * re-enables to suit the selection. With false, disables the larger set of table operations,
	 * save and export, used for detail steps; nothing in this class enables that set again.
	 */
	private void disableButtons(boolean isState) {
		JButton[] btnSelects = { addColButton, addRowButton, insertColButton,
				insertRowButton, delRowButton, delColButton, shiftUpButton,
				shiftDownButton, shiftLeftButton, shiftRightButton };
		JButton[] btnDetails = { conjButton, groupButton, newStructButton,
				setOperatorButton, joinButton, pivotButton, addRowButton,
				addColButton, insertColButton, insertRowButton, delRowButton,
				delColButton, shiftUpButton, shiftDownButton, shiftLeftButton,
				shiftRightButton, saveButton, exportButton };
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

	public boolean isCursor() {
		return currentStep.isCursor();
	}

	/**
	 * Row and column tools start disabled and stay so for cursors and detail steps. State 3 shows
	 * and enables the row tools and hides the column tools; state 4 does the reverse. Any other
	 * state leaves them all disabled and their visibility unchanged.
	 */
	private void updateToolState(int state) {
		disableButtons(true);
		if (isCursor() || currentStep.isDetailStep()) {
			return;
		}
		switch (state) {
		case 3:
			spaceLabel2.setVisible(true);
			addRowButton.setVisible(true);
			insertRowButton.setVisible(true);
			delRowButton.setVisible(true);
			shiftUpButton.setVisible(true);
			shiftDownButton.setVisible(true);

			spaceLabel3.setVisible(false);
			addColButton.setVisible(false);
			insertColButton.setVisible(false);
			delColButton.setVisible(false);
			shiftLeftButton.setVisible(false);
			shiftRightButton.setVisible(false);

			addRowButton.setEnabled(true);
			insertRowButton.setEnabled(true);
			delRowButton.setEnabled(true);
			shiftUpButton.setEnabled(true);
			shiftDownButton.setEnabled(true);
			break;
		case 4:
			spaceLabel2.setVisible(false);
			addRowButton.setVisible(false);
			insertRowButton.setVisible(false);
			delRowButton.setVisible(false);
			shiftUpButton.setVisible(false);
			shiftDownButton.setVisible(false);

			spaceLabel3.setVisible(true);
			addColButton.setVisible(true);
			insertColButton.setVisible(true);
			delColButton.setVisible(true);
			shiftLeftButton.setVisible(true);
			shiftRightButton.setVisible(true);

			addColButton.setEnabled(true);
			insertColButton.setEnabled(true);
			delColButton.setEnabled(true);
			shiftLeftButton.setEnabled(true);
			shiftRightButton.setEnabled(true);
			break;
		}
	}

	private void sortByColumn(int col) {
		// Column 0 is not a data column, so it is never sorted.
		if (col <= 0) {
			return;
		}
		try {
			boolean lastSort = isSortAscend(grid.getColumnName(col));
			sortColumn(col, !lastSort);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	private void saveSelections() {
		int[] rows = grid.getSelectedRows();
		int[] cols = grid.getSelectedColumns();
		currentStep.setSelections(rows, cols);
		param.setEditValue(currentStep);
	}

	private void showPopupMenu(MouseEvent e, int clickPlace) {
		// Detail steps get no context menu at all.
		if (currentStep.isDetailStep()) {
			return;
		}

		// The clicked cell becomes the anchor, so a menu command acts on it even when the grid has
		// no selection.
		int row = grid.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = grid.columnAtPoint(new Point(e.getX(), e.getY()));
		anchorRow = row;
		anchorCol = col;

		// Menu items carry their command id as the component name; the listener parses it back to
		// a short and runs it through executeCmd.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String menuId = "";
				try {
					// 得到事件源，其实是菜单项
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
		// 从集中式配置中得到MenuCalculator的对象
		MenuCalculator mc = (MenuCalculator) GV.appMenu;

		JMenuItem mi;
		// Place 3 gets the row commands (the same ids as the insert, add, delete and shift row
		// buttons) plus three further items. Place 4 gets the column commands plus sort and rename
		// items that name the column and cell. Any other place gets the table operations.
		if (clickPlace == 3) {
			// Accelerators are cleared on the cloned row and column items so the popup shows no
			// shortcut keys; the table-operation items below keep theirs.
			mi = mc.cloneMenuItem((short) 1212, al);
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
			mi = mc.cloneMenuItem((short) 1214, al);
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

			// Sort items are offered only when the first row's value in this column is not a
			// nested Sequence or record.
			if (!isSequenceColumn(col)) {
				String suffix = sortSuffix();
				mi = createMenuItem((short) 1285, "pop.sortAscend" + suffix);
				pop.add(mi);
				mi = createMenuItem((short) 1286, "pop.sortDescend" + suffix);
				pop.add(mi);
			}

			mi = createMenuItem((short) 1290, "pop.rename");
			pop.add(mi);
		} else {
			mi = mc.cloneMenuItem((short) 1254, al);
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
		// 返回鼠标的坐标加于e.getComponent()弹出窗口
		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Picks the message key suffix for the sort items: "2" when more than one row is selected and
	 * the first and last selected rows enclose exactly the selected count, else "". For rows
	 * {3,4,5}, 5-3 = 2 = 3-1, giving "2"; for {3,5}, 5-3 = 2 but 2-1 = 1, giving "".
	 */
	private String sortSuffix() {
		int c = grid.getSelectedRowCount();
		if (c <= 1) {
			return "";
		}
		int[] rows = grid.getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if (end - start == rows.length - 1) {
			return "2";
		} else {
			return "";
		}
	}

	private int getCurrentRow() {
		int row = grid.getSelectedRow();
		if (row < 0) {
			row = anchorRow;
		}
		return row;
	}

	private int getCurrentCol() {
		int col = grid.getSelectedColumn();
		if (col < 0) {
			col = anchorCol;
		}
		return col;
	}

	private String getCurrentColName() {
		int col = getCurrentCol();
		return grid.getColumnName(col);
	}

	private String getCurrentValueText() {
		int col = getCurrentCol();
		int row = getCurrentRow();
		return Variant.toString(grid.getValueAt(row, col));
	}

	/**
	 * Builds a menu item whose text is the message for the key, filled with the current column
	 * name and current cell text. The name field holds the command id so the listener can turn it
	 * back into a command.
	 */
	private JMenuItem createMenuItem(short cmd, String text) {
		String field = getCurrentColName();
		String value = getCurrentValueText();
		String menuText = btxMessage.getMessage(text, field, value);
		JMenuItem mi = new JMenuItem(menuText);
		mi.setName(cmd + ""); // 记录原来的MenuId号，以便再转换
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
	 * 构造数据面板
	 * 
	 * @param p
	 *            要显示的参数，其编辑值为步骤，值为数据
	 */
	public PanelSequence(Param p) {
		// With an edit value the parameter already holds a step and reuses it. Without one, a bare
		// step is named after the parameter and its data built from the value.
		param = p;
		if (p.getEditValue() != null) {
			currentStep = (Step) param.getEditValue();
		} else {
			currentStep = newStep();
			currentStep.setName(p.getName());

			Object val = p.getValue();
			Sequence seq = null;
			// A Table is used as is. Any other Sequence is copied into a new Table: records keep
			// their field names when the sequence has a data structure, otherwise each member
			// becomes one row in a single "Value" column. Any other value becomes a one-row
			// "Value" table.
			if (val instanceof Table) {
				seq = (Table) val;
			} else if (val instanceof Sequence) {
				// 类型转换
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
			currentStep.setData(seq);
		}

		fileName = currentStep.getName();
		// Saved widths are loaded before doSetStep. setFieldWidth keeps existing entries, so
		// widths stored for this file win over the widths computed from the data.
		loadFieldsWidth();
		setGridTooltip();
		initComponents();

		// When the parameter already held a step, this is the same object as currentStep; a detail
		// step has its table operations disabled here.
		Step tmp = (Step) p.getEditValue();
		if (tmp != null) {
			currentStep.setParamList(tmp.getParamList());
			if (tmp.isDetailStep()) {
				disableButtons(false);
			}
		}

		// Row and column tools always start disabled until a selection is made.
		disableButtons(true);
		doSetStep(currentStep);
	}

	/**
	 * 初始化加载字段宽度信息
	 * 
	 * @return 是否读到了宽度信息
	 */
	public boolean loadFieldsWidth() {
		// Reads the widths stored for this file's key into fieldWidths and returns true only when
		// a non-empty entry was found. Names are lower-cased, entries with a non-numeric width are
		// skipped, and any other error just leaves the result false. The config node is switched
		// for the read and restored afterwards.
		String str = getConfigKey();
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
						try {
							fieldWidths.put(colName.toLowerCase(),
									Integer.parseInt(colW));
						} catch (NumberFormatException nfe) {
						}
					}
					b = true;
				}
				cf.setConfigNode(oldNode);
			}
		} catch (Throwable ex) {
		}
		return b;
	}

	/**
	 * Replaces the whole map with the widths the grid shows now, for data columns 1 to the column
	 * count.
	 */
	private void captureColumnWidths() {
		fieldWidths.clear();
		int columns = grid.getColumnCount();
		String fieldName;
		for (int c = 1; c <= columns; c++) {
			fieldName = grid.getColumnName(c).toLowerCase();
			// 保存时转为小写
			int w = grid.getColumnWidth(c);
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * Nothing is stored when the file name gives no valid key. Otherwise the current grid widths
	 * are written as, for example, "id=80;name=120", and the config file is saved at once.
	 */
	public void storeFieldsWidth() {
		if (!StringUtils.isValidString(getConfigKey())) {
			return;
		}
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				captureColumnWidths();
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(FIELDS_WIDTH_NODE);
				StringBuffer sb = new StringBuffer();
				Iterator<String> colNames = fieldWidths.keySet().iterator();
				while (colNames.hasNext()) {
					String colName = colNames.next().toLowerCase();
					int w = fieldWidths.get(colName);
					if (sb.length() > 0) {
						sb.append(";");
					}
					sb.append(colName + "=" + w);
				}
				cf.setAttrValue(getConfigKey(), sb);
				cf.setConfigNode(oldNode);
				cf.save();
			}
		} catch (Throwable ex) {
		}
	}

	public void setStep(Step step) {
		// A step arriving with no selection inherits the grid's current one, so the selection
		// survives the refresh. Steps that carry their own, such as the column shift result, keep
		// it.
		if (step.getSelectedRows() == null && step.getSelectedCols() == null) {
			step.setSelections(grid.getSelectedRows(),
					grid.getSelectedColumns());
		}
		doSetStep(step);
	}

	public void setTableName(String tableName) throws Exception {
		currentStep.setName(tableName);
	}

	/**
	 * Must run after every direct change to the grid: it pulls the grid's sequence and makes it
	 * the data of both the step and the parameter, which the rest of the program reads.
	 */
	private void syncSequence() {
		Sequence seq = grid.getSequence();
		sequence = seq;
		currentStep.setData(sequence);
		param.setValue(sequence);
	}

	/**
	 * Makes the step current, publishes its data and the step through the parameter, and seeds
	 * widths for new fields from their content. The grid itself is rebuilt later on the event
	 * thread by refreshGrid.
	 */
	public void doSetStep(Step step) {
		currentStep = step;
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
				refreshGrid();
			}
		});
	}

	/**
	 * Lookups are case-insensitive; a field never measured or stored gets 80.
	 */
	public int getFieldWidth(String fieldName) {
		Integer w = fieldWidths.get(fieldName.toLowerCase());
		if (w == null) {
			return 80;
		} else {
			return w;
		}
	}

	/**
	 * 当新增字段时，需要设置字段列宽
	 * 
	 * @param fieldName
	 * @param w
	 */
	public void setFieldWidth(String fieldName, int w) {
		fieldName = fieldName.toLowerCase();
		Object W = fieldWidths.get(fieldName);
		if (W == null) {
			// 如果该列原来有宽度信息，则维持不变
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * Width from the longest text in the column, at 8 per character, kept between 80 and 200. A
	 * longest value of 12 characters gives 96; 5 characters gives 40, raised to 80; 30 characters
	 * gives 240, cut to 200. colIndex is the 0-based field index, and each member must be a
	 * BaseRecord.
	 */
	private int calcColumnWidth(int colIndex) {
		int max = 0;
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
	 * 刷新排序状态的列的列头显示
	 * 
	 */
	void updateColumnHeaders() {
		// Sorted columns get an up arrow for ascending or a down arrow for descending after their
		// name. All other columns have their display text reset to the plain name, clearing arrows
		// left by an earlier sort.
		int c = grid.getColumnCount();
		for (int i = 1; i <= c; i++) {
			String colName = grid.getColumnName(i);
			if (isSortColumn(colName)) {
				if (isSortAscend(colName)) {
					colName += " \u2191"; // 向上箭头
				} else {
					colName += " \u2193"; // 向下箭头
				}
				grid.setColumnDisplayText(i, colName);
			} else {
				grid.setColumnDisplayText(i, colName);
			}
		}
	}

	/**
	 * Grid rows start with an extra leading cell before the field values, so a record's values are
	 * shifted one place right behind a leading 0.
	 */
	private Object[] toRowArray(BaseRecord record) {
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * 判断某列的值是否是对象
	 * 
	 * @param col
	 * @return
	 */
	boolean isSequenceColumn(int col) {
		// Only the first data row is checked, so a column counts as nested when its row 1 value is
		// a Sequence or record. An empty grid has none.
		int rows = grid.getRowCount();
		if (rows < 1)
			return false;
		Object obj = grid.getValueAt(1, col);
		return (obj instanceof Sequence || obj instanceof BaseRecord);
	}

	/**
	 * 禁用值为对象的列的编辑
	 */
	void disableComplexColumns() {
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

	/**
	 * Columns holding nested values stay read-only even when editing is turned on.
	 */
	public void setEditable(boolean en) {
		int c = grid.getColumnCount();
		int r = grid.getRowCount();
		if (r < 1)
			return;
		for (int i = 1; i <= c; i++) {
			Object obj = grid.getValueAt(1, i);
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				grid.setColumnEditable(i, false);
			} else {
				grid.setColumnEditable(i, en);
			}
		}
	}

	private void refreshGrid() {
		// Grid column c+1 shows field c, because grid column 0 is not a data column.
		grid.setSequence(sequence);
		DataStruct ds = sequence.dataStruct();
		String[] fieldNames = ds.getFieldNames();
		for (int c = 0; c < fieldNames.length; c++) {
			// 不管原来字段的大小写，全转为小写
			String fieldName = fieldNames[c].toLowerCase();
			int width = getFieldWidth(fieldName);
			grid.setColumnWidth(c + 1, width);
		}

		// Selections stored in the step are restored here, after the data is loaded.
		int[] srows = currentStep.getSelectedRows();
		grid.selectRows(srows);

		int[] scols = currentStep.getSelectedCols();
		grid.selectCols(scols);

		disableComplexColumns();

		// Cursor and detail steps are read-only. For a cursor the fetch controls stay and reload
		// works until the cursor is exhausted; for other data they are hidden.
		boolean b = isCursor();
		setEditable(!b && !currentStep.isDetailStep());
		if (isCursor()) {
			reloadButton.setEnabled(!currentStep.isFetchEnd());
			pivotButton.setEnabled(false);
		} else {
			fetchLabel.setVisible(false);
			fetchCountField.setVisible(false);
			reloadButton.setVisible(false);
			spaceLabel1.setVisible(false);
		}
		rowCountField.setText(sequence.length() + "");
	}

	public Step getStep() {
		currentStep.setSelections(selectedRowIndexes, selectedColIndexes);
		return currentStep;
	}

	/**
	 * Copies name, data, parameters and result type into a fresh step, so the copy shows the same
	 * table without being the step object itself.
	 */
	public Step getMidStep() {
		Step mid = newStep();
		mid.setName(currentStep.getName());
		mid.setData(currentStep.getData());
		mid.setParamList(currentStep.getParamList());
		mid.setLastName(currentStep.getLastName());
		mid.setLastName2(currentStep.getLastName());
		mid.setResultType(currentStep); // 仍跟当前步骤一致
		return mid;
	}

	private void setGridTooltip() {
		grid.setToolTipText(btxMessage.getMessage("SheetCalculator.tableDataTip"));
	}

	private void initComponents() {
		// Buttons carry their command id as the action command, parsed to a short for executeCmd.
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

		reloadButton = CUtil.createButton("r_reload", al, (short) 1253);
		computeButton = CUtil.getBtxButton((short) 1254,
				"calculate.compute", al);
		filterButton = CUtil.getBtxButton((short) 1255, "calculate.filter",
				al);
		sortButton = CUtil.getBtxButton((short) 1256, "calculate.sort", al);
		conjButton = CUtil.getBtxButton((short) 1260, "calculate.conj", al);
		groupButton = CUtil.getBtxButton((short) 1257, "calculate.group", al);
		newStructButton = CUtil.getBtxButton((short) 1259,
				"calculate.newstruct", al);
		setOperatorButton = CUtil.getBtxButton((short) 1250,
				"calculate.setoperator", al);
		joinButton = CUtil.getBtxButton((short) 1258, "calculate.join", al);
		pivotButton = CUtil.getBtxButton((short) 1261, "calculate.pivot", al);

		addRowButton = CUtil.createButton("r_addrow", al, (short) 1213);
		addColButton = CUtil.createButton("r_addcol", al, (short) 1216);
		insertRowButton = CUtil.createButton("r_insertrow", al, (short) 1212);
		insertColButton = CUtil.createButton("r_insertcol", al, (short) 1214);
		delRowButton = CUtil.createButton("r_delrow", al, (short) 1218);
		delColButton = CUtil.createButton("r_delcol", al, (short) 1219);
		shiftUpButton = CUtil.createButton("r_shiftup", al, (short) 1270);
		shiftDownButton = CUtil.createButton("r_shiftdown", al, (short) 1271);
		shiftLeftButton = CUtil.createButton("r_shiftleft", al, (short) 1272);
		shiftRightButton = CUtil.createButton("r_shiftright", al,
				(short) 1273);

		saveButton = CUtil.createButton("r_save", al, (short) 55);
		exportButton = CUtil.createButton("r_export", al, (short) 1008);

		rowCountField.setEditable(false);
		fetchCountField.setHorizontalAlignment(SwingConstants.RIGHT);
		Dimension d = new Dimension(80, (int) rowCountField.getPreferredSize()
				.getHeight());
		fetchCountField.setPreferredSize(d);
		rowCountField.setHorizontalAlignment(SwingConstants.RIGHT);
		rowCountField.setPreferredSize(d);

		Dimension md = new Dimension(40, (int) rowCountField.getPreferredSize()
				.getHeight());
		rowCountField.setMinimumSize(md);

		// The toolbar is one GridBagLayout row: fetch controls, row count, a filler label, the
		// table operations, the row tools, the column tools, another filler, then save and export.
		JPanel toolPanel = new JPanel(new GridBagLayout());
		int hgap = 3, vgap = 5;
		toolPanel.add(fetchLabel, GM.getGBC(1, 1, false, false, hgap, vgap));
		toolPanel.add(fetchCountField,
				GM.getGBC(1, 2, false, false, hgap, vgap));
		toolPanel.add(reloadButton, GM.getGBC(1, 3, false, false, hgap, vgap));
		toolPanel.add(spaceLabel1, GM.getGBC(1, 4));
		toolPanel.add(rowCountLabel,
				GM.getGBC(1, 5, false, false, hgap, vgap));
		toolPanel
				.add(rowCountField, GM.getGBC(1, 6, false, false, hgap, vgap));
		toolPanel.add(new JLabel(""), GM.getGBC(1, 7, true));
		toolPanel
				.add(computeButton, GM.getGBC(1, 8, false, false, hgap, vgap));
		toolPanel.add(filterButton, GM.getGBC(1, 9, false, false, hgap, vgap));
		toolPanel.add(sortButton, GM.getGBC(1, 10, false, false, hgap, vgap));
		toolPanel.add(conjButton, GM.getGBC(1, 11, false, false, hgap, vgap));
		toolPanel.add(groupButton, GM.getGBC(1, 12, false, false, hgap, vgap));
		toolPanel.add(newStructButton, GM.getGBC(1, 13, false, false, hgap,
				vgap));
		toolPanel.add(setOperatorButton, GM.getGBC(1, 14, false, false, hgap,
				vgap));
		toolPanel.add(joinButton, GM.getGBC(1, 15, false, false, hgap, vgap));
		toolPanel.add(pivotButton, GM.getGBC(1, 16, false, false, hgap, vgap));
		int i = 16;
		toolPanel.add(spaceLabel2, GM.getGBC(1, i + 1));
		toolPanel.add(shiftUpButton, GM.getGBC(1, i + 2, false, false, hgap,
				vgap));
		toolPanel.add(shiftDownButton, GM.getGBC(1, i + 3, false, false, hgap,
				vgap));
		toolPanel.add(addRowButton, GM.getGBC(1, i + 4, false, false, hgap,
				vgap));
		toolPanel.add(insertRowButton, GM.getGBC(1, i + 5, false, false, hgap,
				vgap));
		toolPanel.add(delRowButton,
				GM.getGBC(1, i + 6, false, false, hgap, vgap));
		toolPanel.add(spaceLabel3, GM.getGBC(1, i + 7));
		toolPanel.add(shiftLeftButton, GM.getGBC(1, i + 8, false, false, hgap,
				vgap));
		toolPanel.add(shiftRightButton, GM.getGBC(1, i + 9, false, false, hgap,
				vgap));
		toolPanel.add(addColButton, GM.getGBC(1, i + 10, false, false, hgap,
				vgap));
		toolPanel.add(insertColButton, GM.getGBC(1, i + 11, false, false, hgap,
				vgap));
		toolPanel.add(delColButton,
				GM.getGBC(1, i + 12, false, false, hgap, vgap));
		toolPanel.add(new JLabel(""), GM.getGBC(1, i + 13));
		toolPanel.add(saveButton, GM.getGBC(1, i + 14, false, false, hgap, vgap));
		toolPanel.add(exportButton,
				GM.getGBC(1, i + 15, false, false, hgap, vgap));

		this.setLayout(new BorderLayout());
		this.add(toolPanel, BorderLayout.NORTH);
		this.add(grid, BorderLayout.CENTER);

		// 初始隐藏列操作按钮
		spaceLabel3.setVisible(false);
		addColButton.setVisible(false);
		insertColButton.setVisible(false);
		delColButton.setVisible(false);
		shiftLeftButton.setVisible(false);
		shiftRightButton.setVisible(false);
	}

	public Step newStep() {
		// Bare step for data with no producing operation. Its SPL expression is captured when it
		// is created, from the current step or, when there is none, its own name. getSPLExp
		// returns that captured text for a cursor and otherwise just the step name.
		Step tmp = new Step() {
			String splExp = currentStep == null ? getName() : currentStep
					.getSPLExp();

			public String getSPLExp() {
				if (isCursor())
					return splExp;
				return getName();
			}

			public String getType() {
				return "";
			}

			public IStepEditor getEditor() {
				return null;
			}

			public Object deepClone() {
				return this;
			}
		};
		return tmp;
	}

	public EtlSteps newEtlSteps() {
		return ralbetixFrame.newEtlSteps();
	}

	public Context prepareContext() {
		return buildContext(newEtlSteps());
	}

	/**
	 * Binds each step's data under its legal name, so SPL run in this context can refer to any
	 * step by name.
	 */
	private Context buildContext(EtlSteps es) {
		Context context = new Context();
		List<Step> allSteps = es.getSteps();
		for (Step step : allSteps) {
			context.setParamValue(Step.toLegalName(step.getName()),
					step.getData());
		}
		return context;
	}

	private void executeStepEditor(String stepDesc) throws Exception {
		String lastName = currentStep.getName();
		boolean isDetailStep = Step.isDetailName(lastName);

		Step tmp;
		// The step is edited in place when the command has the same type as the current step,
		// except for COMPUTE, which always gets a new step instance. stepDesc holds the constant
		// returned by getStepDescription, and COMPUTE and SORT are matched against those
		// constants.
		if (currentStep.getType().equals(stepDesc)
				&& stepDesc != Step.COMPUTE) {
			tmp = currentStep;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			String newName;
			// Compute, sort and any step taken from a detail table keep the current table's name,
			// which replaces it, unless the source is a cursor. Every other step gets a fresh
			// unique name and so sits alongside it.
			if (isDetailStep || stepDesc == Step.COMPUTE
					|| stepDesc == Step.SORT) {
				if (currentStep.isCursor()) {
					newName = getNewStepName(stepDesc);
				} else {
					newName = lastName;
				}
			} else {
				newName = getNewStepName(stepDesc);
			}
			tmp.setName(newName);
		}

		EtlSteps es = ralbetixFrame.newEtlSteps();
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);
		if (isDetailStep) {
			ise.disableName();
		}
		// The editor gets each column's values, the current column as default and the step
		// parameters.
		HashMap<String, List<Object>> dataMap = Util
				.getTableDataMap(grid.getSequence());
		int idCol = this.getCurrentCol();
		String colName = null;
		if (idCol >= 0) {
			colName = grid.getColumnName(idCol);
		}
		ise.setDefaultColumn(colName, dataMap, currentStep.getParamList());
		ise.setVisible(true);
		if (ise.getOption() != JOptionPane.OK_OPTION) {
			return;
		}

		tmp = ise.getStep();
		// An export is run at once rather than shown: a cursor source runs through the step's
		// cursor SPL, other sources are appended to the steps and calculated as a cell set that is
		// reset afterwards.
		if (tmp instanceof Export) {
			PgmCellSet pcs = null;
			try {
				Context context = this.buildContext(es);
				if (es.get(tmp.getLastName()).isCursor()) {
					tmp.setEtlSteps(es);
					Step.calculate(tmp.getCursorSpl(), context);
				} else {
					es.add(tmp);
					pcs = es.toSPLX();
					pcs.setContext(context);
					pcs.calculateResult();
				}
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(this, btxMessage.getMessage(
						"SheetCalculator.export", ex.getAbsolutePath()));
			} finally {
				if (pcs != null) {
					pcs.reset();
				}
			}
		} else {
			Context context = this.buildContext(es);
			es.setParentContext(context);

			try {
				tmp.setParamList(currentStep.getParamList());

				// For a detail step the parent table is first recomputed from the detail run
				// expression and added as a step before the new step is calculated.
				if (isDetailStep) {
					String detailRunExp = tmp.getDetailRunExp();
					Logger.debug(detailRunExp);
					Object val = AppUtil.executeCmd(detailRunExp, null, context, false);
					Step srcStep = newStep();
					srcStep.setName(currentStep.getDetailParent());
					srcStep.setData((Sequence) val);
					ralbetixFrame.addNewStep(srcStep);
					ralbetixFrame.calcSimilarTerms(es, tmp);
				}
				
				tmp.calcData(es);
				tmp.setSelections(selectedRowIndexes, selectedColIndexes);
				ralbetixFrame.showStep(tmp);
			} catch (Exception x) {
				tmp.setName(getTableName());
				tmp.setData(currentStep.getData());
				currentStep = tmp;
				throw x;
			}
		}
	}

	/**
	 * Runs a cell formula as a Run step over the current table, with the row, field and
	 * expression. The result takes the table's name and replaces the current step, so the grid is
	 * reloaded from its data.
	 */
	private void calcCellExpression(int row, String field, String exp)
			throws Exception {
		EtlSteps es = newEtlSteps();

		Run r = new Run();
		r.setName("Run");
		r.setRow(row);
		r.setField(field);
		r.setExp(exp);
		r.setLastName(currentStep.getName());
		Step last = es.get(r.getLastName());
		r.setResultType(last.getResultType());
		r.calcData(es);
		r.setName(getTableName());
		setStep(r);
	}

	private void sortCmd(short cmd) throws Exception {
		int selectedRowCount = grid.getSelectedRowCount();
		// With several rows selected only that block is reordered; otherwise the whole table is
		// sorted on the current column, ascending for command 1285.
		if (selectedRowCount > 1) {
			sortSelectedRows(cmd);
			return;
		}

		Boolean sort = cmd == 1285; // 命令sort为正序，否则为逆序
		sortColumn(this.getCurrentCol(), sort);
	}

	/**
	 * Builds a one-field Sort over the current step, computes it and installs it under the table's
	 * name, so later header clicks can read the sort state from the current step.
	 */
	private void sortColumn(int column, boolean sort) throws Exception {
		Sort s = new Sort();
		String lastName = currentStep.getName();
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
	 * Sorts rows on their own: the range from the first to the last selected row is copied into a
	 * table in a private step list under the current name. The rows are sorted, removed from the
	 * grid and put back at the first selected position.
	 */
	private void sortSelectedRows(short cmd) throws Exception {
		String lastName = currentStep.getName();
		EtlSteps es = new EtlSteps();

		Step lastStep1 = newStep();
		lastStep1.setName(lastName);
		lastStep1.setData(getRowsTable(true));
		es.add(lastStep1);

		Sort s = new Sort();
		s.setName("Sort");
		String field = this.getCurrentColName();
		Boolean sort = cmd == 1285; // 命令sort为正序，否则为逆序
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
		int[] selectedRows = grid.getSelectedRows();
		int start = selectedRows[0];
		grid.deleteSelectedRows();
		// Rows are inserted from last to first at the same index, so each earlier one pushes the
		// later down: for sorted rows x, y, z the grid ends with x, y, z starting at the old first
		// selected row.
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = toRowArray(record);
			grid.insertRow(start, rowData);
		}
		grid.selectRows(selectedRows);
		syncSequence();
	}

	/**
	 * 判断名字是否重复出现
	 * 
	 * @param name
	 *            要检测的名字
	 * @param names
	 *            名字列表
	 * @return 名字重复则返回true，否则false
	 */
	public static boolean isDuplicateName(String name, String[] names) {
		// The comparison is exact, so a name that differs only in case is not a duplicate.
		for (String fld : names) {
			if (fld.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void renameColumn() throws Exception {
		// 要求输入字段名
		String msg = btxMessage.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, getCurrentColName());
		if (StringUtils.isValidString(newName)) {
			// 检测字段名是否已存在
			if (isDuplicateName(newName, currentStep.getFields())) {
				JOptionPane.showMessageDialog(this,
						btxMessage.getMessage("public.duplicatename"));
			} else {
				Step tmp = new Rename();
				String lastName = currentStep.getName();
				tmp.setLastName(lastName);
				tmp.setName("RENAME");
				EtlSteps es = newEtlSteps();

				// The Rename built here replaces the one created above; it maps the current
				// column's old name to the new one over the current step.
				Rename r = new Rename();
				r.setName("Rename");
				String field = this.getCurrentColName();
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
		}
	}

	/**
	 * The name comes from the lower-cased description made unique among the frame's existing
	 * names. A plain "join" result becomes "join1".
	 */
	String getNewStepName(String desc) {
		ArrayList<String> existNames = ralbetixFrame.existNames();
		String newName = StringUtils.getNewName(desc.toLowerCase(), existNames);
		if (newName.equals("join")) {
			return "join1";
		} else {
			return newName;
		}
	}

	/**
	 * Groups the current table by the current column with details kept, and shows the result as a
	 * new step under a fresh name, leaving the current table as it is.
	 */
	private void groupByField() throws Exception {
		String lastName = currentStep.getName();
		EtlSteps es = newEtlSteps();

		Group g = new Group();
		g.setName(getNewStepName("Group"));
		String field = this.getCurrentColName();
		ArrayList<String> groupFields = new ArrayList<String>();
		groupFields.add(field);
		g.setGroupFields(groupFields);
		g.setHasDetails(true);
		g.setLastName(lastName);
		Step last = es.get(g.getLastName());
		g.setResultType(last.getResultType());
		g.calcData(es);
		ralbetixFrame.showStep(g);
	}

	/**
	 * 取引用当前游标步骤的步骤名
	 * 
	 * @return 引用当前步骤的步骤名，当前步骤不是游标或无引用时返回null
	 */
	public String getReferencedName() {
		// Returns the first step in the frame's list whose source is this cursor step, in list
		// order.
		if (!currentStep.isCursor()) {
			return null;
		}
		String name = currentStep.getName();
		EtlSteps es = ralbetixFrame.newEtlSteps();
		List<Step> steps = es.getSteps();
		for (Step step : steps) {
			if (name.equals(step.getLastName())) {
				return step.getName();
			}
		}
		return null;
	}


	private void shiftRow(short cmd) throws Exception {
		// Any cell edit in progress is committed before the row moves. Command 1270 (the shift-up
		// button) passes true; the new row is selected only when the grid reports a position above
		// zero.
		grid.acceptText();
		int row = getCurrentRow();
		if (row < 0)
			return;

		int newRow = grid.shiftRow(row, cmd == 1270);
		if (newRow > 0) {
			syncSequence();
			grid.selectRow(newRow);
		}
	}

	private void shiftColumn(short cmd) throws Exception {
		int currentCol = getCurrentCol();
		int shiftCol = -1;
		// Grid column numbers are 1-based; moving the first column left or the last column right
		// does nothing.
		if (currentCol < 1) {
			return;
		}
		
		int columnCount = grid.getColumnCount();
		String currentName = grid.getColumnName(currentCol);
		if (cmd == 1272) {
			if (currentCol == 1){
				return;
			}
			shiftCol = currentCol - 1;
		}
		
		if(cmd == 1273){
			if( currentCol == columnCount){
				return;
			}
			shiftCol = currentCol + 1;
		}

		// The new order is built on the 0-based name list. Moving "B" in [A, B, C] from column 2
		// to the left: after removal [A, C], index 2-1-1 = 0 gives [B, A, C]. To the right: index
		// 2-1+1 = 2 gives [A, C, B].
		ArrayList<String> columns = new ArrayList<String>();
		String[] colNames = grid.listColumnNames();
		for (int c = 0; c < colNames.length; c++) {
			columns.add(colNames[c]);
		}
		columns.remove(currentName);

		currentCol--;
		if (cmd == 1272) {
			currentCol--; // 列号减一位，索引号减2位
			columns.add(currentCol, currentName);
		} else { // 右移
			currentCol++; // 列号加一位，索引号加0位
			columns.add(currentCol, currentName);
		}
		
		// 返回选中列
		int[] cols = {shiftCol};
		applyNewColumns(cols, columns);
	}

	/**
	 * A New step over the current table with the column names as its expressions, so the result
	 * has the columns in the given order. It takes the table's name and carries the column
	 * selection, which setStep then keeps.
	 */
	private void applyNewColumns(int[] cols, ArrayList<String> columns)
			throws Exception {
		String lastName = currentStep.getName();
		EtlSteps es = newEtlSteps();

		New n = new New();
		n.setName("NEW");
		n.setExps(columns);
		n.setLastName(lastName);
		Step last = es.get(n.getLastName());
		n.setResultType(last.getResultType());
		n.calcData(es);
		n.setName(getTableName());
		n.setSelections(null, cols);
		setStep(n);
	}

	/**
	 * Sort state comes only from a Sort step being current; any other step reports no sorted
	 * columns and no ascending order.
	 */
	private boolean isSortColumn(String col) {
		if (currentStep instanceof Sort) {
			Sort lastSort = (Sort) currentStep;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0) {
				return true;
			}
		}
		return false;
	}

	private boolean isSortAscend(String col) {
		if (currentStep instanceof Sort) {
			Sort lastSort = (Sort) currentStep;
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
		return currentStep.getName();
	}

	/**
	 * Chooses the export type from the file extension; a name matching none of the listed
	 * extensions gets 4, which save treats as a table target.
	 */
	private int getExportType() {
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
		return 4;
	}

	public boolean save() {
		// A file name with no dot anywhere goes through saveAs first.
		if (fileName.indexOf('.') < 0) {
			return saveAs();
		}

		PgmCellSet pcs = null;
		try {
			Export e = new Export();
			e.setName("Export");
			e.setLastName(currentStep.getName());
			int type = getExportType();
			e.setExportType(type);
			// For type 4 a bare last path part, such as "orders" under "/home/a.b/", exports to a
			// table of that name; a last part with an extension not matched, such as "orders.dat",
			// raises an error.
			if (type != 4) {
				e.setFileName(fileName);
			} else {
				File f = new File(fileName);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ " + fileName
							+ " ]");
				} else {
					e.setTable(this.fileName);
				}
			}

			String[] fields = currentStep.getFields();
			if (fields.length == 0) {
				throw new Exception("No fields to export!");
			}
			ArrayList<String> exFields = new ArrayList<String>();
			for (String field : fields) {
				exFields.add(field);
			}
			e.setExportFields(exFields);

			// Primary key positions from the step's structure are turned into field names for the
			// export.
			int[] keys = currentStep.dataStruct.getPKIndex();
			if (keys != null && keys.length > 0) {
				ArrayList<String> exKeys = new ArrayList<String>();
				for (int keyId : keys) {
					exKeys.add(fields[keyId]);
				}
				e.setExportKeys(exKeys);
			}
			e.setOption("t");
			e.setResultType((byte) 0);
			
			EtlSteps es = newEtlSteps();
			Context context = buildContext(es);

			if (currentStep.isCursor()) {
				e.setEtlSteps(es);
				Step.calculate(e.getCursorSpl(), context);
			} else {
				es.add(e);
				pcs = es.toSPLX();
				pcs.setContext(context);
				pcs.calculateResult();
			}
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

	public boolean saveAs() {
		// 计算缺省文件名
		StringTokenizer st = new StringTokenizer(fileName, "");
		String defaultName = fileName;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}

		String tmpExt = "txt";
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory,
				btxMessage.getMessage("label.saveas"), defaultName, GV.appFrame);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		// 记住当前路径，用于下次打开和保存
		GV.lastDirectory = saveFile.getParent();

		// The check is only that the path ends with "txt" in any case; otherwise ".txt" is added,
		// so "result" becomes "result.txt".
		if (!sfile.toLowerCase().endsWith(tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName()
					+ ("." + tmpExt));
			sfile = saveFile.getAbsolutePath();
		}

		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		fileName = sfile;
		return save();
	}

	/**
	 * Maps a menu or button id to the step type it opens; ids not listed give null, which
	 * executeCmd ignores.
	 */
	public static String getStepDescription(short menuId) {
		String cmdDesc = null;
		switch (menuId) {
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
		case 1254:
			cmdDesc = Step.COMPUTE;
			break;
		case 1255:
			cmdDesc = Step.FILTER;
			break;
		case 1256:
			cmdDesc = Step.SORT;
			break;
		case 1257:
			cmdDesc = Step.GROUP;
			break;
		case 1259:
			cmdDesc = Step.NEW;
			break;
		case 1260:
			cmdDesc = Step.CONJ;
			break;
		case 1250:
			cmdDesc = Step.SETOPERATOR;
			break;
		case 1258:
			cmdDesc = Step.JOIN;
			break;
		case 1261:
			cmdDesc = Step.PIVOT;
			break;
		case 1370:
		case 1008:
			cmdDesc = Step.EXPORT;
			break;
		}

		return cmdDesc;
	}

	/**
	 * 执行由TMenuItem和TButton共用的命令
	 * 
	 * @param cmd
	 *            命令标识
	 */
	public void executeCmd(short cmd) throws Exception {
		// The selection is captured before any command changes the grid, for getStep and the step
		// editors.
		selectedRowIndexes = grid.getSelectedRows();
		selectedColIndexes = grid.getSelectedColumns();

		String newName;
		switch (cmd) {
		// Edits the current step in its own editor and installs the recalculated step.
		case 1210:
			EtlSteps es = newEtlSteps();
			IStepEditor ise = currentStep.getEditor();
			ise.setStep(es, currentStep);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			setStep(tmpstep);
			break;
		case 1211:
			String msg = btxMessage.getMessage("sheetcalculator.inputTableName");
			newName = JOptionPane.showInputDialog(msg, getTableName());
			if (StringUtils.isValidString(newName)) {
				setTableName(newName);
			}
			return;
		case 1213: // 表格区域右键添加新行
			// Adds or inserts as many rows as are currently selected.
			int count = grid.getSelectedRows().length;
			grid.addRow(count);
			break;
		case 1212: // 表格区域右键插入新行
			int row = this.getCurrentRow();
			count = grid.getSelectedRows().length;
			grid.insertRow(row, count);
			break;
		case 1216:
			String[] existsNames = grid.listColumnNames();
			newName = StringUtils.getNewName("Field", existsNames);
			grid.addColumn(newName);
			syncSequence();
			break;
		case 1214:
			existsNames = grid.listColumnNames();
			newName = StringUtils.getNewName("Field", existsNames);
			int current = this.getCurrentCol();
			grid.insertColumn(current, newName);
			syncSequence();
			break;
		case 1220:
		case 1221:
			String blockData = grid.getSelectedRowData();
			GM.clipBoard(blockData);
			// Cut: copies the selected rows, then deletes them through the delete-row command.
			if (cmd == 1221) {
				this.executeCmd((short) 1218);
			}
			break;
		case 1224:
			pasteRows();
			break;
		case 1270:
		case 1271:
			shiftRow(cmd);
			break;
		case 1272:
		case 1273:
			shiftColumn(cmd);
			break;
		case 1218:
			int[] rows = grid.getSelectedRows();
			// Selection and sync follow only when the grid reports that something was deleted.
			if (grid.deleteSelectedRows()) {
				grid.selectRows(rows);
				syncSequence();
			}
			break;
		case 1219:
			int[] cols = grid.getSelectedColumns();
			if (grid.deleteSelectedCols()) {
				grid.selectCols(cols);
				syncSequence();
			}
			break;
		case 1253:
			// An unreadable fetch count shows the error and fetches nothing; otherwise the cursor
			// fetches that many rows and the step is reloaded.
			int size = currentStep.getFetchCount();
			try {
				size = Integer.parseInt(fetchCountField.getText());
			} catch (Exception x) {
				GM.showException(x);
				return;
			}
			currentStep.fetch(size);
			setStep(currentStep);
			break;
		// Any id not matched by another case comes here; after the frame's duplicate-name check it
		// opens the step editor when the id maps to a step type.
		default:
			String stepDesc = getStepDescription(cmd);
			if (stepDesc != null) {
				int opt = ralbetixFrame.checkDupNames();
				if (opt == JOptionPane.CANCEL_OPTION) {
					return;
				}
				executeStepEditor(stepDesc);
			}
			break;
		case 1285:
		case 1286:
			sortCmd(cmd);
			break;
		case 1288:
			groupByField();
			break;
		case 1290:
			renameColumn();
			break;
		case 55:
			this.saveAs();
			break;
		}
	}

	/**
	 * 粘贴行
	 */
	private void pasteRows() {
		// Clipboard text must be a matrix with exactly as many columns as the grid; otherwise a
		// message is shown and nothing changes.
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, btxMessage
					.getMessage("SheetCalculator.copyrow"));
		} else {
			try {
				grid.acceptText();
				Matrix m = GM.string2Matrix(str, false);
				if (m.getColSize() != grid.getColumnCount()) {
					JOptionPane.showMessageDialog(GV.appFrame, btxMessage
							.getMessage("SheetCalculator.differentds"));
					return;
				}
				int count = m.getRowSize();
				int from = grid.getSelectedRow();
				int rows = grid.getRowCount();
				// With no selected row every pasted row is appended. Otherwise rows are
				// overwritten from the selected row down, and rows past the original row count are
				// appended. Values go through the grid's setValueAt, so nulls become "" and text
				// starting with "=" runs as a formula.
				for (int i = 0; i < count; i++) {
					if (from < 0) {
						grid.addRow(m.getRow(i));
					} else {
						int row = from + i;
						if (row > rows) {
							grid.addRow(m.getRow(i));
						} else {
							Object[] values = m.getRow(i);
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
	}

	public String getFileName() {
		return fileName;
	}

	public String getSheetTitle() {
		return getTableName();
	}

	/**
	 * Column widths for this panel are stored under the legal form of the file name.
	 */
	private String getConfigKey() {
		return Util.getLegalName(fileName);
	}

	/**
	 * 取全部或当前选择行构成的表
	 * 
	 * @param gatherSelected
	 *            选择则只取当前选中的行，否则为全部行
	 * @return
	 */
	private Table getRowsTable(boolean gatherSelected) {
		// With gatherSelected, takes every row from the first to the last selected row, including
		// unselected rows between them.
		String[] fieldNames = grid.listColumnNames();
		Table table = new Table(fieldNames);
		int rows = grid.getRowCount();
		int start = 1;
		int end = rows;
		if (gatherSelected) {
			int[] selectedRows = grid.getSelectedRows();
			start = selectedRows[0];
			end = selectedRows[selectedRows.length - 1];
		}
		for (int r = start; r <= end; r++) {
			Object[] rowData = grid.getRowData(r);
			table.newLast(rowData);
		}
		return table;
	}

	public String toString() {
		return fileName;
	}

	public void close() {
		currentStep.close();
	}
}
