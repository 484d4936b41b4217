/*
 * Shows one table of step data in an IDE internal frame and turns each user action (typing a cell,
 * a menu command, a sort, a rename, a column insert or move) into a new Step whose computed data
 * replaces the shown table. Most new steps are computed against an EtlSteps gathered from every
 * open SheetCalculator, then passed to setStep, which records them in the UndoManager as an
 * AtomicCalculator; doSetStep installs a step's data and queues displayTable on the event thread.
 * Direct grid edits go through tableContentChanged, which clones the current step with the grid's
 * data and sends it down the same setStep path. The shared fields editRow, editCol, selectedRows
 * and selectedCols hold the cursor and selection that commands read. Column widths live in a
 * lower-cased map that is loaded from the config file at construction and written back on close,
 * and saving runs an Export step as a cell set.
 */
package com.quatafen.ide.dft;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;
import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.SegmentSet;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.dft.dialog.DialogSearch;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.Alter;
import com.quatafen.ide.dft.step.meta.DataBtx;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.DataTable;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Export;
import com.quatafen.ide.dft.step.meta.Group;
import com.quatafen.ide.dft.step.meta.New;
import com.quatafen.ide.dft.step.meta.Rename;
import com.quatafen.ide.dft.step.meta.Run;
import com.quatafen.ide.dft.step.meta.Sort;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.control.SequenceControl;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * 数据计算表
 *
 */
public class SheetCalculator extends IPrjxSheet implements IEditSheet {
	// 序列化ID
	private static final long serialVersionUID = 123456789L;
	/**
	 * Config node that holds column widths, with one attribute per sheet keyed by getNodeFileName;
	 * loadFieldsWidth and storeFieldsWidth switch to this node and then switch back to the
	 * previous one.
	 */
	private static String NODE_FIELDSWIDTH = "FIELDS_WIDTH";
	/**
	 * 资源管理
	 */
	private static MessageManager mm = DftMessage.get();

	// 当前选中区域的背景颜色
	public static Color SELECTED_BACK_COLOR = new Color(153, 153, 102);

	/**
	 * 打开表名
	 */
	public static String OPEN_TABLE = "_OPEN_TABLE_";

	/**
	 * 特殊打开
	 */
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";
	/**
	 * 文件路径
	 */
	String filePath;
	/**
	 * 当前表名
	 */
	String tableName;

	/**
	 * 搜索对话框
	 */
	transient DialogSearch searchDialog = null;
	// 表格数据是否变化
	transient boolean isDataChanged = false;

	/**
	 * History of the steps applied through setStep; after each setStep, isDataChanged is set from
	 * canUndo, so the sheet counts as changed whenever there is something to undo.
	 */
	transient UndoManager undoManager = new UndoManager();

	// 步骤程序对象
	transient Step step;

	// 步骤数据
	transient Sequence stepData = null;

	// 字段宽度
	transient HashMap<String, Integer> fieldsWidth = new HashMap<String, Integer>();
	// 选中行索引
	transient int[] selectedRows = null;
	// 选中列索引
	transient int[] selectedCols = null;

	// 表格选中区域类型
	transient byte selectState = 0;
	// 编辑当前行号
	transient int editRow = -1;
	// 编辑当前列号
	transient int editCol = -1;

	/**
	 * 序列表控件
	 */
	SequenceControl scData = new SequenceControl() {

		/**
		 * 序列化ID
		 */
		private static final long serialVersionUID = 1L;

		// Row 0 is the header row, so a double-click there toggles the sort of that column;
		// double-clicks on data rows do nothing.
		@Override
		public void evDoubleClicked(int xpos, int ypos,
				int row, int col, MouseEvent e) {// 双击表头时排序
			if (row==0) {
				doubleClickedColumn(col);
				return;
			}
		}

		// Tells setValueAt whether an edit really changes the cell, so that no-op edits create no
		// new step. When the old value is an empty string, only a non-empty new string counts as a
		// change.
		@Override
		protected boolean evItemDataChanged(int row, int column, Object newValue){
			Object oldValue = getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
                 if(StringUtils.isValidString(oldValue))
                   return !( oldValue.equals(newValue));
                 else 
                   return StringUtils.isValidString(newValue);
			}else  if (oldValue != null) {
                 // Typed text is parsed the same way setValueAt will store it before comparing, so
                 // the comparison is between values of the form the cell would actually hold.
                 Object parseVal = newValue instanceof String ? Variant.parseDirect((String)newValue) : newValue;
                 return  !( oldValue.equals(parseVal) );
			}else if( newValue != null && !newValue.equals("") ) {
				return true;
			}
			return false;
		}

		// Only string input is applied here. Text beginning with "==" runs the expression over the
		// whole column (row -1), and text beginning with "=" runs it for this row only; for
		// example "==price*2" calls doRun(-1, field, "price*2"). The "==" test must come first,
		// because "==" also starts with "=".
		@Override
		public void setValueAt(Object value, int row, int col) {
			if(!evItemDataChanged(row,col,value))
				return;
			if(value instanceof String) {
				try{
					String str = (String)value;
					String field = scData.getColumnName(col);
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						doRun(-1, field, exp);
						return;
					}else if (str.startsWith("=")) {
						String exp = str.substring(1);
						doRun(row, field, exp);
						return;
					}
					// Plain text is stored as a parsed value; if parsing fails, the exception is
					// shown and the cell keeps its old value.
					value = Variant.parseDirect((String)value);
				}catch(Exception x){
					GM.showException(x);
					return;
				}
				// After the cell is stored, tableContentChanged turns the whole grid into a new
				// undoable step.
				super.setValueAt(value, row, col);
				tableContentChanged();
			}
		}

		@Override
		public void evMouseReleased(MouseEvent e, int clickPlace) {
			// Only the right mouse button opens the context menu.
			if (e.getButton()!=MouseEvent.BUTTON3) return;
			popMenu(e, clickPlace);

		}

		// Stores the selection type for refresh, which uses it to set menu state, and makes the
		// top-left cell of the first selected area the edit cell.
		public void evRegionSelect(byte st, Vector<Object> selectedAreas,
				Vector<Integer> selectedRows, Vector<Integer> selectedColumns,
				boolean selectedAll) {
			selectState = st;// 设置选中区域的类型
			if (selectedAreas != null && selectedAreas.size() > 0) {
				Area area = (Area) selectedAreas.get(0);
				editRow = area.getBeginRow();
				editCol = area.getBeginCol();
			}
			refresh();// 刷新
		}

		// Keeps the edit cell in step with the grid's cursor and shows its value in the value
		// panel.
		public void evEditCellChanged(int row, int col) {
			editRow = row;
			editCol = col;
			refreshEditValue();
		}

		// A resize re-reads every column width, so the new widths are the ones saved on close and
		// used on the next redisplay.
		@Override
		public void evColumnResized(Vector<Integer> resizedCols, float newWidth) {
			fetchFieldWidth();
		}
	};

	/**
	 * 打开菜单
	 * @param e 事件
	 * @param clickPlace 位置
	 */
	private void popMenu(MouseEvent e, int clickPlace) {
		// The clicked cell becomes the fallback edit cell, which currentField and currentValue use
		// for menu text when the grid reports no selection.
		int row = scData.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = scData.columnAtPoint(new Point(e.getX(), e.getY()));
		editRow = row;
		editCol = col;

		JPopupMenu pop = new JPopupMenu();// 弹出式菜单
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		// The three regions each get their own menu: data cells get row and clipboard commands,
		// the header gets column commands, and the row-number cells get both row and column
		// commands. A click anywhere else shows no menu.
		if (clickPlace == 3) {// 编辑区域
			JMenuItem mi = mc.cloneMenuItem((short) 1212);// 插入行
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1213);// 追加行
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1218);// 删除行
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1270);// 上移
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1271);// 下移
			pop.add(mi);
			pop.addSeparator();
			mi = mc.cloneMenuItem((short) 1220);// 复制
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1221);// 剪切
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1224);// 粘贴
			pop.add(mi);
		} else if (clickPlace == 4) {// 表头区域
			JMenuItem mi = mc.cloneMenuItem((short) 1214);// 插入列
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1216);// 追加列
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1219);// 删除列
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1272);// 左移
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1273);// 右移
			pop.add(mi);
			pop.addSeparator();

			// Sorting is offered only for columns whose first row does not hold a Sequence or
			// record; see isDetailColumn.
			if (!isDetailColumn(col)) {// 是主表
				// 排序
				String suffix = getPopSuffix();
				mi = getPopMenu((short) 1285, "pop.sortAscend"
						+ suffix);
				pop.add(mi);
				mi = getPopMenu((short) 1286, "pop.sortDescend"
						+ suffix);
				pop.add(mi);
			}

			// 重命名
			mi = getPopMenu((short) 1290, "pop.rename");
			pop.add(mi);
		} else if (clickPlace == 1) {// 行号格子
			JMenuItem mi = mc.cloneMenuItem((short) 1212);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1213);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1218);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1270);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1271);
			pop.add(mi);
			pop.addSeparator();

			mi = mc.cloneMenuItem((short) 1214);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1216);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1219);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1272);
			pop.add(mi);
			mi = mc.cloneMenuItem((short) 1273);
			pop.add(mi);
		} else {
			return;
		}
		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * 双击表头排序
	 * @param col 列号
	 */
	private void doubleClickedColumn(int col) {
		// Column 0 is the row-number column and cannot be sorted. getSortAscend returns false
		// unless the current step is a Sort on this column, so the first double-click sorts
		// ascending and the next one descending.
		if (col < 1)
			return;
		try {
			boolean lastSort = getSortAscend(scData.getColumnName(col));
			sortColumn(col, !lastSort);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Returns "2" only when more than one row is selected and, taking the first and last entries
	 * of getSelectedRows, last minus first equals count minus one. For example rows {2,3,4} give
	 * 4-2 = 2 = 3-1, so "2"; rows {2,4,5} give "".
	 */
	private String getPopSuffix() {
		int c = scData.getSelectedRowCount();
		if (c <= 1) {
			return "";
		} else {
			int[] rows = getSelectedRows();
			int start = rows[0];
			int end = rows[rows.length - 1];
			if (end - start == rows.length - 1) {
				return "2";
			}
		}
		return "";
	}

	/**
	 * 获取表控件
	 * @return
	 */
	public SequenceControl getSequenceControl() {
		return scData;
	}

	/**
	 * 取当前编辑行
	 * @return 行号
	 */
	private int currentEditRow() {
		// The grid's own selection wins; when it reports none, editRow is used, and that is -1
		// until some cell has been edited or clicked.
		int row = scData.getSelectedRow();
		if (row < 0) {
			row = editRow;
		}
		return row;
	}

	/**
	 * 取当前编辑列
	 * @return 列号
	 */
	private int currentEditCol() {
		int col = scData.getSelectedColumn();
		if (col < 0) {
			col = editCol;
		}
		return col;
	}

	/**
	 * 取当前字段
	 * @return
	 */
	private String currentField() {
		int col = currentEditCol();
		return scData.getColumnName(col);
	}

	/**
	 * 取当前值
	 * @return
	 */
	private String currentValue() {
		int col = currentEditCol();
		int row = currentEditRow();
		return Variant.toString(scData.getValueAt(row, col));
	}

	/**
	 * The menu text is the message for the key with the current field and value filled in. The
	 * command id is kept in the item's name and parsed back in the listener, then sent to
	 * executeCmd; any error is shown rather than thrown.
	 */
	private JMenuItem getPopMenu(short cmd, String text) {
		final String field = currentField();
		final String value = currentValue();
		final String menuText = mm.getMessage(text, field, value);
		// 菜单项
		JMenuItem mi = new JMenuItem(menuText);
		mi.setName(cmd + "");
		final ActionListener menuAction = new ActionListener() {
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
	 * 构造函数
	 * @param filePath 文件路径
	 */
	public SheetCalculator(String filePath) {
		// Widths are loaded before anything is displayed, so doSetStep's setFieldWidth keeps the
		// saved widths and does not replace them with computed ones.
		super(filePath);
		this.filePath = filePath;
		loadFieldsWidth();

		// The frame icon is the main window's icon scaled down to 18 by 18 pixels; without a
		// main-window icon the default frame icon stays.
		Image pImage = GV.appFrame.getIconImage();
		if (pImage != null) {
			int size = 18;
			ImageIcon image = new ImageIcon(pImage.getScaledInstance(size, size,
					java.awt.Image.SCALE_DEFAULT));
			setFrameIcon(image);
		}

		// init sets up the control, and rqInit then places it in the frame and disables the
		// default close, so closing has to go through close(), which asks about saving and stores
		// the widths.
		init();
		rqInit();
	}

	/**
	 * 装入字段宽度
	 */
	public boolean loadFieldsWidth() {
		// Reads the attribute written by storeFieldsWidth, "name=width" pairs joined by ";",
		// through SegmentSet into fieldsWidth. Returns true only when a stored value existed. Any
		// error, such as a width that is not a number, is swallowed, and the entries read before
		// it are kept.
		String str = getNodeFileName();
		boolean b = false;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(NODE_FIELDSWIDTH);
				String buf = cf.getAttrValue(str);
				if (StringUtils.isValidString(buf)) {
					SegmentSet ss = new SegmentSet(buf);
					Iterator<String> it = ss.keySet().iterator();
					while (it.hasNext()) {
						String colName = it.next();
						String colW = ss.get(colName);
						fieldsWidth.put(colName, Integer.parseInt(colW));
					}
					b = true;
				}
				cf.setConfigNode(oldNode);
			}
		} catch (Throwable t) {
		}
		return b;
	}

	/**
	 * 取字段宽度
	 */
	private void fetchFieldWidth() {
		// Rebuilds the map from grid columns 1 to count with lower-cased names, so lookups through
		// getFieldWidth ignore case.
		fieldsWidth.clear();
		int columns = scData.getColumnCount();
		for (int c = 1; c <= columns; c++) {
			String fieldName = scData.getColumnName(c).toLowerCase();
			int w = scData.getColumnWidth(c);
			fieldsWidth.put(fieldName, w);
		}
	}

	/**
	 * 保存字段宽度
	 */
	public void storeFieldsWidth() {
		// Sheets with no valid node name store nothing. The map is refreshed from the grid first,
		// then written, for example as "name=80;price=120", and the config is saved. Errors are
		// swallowed so that closing still goes ahead.
		if (!StringUtils.isValidString(getNodeFileName()))
			return;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				fetchFieldWidth();
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(NODE_FIELDSWIDTH);
				StringBuffer sb = new StringBuffer();
				Iterator<String> colNames = fieldsWidth.keySet().iterator();
				while (colNames.hasNext()) {
					String colName = colNames.next();
					int w = fieldsWidth.get(colName);
					if (sb.length() > 0) {
						sb.append(";");
					}
					sb.append(colName + "=" + w);
				}
				cf.setAttrValue(getNodeFileName(), sb);
				cf.setConfigNode(oldNode);
				cf.save();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * 设置数据步骤
	 * @param step 步骤
	 */
	public void setStep(Step step) {
		// A step that carries no selection is given the grid's current one, so displayTable can
		// restore it. isDataChanged follows canUndo right after the step is recorded.
		if (step.getSelectedRows() == null
				&& step.getSelectedCols() == null) {
			step.setSelections(scData.getSelectedRows(),
					scData.getSelectedColumns());
		}
		AtomicCalculator ac = new AtomicCalculator(this);
		ac.setStep(step);
		undoManager.doing(ac);
		isDataChanged = canUndo();
		refresh();
	}

	/**
	 * Renames the current step in place; the undo history is not touched.
	 */
	public void setTableName(String tableName) throws Exception {
		this.tableName = tableName;
		step.setName(tableName);
		refresh();
	}

	/**
	 * 内部设置步骤数据
	 * @param step 步骤
	 */
	public void doSetStep(Step step) {
		// setFieldWidth fills in only names that have no width yet, so saved or user-set widths
		// take priority over the width computed from the data.
		this.step = step;
		this.stepData = step.getData();
		this.tableName = step.getName();

		DataStruct ds = stepData.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {// 设定所有字段宽度
			String fieldName = fields[i];
			int fieldWidth = getInitFieldWidth(i);
			setFieldWidth(fieldName, fieldWidth);
		}

		// Display is posted to the event thread, so the grid is filled after doSetStep returns.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				displayTable();
			}
		});
	}

	/**
	 * 取字段宽度
	 * @param fieldName 字段名
	 * @return 字段宽度
	 */
	public int getFieldWidth(String fieldName) {
		// Names are lower-cased to match the map's keys; columns with no width recorded get 80.
		fieldName = fieldName.toLowerCase();
		Integer w = fieldsWidth.get(fieldName);
		if (w == null)
			return 80;
		return  w.intValue();
	}

	/**
	 * 设置字段宽度，只设置首次
	 * @param fieldName 字段名
	 * @param w 宽度
	 */
	public void setFieldWidth(String fieldName, int w) {
		// Only the first width for a name is kept; later calls for a name already in the map are
		// ignored.
		fieldName = fieldName.toLowerCase();
		Object W = fieldsWidth.get(fieldName);
		if (W == null)
			fieldsWidth.put(fieldName, w);
	}

	/**
	 * 取列最大字宽
	 * @param colIndex 列号
	 * @return 字宽
	 */
	private int getInitFieldWidth(int colIndex) {
		// colIndex is a 0-based field index. The width is 8 pixels per character of the longest
		// value text, limited to the range 80 to 200. For example, 12 characters give 96, 3
		// characters give 24 and so 80, and 40 characters give 320 and so 200.
		int max = 0;
		int rows = stepData.length();
		for (int r = 1; r <= rows; r++) {// 遍历数据求最长字
			BaseRecord record = (BaseRecord) stepData.get(r);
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
	 * 刷新表格显示
	 */
	void refreshTableHeader() {// 刷新表头
		// Adds an up or down arrow to each column the current Sort step sorts by; other columns
		// get their plain name back, which clears arrows left from an earlier sort.
		int c = scData.getColumnCount();
		for (int i = 1; i <= c; i++) {
			String colName = scData.getColumnName(i);
			if (isSortColumn(colName)) {
				if (getSortAscend(colName)) {
					colName += " \u2191";
				} else {
					colName += " \u2193";
				}
				scData.setColumnDisplayText(i, colName);
			} else {
				scData.setColumnDisplayText(i, colName);
			}
		}
	}

	/**
	 * Grid rows carry an extra leading slot, set to 0, so field i goes to index i+1, matching grid
	 * columns that start at 1.
	 */
	private Object[] getFieldValues(BaseRecord record) {
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * 是否子表操作列
	 * @param col 列号
	 * @return true：是。
	 */
	boolean isDetailColumn(int col) {
		// Decided from the first data row only; an empty table has no detail columns.
		int rows = scData.getRowCount();
		if (rows < 1)
			return false;
		Object obj = scData.getValueAt(1, col);
		if (obj instanceof Sequence || obj instanceof BaseRecord) {
			return true;
		}
		return false;
	}

	/**
	 * 设置详细列
	 */
	void handleDetailColumn() {
		// Columns holding a Sequence or record in the first row are made read-only, using the same
		// first-row test as isDetailColumn.
		int c = scData.getColumnCount();
		int r = scData.getRowCount();
		if (r < 1)
			return;

		for (int i = 1; i <= c; i++) {
			Object obj = scData.getValueAt(1, i);
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				scData.setColumnEditable(i, false);
			}
		}
	}

	/**
	 * 显示报表
	 */
	private void displayTable() {
		// Field c of the data is grid column c+1, because column 0 is the row-number column.
		scData.setSequence(stepData);
		DataStruct ds = stepData.dataStruct();
		String fieldNames[] = ds.getFieldNames();
		for (int c = 0; c < fieldNames.length; c++) {
			String fieldName = fieldNames[c];
			int width = getFieldWidth(fieldName);
			scData.setColumnWidth(c + 1, width);
		}

		handleDetailColumn();

		// The selection stored on the step (by setStep, executeCmd or a column move) is restored
		// after each redisplay.
		int[] srows = step.getSelectedRows();
		if (srows != null)
			scData.selectRows(srows);
		int[] scols = step.getSelectedCols();
		if (scols != null)
			scData.selectCols(scols);

		refreshEditValue();
		refreshTableHeader();
	}

	/**
	 * 取当前步骤
	 * @return 步骤
	 */
	public Step getStep() {
		// Attaches the selection captured at the start of the last executeCmd before handing the
		// step out.
		step.setSelections(selectedRows, selectedCols);
		return step;
	}

	/**
	 * 取与步骤中间状态的步骤，便于输出中间结果
	 * @return 步骤
	 */
	public Step getMidStep() {
		// A fresh step that shares this sheet's name and data but has no editor, so other sheets'
		// calculations can refer to this table by name without touching the live step.
		Step mid = newStep();
		mid.setName(step.getName());
		mid.setData(step.getData());
		return mid;
	}

	/**
	 * 初始化内部控件
	 */
	private void init() {
		scData.setToolTipText(mm.getMessage("SheetCalculator.scDataTip"));// 双击排序
		scData.setFont(new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount
				.intValue()));

	}

	/**
	 * 设置内部控件的位置
	 */
	private void rqInit() {
		getContentPane().add(scData, BorderLayout.CENTER);
		addInternalFrameListener(new CalculatorListener(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/**
	 * 构建一个临时步骤
	 * @return 步骤
	 */
	private Step newStep() {
		// The temporary step gives its own name as its expression and copies the type of this
		// sheet's current step.
		Step tmpStep = new Step() {
			public String getSPLExp() {
				return getName();
			}

			public String getType() {
				return SheetCalculator.this.step.getType();
			}

			public IStepEditor getEditor() {
				return null;
			}
		};
		return tmpStep;
	}

	/**
     * 新建多步对象。
     *
     * @return 多步对象
     */
	public static EtlSteps newEtlSteps() {
		// Gathers a mid step from every open SheetCalculator in frame order, so a step computed
		// here can read any open table by its name.
		EtlSteps es = new EtlSteps();
		JInternalFrame[] frames = GV.appFrame.getAllSheets();
		for (int i = 0; i < frames.length; i++) {
			JInternalFrame frame = frames[i];
			if (frame instanceof SheetCalculator) {
				SheetCalculator sc = (SheetCalculator) frame;
				Step st = sc.getMidStep();
				es.add(st);
			}
		}
		return es;
	}

	
	/**
	 * Binds each step's name to its data as a context parameter, so a generated script can refer
	 * to other tables by their names.
	 */
	private Context prepareContext(EtlSteps es) {
		Context context = new Context();// 准备上下文
		List<Step> allSteps = es.getSteps();
		for (Step step : allSteps) {
			context.setParamValue(step.getName(), step.getData());
		}
		return context;
	}
	
	/**
     * 执行多步计算
     *
     * @param stepDesc 计算描述
     */
	private void execute(String stepDesc) throws Exception {
		// When the current step already has the requested type and the type is not COMPUTE, that
		// step itself is reopened for editing; otherwise a new step class is created by reflection
		// and given a name that is unique among the open tables.
		String lastName = step.getName();
		Step tmp;
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			tmp.setName(getStepNewName(stepDesc));
		}
		EtlSteps es = newEtlSteps();// 生成多步对象

		// The editor receives the steps of all open sheets, a default name, the selected column
		// name (if any) and the grid's data map before it is shown.
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);

		HashMap<String, List<Object>> dataMap = IdeUtil.getTableDataMap(scData);
		int idCol = scData.getSelectedColumn();
		String colName = null;
		if (idCol >= 0) {
			colName = scData.getColumnName(idCol);
		}
		ise.setDefaultColumn(colName, dataMap, null);
		ise.setVisible(true);

		// Cancelling the editor leaves the sheet as it was.
		if (ise.getOption() != JOptionPane.OK_OPTION)
			return;

		tmp = ise.getStep();

		// An export is appended to the steps of all sheets, turned into a cell set and run with
		// the table context; the cell set is reset even when the run fails.
		if (tmp instanceof Export) {
			es.add(tmp);
			PgmCellSet pcs = null;
			try {
				// 将引用到的参数放入上下文
				Context context = prepareContext(es);
				pcs = es.toSPLX();
				pcs.setContext(context);
				pcs.calculateResult();
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(this,
						mm.getMessage("SheetCalculator.export",
								ex.getAbsolutePath()));
			} finally {
				if (pcs != null)
					pcs.reset();
			}
		} else {
			// 将引用到的参数放入上下文
			Context context = prepareContext(es);
			es.setParentContext(context);

			try {
				tmp.calcData(es);
				
				
				// Group, join and set-operation results open in a new sheet with a fresh name;
				// every other result replaces this sheet's step, keeping the table name and the
				// selection.
				if (stepDesc.equals(Step.GROUP)
						|| stepDesc.equals(Step.JOIN)
						|| stepDesc.equals(Step.SETOPERATOR)) {
					DFT btx = (DFT) GV.appFrame;
					tmp.setName(getStepNewName(stepDesc));
					btx.openSheetFile(tmp);
				} else {
					tmp.setName(getTableName());
					tmp.setSelections(selectedRows, selectedCols);
					setStep(tmp);
				}
			} catch (Exception x) {
				// On failure, the edited step with the old data becomes the current step without
				// going through the undo manager, and the error is passed to the caller.
				tmp.setName(getTableName());
				tmp.setData(step.getData());
				step = tmp;
				throw x;
			}
		}
	}

	/**
	 * 计算表达式
	 * @param row 行号
	 * @param field 字段
	 * @param exp 表达式
	 * @throws Exception 发生错误时
	 */
	private void doRun(int row, String field, String exp) throws Exception {
		// A Run step with row -1 applies the expression to the whole column. Its result type is
		// copied from the previous step, found in the steps by name; the result keeps this table's
		// name.
		EtlSteps es = newEtlSteps();// 生成多步对象
		Run r = new Run();
		r.setName("Run");
		r.setRow(row);
		r.setField(field);
		r.setExp(exp);
		r.setLastName(step.getName());

		Step last = es.get(r.getLastName());// 步骤名
		r.setResultType(last.getResultType());// 设置数据类型

		r.calcData(es);

		r.setName(getTableName());
		setStep(r);
	}

	/**
	 * 排序
	 * @param cmd 菜单命令
	 * @throws Exception 发生错误时
	 */
	private void doSort(short cmd) throws Exception {
		// With several rows selected only those rows are sorted; otherwise the current column of
		// the whole table is sorted, where command 1285 means ascending.
		int selectedRowCount = scData.getSelectedRowCount();
		if (selectedRowCount > 1) {
			doSortSelectedRows(cmd);
			return;
		}

		Boolean sort = cmd == 1285;// true：升序
		sortColumn(currentEditCol(), sort);
	}

	/**
	 * 对列排序
	 * @param column 列号
	 * @param sort 排序方式
	 * @throws Exception 发生错误时
	 */
	private void sortColumn(int column, boolean sort) throws Exception {
		// Builds a one-key Sort using the default locale's language, computes it against all open
		// tables, and makes the result this sheet's step under the table name.
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		s.setLanguage(Locale.getDefault().getLanguage());

		String sortColumn = // 取列标题
		scData.getColumnName(column);

		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Boolean> ascends = new ArrayList<Boolean>();
		fields.add(sortColumn);
		ascends.add(sort);
		s.setSortFields(fields);
		s.setSortAscends(ascends);

		EtlSteps es = newEtlSteps();// 生成多步对象
		s.calcData(es);

		s.setName(getTableName());
		setStep(s);
	}

	/**
	 * 指定行排序
	 * @param cmd 菜单命令
	 * @throws Exception 发生错误时
	 */
	private void doSortSelectedRows(short cmd) throws Exception {
		// Uses its own step list, holding only a temporary step with the grid's table data,
		// instead of the steps of all open sheets.
		String lastName = step.getName();
		EtlSteps es = new EtlSteps();

		Step lastStep = newStep();
		lastStep.setName(lastName);
		lastStep.setData(scData.getTableData(true));
		es.add(lastStep);

		Sort s = new Sort();
		s.setName("Sort");
		String field = currentField();
		Boolean sort = cmd == 1285;// true：升序
		ArrayList<String> sortFields = new ArrayList<String>();
		ArrayList<Boolean> sortAscends = new ArrayList<Boolean>();
		sortFields.add(field);
		sortAscends.add(sort);
		s.setSortFields(sortFields);
		s.setSortAscends(sortAscends);
		s.setLastName(lastName);
		Step last = es.get(s.getLastName());// 步骤名
		s.setResultType(last.getResultType());// 设置数据类型
		s.calcData(es);
		Sequence newData = s.getData();
		// The selected rows are deleted and the sorted records are inserted at the first selected
		// row in reverse order, so they end up in sorted order. For example, with rows 3 to 5 and
		// sorted records a, b, c: c goes in at 3, then b at 3, then a at 3, giving a, b, c.
		int[] selectedRows = getSelectedRows();
		int start = selectedRows[0];
		int end = selectedRows[selectedRows.length - 1];
		scData.deleteSelectedRows();
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = getFieldValues(record);
			scData.insertRow(start, rowData);
		}
		// Reselects the block that was sorted and records the grid as a new undoable step.
		Area a = new Area(start, 1, end, scData.getColCount());
		scData.setSelectedArea(a);
		tableContentChanged();
	}

	/**
	 * 判断字段名是否重复
	 * @param name 名字
	 * @param names 名字列表
	 * @return true：是
	 */
	public static boolean isDuplicateName(String name, String[] names) {
		// Exact, case-sensitive comparison against every name.
		for (String existName : names) {
			if (existName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 重命名
	 * @throws Exception 发生异常时
	 */
	private void doRename() throws Exception {
		// A blank or cancelled input does nothing, and a name that equals an existing field of the
		// step is refused.
		String msg = mm.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, currentField());
		if (!StringUtils.isValidString(newName))
			return;
		if (isDuplicateName(newName, step.getFields())) {
			JOptionPane.showMessageDialog(this, mm
					.getMessage("public.duplicatename"));
			return;
		}

		Step tmp = new Rename();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("RENAME");
		EtlSteps es = newEtlSteps();// 生成多步对象

		Rename r = new Rename();
		r.setName("Rename");
		String field = currentField();
		ArrayList<String> oldNames = new ArrayList<String>();
		ArrayList<String> newNames = new ArrayList<String>();
		oldNames.add(field);
		newNames.add(newName);
		r.setOldNames(oldNames);
		r.setNewNames(newNames);
		r.setLastName(lastName);
		Step last = es.get(r.getLastName());// 步骤名
		r.setResultType(last.getResultType());// 设置数据类型
		tmp = r;

		tmp.calcData(es);
		tmp.setName(getTableName());
		setStep(tmp);

		// Header refresh and column reselection are queued on the event thread so they run after
		// the events already queued by setStep.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshTableHeader();
				scData.selectCol(editCol);
			}
		});
	}

	/**
	 * 取新的步骤名称
	 * @param desc 步骤描述
	 * @return
	 */
	String getStepNewName(String desc) {
		// The lower-cased description is made unique among all open table names.
		String[] existsNames = DFT.getTableNames();
		String newName = StringUtils.getNewName(desc.toLowerCase(), existsNames);
		return newName;
	}

	/**
	 * 分组汇总
	 * @throws Exception 发生异常时
	 */
	private void doGroup() throws Exception {
		// Groups by the current column with details kept; the result opens as a new sheet and this
		// sheet's step is not changed.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		Group g = new Group();
		g.setName(getStepNewName("Group"));
		String field = currentField();
		ArrayList<String> groupFields = new ArrayList<String>();
		groupFields.add(field);
		g.setGroupFields(groupFields);
		g.setHasDetails(true);
		g.setLastName(lastName);
		Step last = es.get(g.getLastName());// 步骤名
		g.setResultType(last.getResultType());// 设置数据类型
		g.calcData(es);

		DFT btx = (DFT) GV.appFrame;
		btx.openSheetFile(g);
	}

	/**
	 * 插入列
	 * @param isAppend true：追加，false：插入
	 * @throws Exception 发生异常时
	 */
	private void doInsertColumn(boolean isAppend) throws Exception {
		Step tmp = new Alter();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("ALTER");
		EtlSteps es = newEtlSteps();// 生成多步对象

		Alter a = new Alter();
		a.setName("Alter");
		ArrayList<String> columns = new ArrayList<String>();
		int[] currentCols = getSelectedColumns();
		// The first selected column, or -1 when there is none.
		int currentCol = currentCols == null ? -1 : currentCols[0];
		String[] existsNames = step.getFields();

		// Append lists every existing column and then a new one. Insert lists every existing
		// column with the new one before the current one. With no current column, only the new
		// name is listed. New names are "Field" made unique among the step's fields.
		if (currentCol >= 1 || isAppend) {
			int size = scData.getColumnCount();
			for (int c = 1; c <= size; c++) {
				if (c == currentCol && !isAppend) {
					columns.add(StringUtils.getNewName("Field", existsNames));
				}
				columns.add(scData.getColumnName(c));
			}
			if (isAppend) {
				columns.add(StringUtils.getNewName("Field", existsNames));
			}
		} else {
			columns.add(StringUtils.getNewName("Field", existsNames));
		}

		// Alter receives the full list of column names; its result replaces this sheet's step
		// under the same table name.
		a.setColumns(columns);
		a.setLastName(lastName);
		Step last = es.get(a.getLastName());// 步骤名
		a.setResultType(last.getResultType());// 设置数据类型
		tmp = a;

		tmp.calcData(es);
		tmp.setName(getTableName());
		setStep(tmp);

	}

	/**
	 * 上下移动行
	 * @param cmd 菜单命令
	 * @throws Exception 发生异常时
	 */
	private void doShiftRow(short cmd) throws Exception {
		// Commits any pending cell edit before the row moves; a returned row above 0 means the row
		// moved and is now selected.
		scData.acceptText();
		int row = currentEditRow();
		if (row < 0)
			return;
		boolean isShiftUp = cmd == 1270;
		int newRow = scData.shiftRow(row, isShiftUp);
		if (newRow > 0) {
			scData.selectRow(newRow);
			tableContentChanged();
		}
	}

	/**
	 * 取所有字段名
	 * @return 字段列表
	 */
	private ArrayList<String> listColumnNames() {
		String[] colNames = scData.listColumnNames();
		ArrayList<String> sl = new ArrayList<String>();
		for (String name : colNames) {
			sl.add(name);
		}
		return sl;
	}

	/**
	 * 左右移动列
	 * @param cmd 菜单命令
	 * @throws Exception 发生异常时
	 */
	private void doShiftCol(short cmd) throws Exception {
		// Moves left and right stop at the first and last column. For example, with columns a, b,
		// c and b current: moving left removes b and puts it at index 0, giving b, a, c with
		// column 1 selected; moving right gives a, c, b with column 3 selected.
		int[] currentCols = getSelectedColumns();
		int currentCol = currentCols == null ? -1 : currentCols[0];
		if (currentCol < 1)
			return;
		int columnCount = scData.getColumnCount();
		if (cmd == 1272 && currentCol == 1) {// 左移
			return;
		}
		if (cmd == 1273 && currentCol == columnCount) {// 右移
			return;
		}
		String currentName = scData.getColumnName(currentCol);
		ArrayList<String> columns = listColumnNames();
		columns.remove(currentName);
		if (cmd == 1272) {
			currentCol--;
			columns.add(currentCol - 1, currentName);
		} else {
			currentCol++;
			columns.add(currentCol - 1, currentName);
		}
		int[] rows = getSelectedRows();
		int[] cols = new int[] { currentCol };
		doMoveColumn(rows, cols, columns);
	}

	/**
	 * 移动列
	 * @param rows 行
	 * @param cols 列
	 * @param columns 列名列表
	 * @throws Exception 发生异常时
	 */
	private void doMoveColumn(int[] rows, int[] cols,
			ArrayList<String> columns) throws Exception {
		// The move is done by a New step whose expressions are the column names in their new
		// order; the stored selection keeps the moved column selected after redisplay.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		New n = new New();
		n.setName("NEW");
		n.setExps(columns);
		n.setLastName(lastName);
		Step last = es.get(n.getLastName());
		n.setResultType(last.getResultType());
		n.calcData(es);
		n.setName(getTableName());
		n.setSelections(rows, cols);
		setStep(n);

	}

	/**
	 * 判断是否排序列
	 * @param col 列名
	 * @return true：是。
	 */
	private boolean isSortColumn(String col) {
		// True only when the current step itself is a Sort that lists this column.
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

	/**
	 * 取排序状态
	 * @param col 列名
	 * @return 排序状态
	 */
	private boolean getSortAscend(String col) {
		// Returns the stored direction for the column, or false when the current step is not a
		// Sort or does not sort by it.
		if (step instanceof Sort) {
			Sort lastSort = (Sort) step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			ArrayList<Boolean> sortAscends = lastSort.getSortAscends();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0) {
				return sortAscends.get(sortColIndex);
			}
		}
		return false;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 取导出类型
	 * @return 类型
	 */
	private int getExportType() {
		// The type is chosen by file extension; any path without a listed extension is treated as
		// a database table.
		if (filePath.endsWith(Consts.TYPE_TXT)) {
			return 5;
		} else if (filePath.endsWith(Consts.TYPE_CSV)) {
			return 6;
		} else if (filePath.endsWith(Consts.TYPE_XLS)
				|| filePath.endsWith(Consts.TYPE_XLSX)) {
			return 7;
		} else if (filePath.endsWith(Consts.TYPE_BTX)) {
			return 2;
		} else {
			// 数据库表
			return 4;
		}
	}

	/**
	 * 保存文件
	 */
	public boolean save() {
		// A path with no dot goes to saveAs.
		if (filePath.indexOf('.') < 0) {
			return saveAs();
		}
		PgmCellSet pcs = null;
		try {
			Export e = new Export();
			e.setName("Export");
			e.setLastName(step.getName());
			int type = getExportType();
			e.setExportType(type);
			// For a table target, a file name containing a dot is rejected, because a file with an
			// unknown extension reaches this branch.
			if (type != 4) {
				e.setFileName(filePath);
			} else {
				File f = new File(filePath);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ " + fileName + " ]");
				}

				e.setDBName(IdeUtil.getActiveConnection());
				e.setTable(filePath);
			}
			String[] fields = step.getFields();
			if (fields.length == 0) {
				throw new Exception("No fields to export!");
			}
			ArrayList<String> exFields = new ArrayList<String>();
			for (String field : fields) {
				exFields.add(field);
			}
			e.setExportFields(exFields);

			// Primary key indexes are turned into field names and exported as keys.
			int[] keys = step.dataStruct.getPKIndex();
			if (keys != null && keys.length > 0) {
				ArrayList<String> exKeys = new ArrayList<String>();
				for (int keyId : keys) {
					exKeys.add(fields[keyId]);
				}
				e.setExportKeys(exKeys);
			}
			e.setOption("t");
			e.setResultType((byte) 0);
			
			// The context is built from the open sheets before the export is appended, and the
			// resulting cell set is reset even when the run fails.
			EtlSteps es= newEtlSteps();
			Context context = prepareContext(es);
			es.add(e);

			pcs = es.toSPLX();
			pcs.setContext(context);
			pcs.calculateResult();

			// Only a successful run clears the changed flag; errors are shown and reported as
			// false.
			isDataChanged = false;
			refresh();
			return true;
		} catch (Exception x) {
			GM.showException(x);
			return false;
		} finally {
			if (pcs != null)
				pcs.reset();
		}
	}

	/**
	 * 另存为
	 */
	public boolean saveAs() {
		// The default name is the file name without its extension, for example "sales" from a
		// path ending in "sales.txt". It is empty when no separator or dot is found.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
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
		File saveFile = GM.dialogSelectFile(GV.appFrame, tmpExt,
				GV.lastDirectory, mm.getMessage("label.saveas"), defaultName);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();

		// The chosen folder becomes the default for the next file dialog.
		GV.lastDirectory = saveFile.getParent();
		// A chosen name that doesn't end in ".txt" gets ".txt" appended.
		if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}
		// After the check, the sheet takes the new path, and save then picks the export type from
		// its extension.
		if (GM.canSaveAsFile(sfile)) {
			changeFileName(sfile);
			return save();
		} else {
			return false;
		}

	}

	/**
	 * 关闭页面
	 */
	public boolean close() {
		// With unsaved changes, Yes closes only if the save succeeds, No closes without saving,
		// and Cancel or dismissing the dialog keeps the sheet open.
		boolean closed = true;
		if (isDataChanged) {
			String t1 = getTableName() + mm.getMessage("sheetexportconfig.asksave2");
			String t2 = mm.getMessage("label.save");
			int option = GM.optionDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				closed = save();
				break;
			case JOptionPane.NO_OPTION:
				closed = true;
				break;
			default:
				closed = false;
				break;
			}
		}
		// Widths are stored only when the sheet really closes.
		if (closed) {
			storeFieldsWidth();
			dispose();
		}
		return closed;
	}

	@Override
	public boolean isDataChanged() {
		return isDataChanged;
	}

	public void setDataChanged() {
		isDataChanged = true;// 内容已改变
	}

	/**
	 * Any earlier dialog is hidden and a new one is created, titled from the matching menu item.
	 */
	public void dialogSearch(boolean replace) {
		if (searchDialog != null) {
			searchDialog.setVisible(false);
		}
		short cmd;
		if (replace) {
			cmd = 1228;// 替换

		} else {
			cmd = 1226;// 搜索
		}
		JMenuItem mi = ((MenuBase) GV.appMenu).getMenuItem(cmd);
		String stitle = mi.getText();
		searchDialog = new DialogSearch(stitle);// 搜索替换
		searchDialog.setControl(this, replace);// 设置替换按钮
		searchDialog.setVisible(true);
	}

	/**
	 * Falls back to the edit row when the grid has no selection, and returns null when neither
	 * exists.
	 */
	int[] getSelectedRows() {
		int[] rows = scData.getSelectedRows();
		if (rows == null && editRow > 0) {
			return new int[] { editRow };
		}
		return rows;
	}

	int[] getSelectedColumns() {
		int[] cols = scData.getSelectedColumns();
		if (cols == null && editCol > 0) {
			return new int[] { editCol };
		}
		return cols;
	}

	/**
	 * 执行命令
	 */
	public void executeCmd(short cmd) throws Exception {
		// The selection is captured before any command runs, so getStep and the steps built below
		// carry it.
		selectedRows = getSelectedRows();
		selectedCols = getSelectedColumns();
		switch (cmd) {
		case 1210:// 数据配置
			// Data configuration edits the current source step, recomputes it, and changes the
			// file path to match the new source.
			EtlSteps es = new EtlSteps();
			IStepEditor ise = step.getEditor();
			ise.setStep(es, step);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.OK_OPTION)
				return;
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			resetFilePath(tmpstep);
			setStep(tmpstep);
			break;
		case 1211:// 表重命名
			String msg = mm.getMessage("sheetcalculator.inputTableName");
			String newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName))
				return;
			// A new table name must not equal the name of any open table.
			if (isDuplicateName(newName, DFT.getTableNames())) {
				JOptionPane.showMessageDialog(this, mm.getMessage("public.duplicatename"));
				return;
			}
			setTableName(newName);
			break;
		case 1212:// 插入行
			// A blank row is inserted at each selected index, in selection order, and then the
			// first of those rows is selected.
			int[] rows = getSelectedRows();
			if (rows != null && rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					scData.insertRow(rows[i], null);// 插入新行
				}
				scData.selectRow(rows[0]);// 选中第一行
				tableContentChanged();
			}
			break;
		case 1213:// 末尾追加空行
			int count = selectedRows == null ? 0 : selectedRows.length;
			scData.addRow(null);
			tableContentChanged();
			break;
		case 1214:// 插入列
		case 1216:// 追加列
			doInsertColumn(cmd == 1216);
			break;
		case 1218:// 删除行
			if(scData.deleteSelectedRows())
				tableContentChanged();
			else
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("SheetCalculator.selectrow"));
			break;
		case 1219:// 删除列
			// After deletion the previous selection is restored; when the deleted column was at or
			// past the new last column, the last column is selected instead.
			int col = scData.getSelectedColumn();
			if (col <= 0) {
				JOptionPane.showMessageDialog(GV.appFrame, mm
						.getMessage("SheetCalculator.selectcol"));
				return;
			}
			scData.deleteSelectedCols();
			scData.selectRows(selectedRows);
			if (col >= scData.getColumnCount()) {
				scData.selectCol(scData.getColumnCount());
			} else {
				scData.selectCols(selectedCols);
			}
			tableContentChanged();
			break;
		case 1220:// 复制
		case 1221:// 剪切
			// Both copy and cut take the selected rows' text; cut then deletes those rows, and a
			// new step is recorded only when rows were deleted.
			String blockData = scData.getSelectedRowData();
			GM.clipBoard(blockData);// 剪贴板
			if (cmd == 1221 && scData.deleteSelectedRows()) {// 剪切
				tableContentChanged();
			}
			break;
		case 1224:// 粘贴
			paste();
			break;
		case 1226:
			dialogSearch(false);// 搜索
			break;
		case 1228:
			dialogSearch(true);// 替换
			break;
		case 1230:
			undo();
			break;
		case 1231:
			redo();
			break;
		case 1270:// 上移
		case 1271:// 下移
			doShiftRow(cmd);
			break;
		case 1272:// 左移
		case 1273:// 右移
			doShiftCol(cmd);
			break;
		case 1290:// 重命名
			doRename();
			break;
		case 1288:// 分组
			doGroup();
			break;
		case 1285:// 升序
		case 1286:// 降序
			doSort(cmd);
			refreshTableHeader();
			break;
		default:
			// Any other command is mapped to a step type and opened in that step's editor;
			// commands with no step type are ignored.
			String stepType = Step.cmd2Type(cmd);
			if (stepType != null)
				execute(stepType);
		}
	}

	private void paste() {
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("SheetCalculator.copyrow"));
			return;
		}
		try {
			scData.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			// Pasted data must have as many columns as the grid.
			if (m.getColSize() != scData.getColumnCount()) {// 列数必须相同
				JOptionPane.showMessageDialog(GV.appFrame, mm
						.getMessage("SheetCalculator.differentds"));
				return;
			}
			int count = m.getRowSize();
			int from = scData.getSelectedRow();
			int rows = scData.getRowCount();
			// With no selected row, every pasted line is appended. Otherwise lines overwrite rows
			// from the selected row down and append once past the end. For example, with 5 rows
			// and 3 lines pasted at row 4, rows 4 and 5 are overwritten and the third line is
			// appended.
			for (int r = 0; r < count; r++) {
				if (from < 0) {
					scData.addRow(m.getRow(r));
				} else {
					int row = from + r;
					if (row <= rows) {
						Object[] values = m.getRow(r);
						for (int c = 1; c <= values.length; c++) {
							scData.setValueAt(values[c - 1], row, c);
						}
					} else {
						scData.addRow(m.getRow(r));
					}
				}
			}

			tableContentChanged();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 取文件名
	 */
	public String getFileName() {
		return filePath;
	}

	public String getSheetTitle() {
		return getTableName();
	}

	/**
	 * 取节点名
	 * @return 节点名
	 */
	private String getNodeFileName() {
		// The file path turned into a legal name, used as the key for this sheet's widths in the
		// config.
		return IdeUtil.getLegalName(filePath);
	}

	/**
	 * 表内容发生变化
	 */
	public void tableContentChanged() {
		// Runs later on the event thread: the grid's current data goes into a deep clone of the
		// step together with the current selection, and the clone is recorded through setStep as a
		// new undo entry.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				Table table = scData.getTableData(false);
				// 克隆步骤
				Step gstep = (Step) step.deepClone();
				gstep.setSelections(scData.getSelectedRows(), scData
						.getSelectedColumns());
				gstep.setData((Table) table);
				setStep(gstep);
			}
		});
	}

	/**
	 * The path follows the source of text, btx, Excel and table steps; for other step types the
	 * path stays the same and only the title is reset.
	 */
	private void resetFilePath(Step tmp) {
		if (tmp instanceof DataText) {
			this.filePath = ((DataText) tmp).getFileName();
		} else if (tmp instanceof DataBtx) {
			this.filePath = ((DataBtx) tmp).getFileName();
		} else if (tmp instanceof DataExcel) {
			this.filePath = ((DataExcel) tmp).getFileName();
		} else if (tmp instanceof DataTable) {
			this.filePath = ((DataTable) tmp).getTable();
		}
		setTitle(filePath);
	}

	/**
	 * 修改文件名
	 */
	public void changeFileName(String newName) {
		// Moves the recent-file menu entry from the old path to the new one.
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		this.filePath = newName;
	}

	public void setSheetTitle(String gridName) {
	}

	public ICellSet getCellSet() {
		return null;
	}

	public void setCellSet(Object cellSet) {
	}

	public void setChanged(boolean isChanged) {
		isDataChanged = isChanged;
	}

	/**
	 * Shows the edit cell's value in the shared value panel; nothing happens until an edit cell
	 * exists.
	 */
	public void refreshEditValue() {
		int row = editRow;
		int col = editCol;
		if (row < 0 || col < 0)
			return;
		Object editVal = scData.getValueAt(row, col);
		GVSpl.panelValue.tableValue.setValue(editVal, false);
	}

	public void refresh() {
		// Menu and toolbar state is updated only while the calculator menu is the active
		// application menu.
		if (!(GV.appMenu instanceof MenuCalculator))
			return;
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		mc.resetMenuStatus(selectState);
		ToolBarCalculator tb = (ToolBarCalculator) GV.appTool;

		// 保存
		boolean en = isDataChanged();
		mc.setMenuEnabled((short) 50, en);
		tb.setButtonEnabled((short) 50, en);

		// 数据配置
		en = step.getClass().getSimpleName().startsWith("Data");
		mc.setMenuEnabled((short) 1210, en);
		tb.setButtonEnabled((short) 1210, en);

		// 撤销、重做
		mc.setMenuEnabled((short) 1230, canUndo());
		tb.setButtonEnabled((short) 1230, canUndo());
		mc.setMenuEnabled((short) 1231, canRedo());
		tb.setButtonEnabled((short) 1231, canRedo());

		GV.toolWin.changeFileName(this, getSheetTitle()); // 改变变量工作区中的文件名
		GV.appFrame.resetTitle(); // 重设主窗口标题
		refreshEditValue();
	}

	public boolean submitEditor() {
		return true;
	}

	public ImageIcon getSheetImageIcon() {
		return step.getImageIcon();
	}

	/**
	 * After undoing, resetFilePath is called with whatever step is now current, so the path and
	 * title follow it.
	 */
	public boolean undo() {
		if (undoManager.canUndo()) {
			undoManager.undo();
			resetFilePath(step);
			refresh();
			return true;
		}
		return false;
	}

	public boolean canUndo() {
		return undoManager.canUndo();
	}

	/**
	 * Works like undo, in the other direction.
	 */
	public boolean redo() {
		if (undoManager.canRedo()) {
			undoManager.redo();
			resetFilePath(step);
			refresh();
			return true;
		}
		return false;
	}

	public boolean canRedo() {
		return undoManager.canRedo();
	}

	public String toString() {
		return filePath;
	}
}
