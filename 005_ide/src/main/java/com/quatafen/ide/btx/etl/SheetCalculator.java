/*
 * Shows one ETL step's data in an editable grid inside an internal frame, and turns edits and
 * commands into new steps. Most commands, header gestures and cell edits build a Step and compute
 * it against an EtlSteps made from every open calculator sheet. They then pass it to setStep,
 * which registers it with the undo manager and refreshes menus. doSetStep stores the step and its
 * data, and displayTable then rebuilds the grid with a row-number column in front. Direct edits
 * are read back into a cloned step, field widths are cached per file in the config file, and save
 * runs an Export step through a cell set.
 */
package com.quatafen.ide.btx.etl;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.SegmentSet;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.btx.AbstractBtx;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.dft.ToolBarCalculator;
import com.quatafen.ide.dft.UndoManager;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.dialog.DialogSearch;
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
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.swing.AllPurposeRenderer;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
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

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SheetCalculator extends IPrjxSheet implements IEditSheet {
	private static final long serialVersionUID = 123456789L;
	/**
	 * Config node that holds one attribute per sheet, keyed by getNodeFileName. Its value lists
	 * lowercase field names with widths as name=width pairs joined by semicolons.
	 */
	private static String NODE_FIELDSWIDTH = "FIELDS_WIDTH";
	private static MessageManager mm = DftMessage.get();
	/**
	 * 表格中选中列的背景色
	 */
	public static Color SELECTED_BACK_COLOR = new Color(153, 153, 102);
	/**
	 * 资源表对应的网格表达式
	 */
	public static String OPEN_TABLE = "_OPEN_TABLE_";
	/**
	 * 引用创建新参照表的表达式
	 */
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";
	/**
	 * 表头高度
	 */
	int HEADER_HEIGHT = 25;
	/**
	 * 文件全路径
	 */
	String filePath;
	/**
	 * 当前表名
	 */
	String tableName;
	/**
	 * 查询替换窗口
	 */
	transient DialogSearch searchDialog = null;
	/**
	 * 网格数据是否被修改过
	 */
	transient boolean isDataChanged = false;
	/**
	 * 允许当前操作被撤销
	 */
	transient UndoManager undoManager = new UndoManager();
	/**
	 * 当前计算步骤
	 */
	transient Step step;
	/**
	 * 网格中数据
	 */
	transient Sequence stepData = null;
	/**
	 * <字段名，宽度>
	 */
	transient HashMap<String, Integer> fieldsWidth = new HashMap<String, Integer>();
	/**
	 * 当前有移动列操作
	 */
	transient boolean isMoveColumn = false;
	/**
	 * 第一次移动的列
	 */
	transient int moveFrom = -1;
	/**
	 * 最后一次移动到的列
	 */
	transient int moveTo = -1;
	/**
	 * 当前网格选中的行
	 */
	transient int[] selectedRows = null;
	/**
	 * 当前网格选中的列
	 */
	transient int[] selectedCols = null;
	/**
	 * 序号列列号
	 */
	int COL_INDEX = 0;
	/**
	 * Header title of the row-number column. displayTable puts it at column 0, and the column-list
	 * builders remove it by this name before passing names to a step.
	 */
	String INDEX_NAME = GM.isChineseLanguage() ? "序号" : "ID";
	/**
	 * 网格中数据的显示
	 */
	@SuppressWarnings("serial")
	JTableEx tableData = new JTableEx() {
		// Decides whether an edit really changes the cell, so setValueAt can skip no-op edits. Two
		// strings compare by text, with strings that StringUtils.isValidString rejects treated as
		// empty: old "a" and new "a" is no change. Otherwise a string entry is parsed with
		// Variant.parseDirect before equals, so an old non-string value and a new string count as
		// unchanged when parsing gives an equal value.
		protected boolean isItemDataChanged(int row, int column, Object newValue) {
			Object oldValue = getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue)) {
					return !oldValue.equals(newValue);
				} else {
					return StringUtils.isValidString(newValue);
				}

			} else {
				if (oldValue != null) {
					// Only a string newValue is parsed.
					Object parseVal = newValue instanceof String ? Variant.parseDirect((String) newValue) : newValue;
					return !oldValue.equals(parseVal);
				} else if (newValue != null && !newValue.equals("")) {
					// 上一次的表格值为空
					return true;
				} else {
					// 上次的值和本次的值都为空
					return false;
				}
			}
		}

		// 处理运行列表达式
		public void setValueAt(Object value, int row, int col) {
			// No-op edits return before anything runs, so retyping a cell's current value records
			// no step.
			if (!isItemDataChanged(row, col, value)) {
				return;
			}
			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = tableData.getColumnName(col);
					// The == prefix is tested first because such text also starts with =. The ==
					// form passes -1 instead of a row. A single = passes the one-based row, so
					// grid row 0 becomes row 1. Either way doRun records a new step, and the typed
					// text itself is not written into the cell.
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						doRun(-1, field, exp);
						return;
					} else if (str.startsWith("=")) {
						String exp = str.substring(1);
						doRun(row + 1, field, exp);
						return;
					}
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
			}
			// Plain values are written into the grid first, then tableContentChanged turns the
			// whole grid into a new step through setStep.
			super.setValueAt(value, row, col);
			tableContentChanged();
		}

		// 当前选中单元格的值修改后，实时刷新表达式输出窗口的值
		public void mousePressed(MouseEvent e) {
			// Pushing the selected cell's value on press and on state change keeps the value panel
			// showing the current cell.
			refreshEditValue();
		}

		public void stateChanged(ChangeEvent e) {
			refreshEditValue();
		}

		public void mouseReleased(MouseEvent e) { 
			// Only the right button opens the context menu on release.
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			popMenu(e);
		}
	};

	/**
	 * 弹出菜单
	 * 
	 * @param e
	 */
	private void popMenu(MouseEvent e) {
		// A right click on the row-number column, or outside every column where columnAtPoint
		// gives -1, shows no menu.
		int row = tableData.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = tableData.columnAtPoint(new Point(e.getX(), e.getY()));
		if (col <= COL_INDEX) {
			return;
		}
		int rows[] = tableData.getSelectedRows();
		// A right click outside the current row selection moves the selection to the clicked row.
		// Inside a multi-row selection the selection is kept, so the commands act on all selected
		// rows.
		if (!isContainsRow(rows, row)) {
			tableData.selectRow(row);
		}
		// The clicked column becomes the selected column, which currentField and currentValue read
		// for the menu texts.
		if (col > COL_INDEX) {
			tableData.selectCol(col);
		}
		JPopupMenu pop = new JPopupMenu();
		// Most items are taken from the application menu with cloneMenuItem. The cast expects that
		// menu to be a MenuCalculator.
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		JMenuItem mi = mc.cloneMenuItem(MenuCalculator.iINSERT_ROW);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_ROW);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iINSERT_COL);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_COL);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iDELETE_ROW);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iDELETE_COL);
		pop.add(mi);
		pop.addSeparator();
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_UP);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_DOWN);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_LEFT);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_RIGHT);
		pop.add(mi);
		pop.addSeparator();
		mi = mc.cloneMenuItem(MenuCalculator.iCOPY);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iCUT);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iPASTE);
		pop.add(mi);
		pop.addSeparator();
		mi = mc.cloneMenuItem(MenuCalculator.iFILTER);
		pop.add(mi);
		mi = mc.cloneMenuItem(MenuCalculator.iCONJ);
		pop.add(mi);
		// Group and sort items are left out for detail columns, which are judged by the value in
		// the first row being a Sequence or BaseRecord.
		if (!isDetailColumn(col)) {
			mi = getPopMenu(MenuCalculator.iPOP_GROUP, "pop.group");
			pop.add(mi);
			// getPopSuffix picks an alternate message key when several contiguous rows are
			// selected, the case in which doSort sorts only the selected rows.
			String suffix = getPopSuffix();
			mi = getPopMenu(MenuCalculator.iPOP_SORT_ASCEND,
					"pop.sortAscend" + suffix);
			pop.add(mi);
			mi = getPopMenu(MenuCalculator.iPOP_SORT_DESCEND,
					"pop.sortDescend" + suffix);
			pop.add(mi);
		}
		pop.addSeparator();
		mi = getPopMenu(MenuCalculator.iPOP_RENAME, "pop.rename");
		pop.add(mi);
		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Returns "2" only for a multi-row selection with no gaps. Rows 3, 4, 5 give 5-3 = 2 = 3-1, so
	 * "2". Rows 3 and 5 give 2, which differs from 1, so "". A single row also gives "".
	 */
	private String getPopSuffix() {
		int c = tableData.getSelectedRowCount();
		if (c <= 1) {
			return "";
		}
		int rows[] = tableData.getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if (end - start == rows.length - 1) {
			return "2";
		}
		return "";
	}

	/**
	 * The column's header name is the field name, since displayTable names columns after the
	 * step's fields.
	 */
	private String currentField() {
		int col = tableData.getSelectedColumn();
		return tableData.getColumnName(col);
	}

	/**
	 * Text of the selected cell through Variant.toString, which is filled into the menu texts.
	 */
	private String currentValue() {
		int col = tableData.getSelectedColumn();
		int row = tableData.getSelectedRow();
		return Variant.toString(tableData.getValueAt(row, col));
	}

	/**
	 * Builds an item labelled with the message for text, filled with the current field and value.
	 * The command id is stored as the item's name and parsed back with Short.parseShort in the
	 * listener, so the same listener code serves every such item.
	 */
	private JMenuItem getPopMenu(short cmd, String text) {
		String field = currentField();
		String value = currentValue();
		String menuText = mm.getMessage(text, field, value);
		JMenuItem mi = new JMenuItem(menuText);
		mi.setName(cmd + "");

		ActionListener menuAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String menuId = "";
				try {
					JMenuItem mi = (JMenuItem) e.getSource();
					menuId = mi.getName();
					short cmdId = Short.parseShort(menuId);
					// Errors from the command are passed to GM.showException instead of
					// propagating out of the listener.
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
	 * 鼠标右键是否选在了当前选中的行
	 * 
	 * @param rows
	 *            int[]
	 * @param row
	 *            int
	 * @return boolean
	 */
	private boolean isContainsRow(int[] rows, int row) {
		// Returns false for null or empty rows; otherwise it does a linear search.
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
	 * 构造函数
	 * 
	 * @param filePath
	 *            String - 文件全路径名
	 */
	public SheetCalculator(String filePath) {
		super(filePath);
		this.filePath = filePath;
		// Cached widths are loaded before the table is built, so doSetStep and displayTable
		// already see them.
		loadFieldsWidth();
		// The frame icon is the application frame's icon scaled to 18 by 18.
		Image pImage = GV.appFrame.getIconImage();
		int size = 18;
		ImageIcon image = new ImageIcon(pImage.getScaledInstance(size, size,
				Image.SCALE_DEFAULT));
		setFrameIcon(image);
		// init configures the table and its listeners, and rqInit then places it in a scroll pane.
		// No step is set here, so step and stepData stay null until doSetStep runs.
		init();
		rqInit();
	}

	/**
	 * Reads this sheet's saved widths from the config file into fieldsWidth. Returns true only
	 * when a saved entry was found. The config node is switched to NODE_FIELDSWIDTH for the read
	 * and then set back to the node that was current before. Any Throwable, such as a width that
	 * is not a number, is swallowed and keeps whatever was read so far.
	 */
	public boolean loadFieldsWidth() {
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
						// Names are lowercased so lookups in getFieldWidth and setFieldWidth
						// ignore case.
						fieldsWidth.put(colName.toLowerCase(), Integer
								.parseInt(colW));
					}
					b = true;
				}
				cf.setConfigNode(oldNode);
			}
		} catch (Throwable e) {
		}
		return b;
	}

	/**
	 * 统计字段的显示宽度
	 */
	private void fetchFieldWidth() {
		// Copies the current on-screen width of every field column into the cache. The loop starts
		// at 1 to skip the row-number column, and names are lowercased like all cache keys.
		int columns = tableData.getColumnCount();
		for (int c = 1; c < columns; c++) {
			String fieldName = tableData.getColumnName(c);
			TableColumn tc = tableData.getColumn(c);
			int w = tc.getWidth();
			fieldsWidth.put(fieldName.toLowerCase(), w);
		}
	}

	/**
	 * Writes the whole width cache under this sheet's key as name=width pairs joined by
	 * semicolons, for example amount=120;name=80, then saves the config file. The cache includes
	 * fields from earlier steps that are no longer shown. Nothing is written when the sheet has no
	 * valid key, and failures are swallowed.
	 */
	public void storeFieldsWidth() {
		if (!StringUtils.isValidString(getNodeFileName()))
			return;
		// 保存字段显示宽度
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if (cf != null) {
				// Current widths are fetched first, so columns the user resized overwrite older
				// cached values.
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
				return;
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * 设置当前步骤
	 * 
	 * @param step
	 *            新的当前步骤
	 */
	public void setStep(Step step) {
		// A step that brings no selections of its own takes the grid's current ones, so they are
		// stored with it. displayTable restores selections from the current step.
		if (step.getSelectedRows() == null
				&& step.getSelectedCols() == null) {
			step.setSelections(tableData.getSelectedRows(), tableData
					.getSelectedColumns());
		}
		// The step is registered with undoManager through an AtomicCalculator. The changed flag
		// then simply follows whether anything can be undone.
		AtomicCalculator ac = new AtomicCalculator(this);
		ac.setStep(step);
		undoManager.doing(ac);
		isDataChanged = canUndo();
		refresh();
	}
	
	public void setTableName(String tableName) throws Exception {
		// Renames the current step directly instead of going through setStep, so this adds no undo
		// entry. A current step must already exist.
		this.tableName = tableName;
		step.setName(tableName);
		refresh();
	}

	/**
	 * 设置当前步骤
	 * 
	 * @param step
	 *            Step
	 */
	public void doSetStep(Step step) { 
		// Applies a step without touching the undo history: it becomes the current step, and its
		// data and name become the grid's. Each field gets an initial width from its data, but
		// setFieldWidth keeps any width already cached, so a loaded or user-set width wins over
		// the computed one.
		this.step = step;
		// 统计字段显示宽度
		stepData = step.getData(); 
		tableName = step.getName();
		DataStruct ds = stepData.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			int fieldWidth = getInitFieldWidth(i);
			setFieldWidth(fieldName, fieldWidth);
		}
		// The grid is rebuilt later on the Swing event thread. The Thread object only serves as
		// the Runnable and is never started.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				displayTable();
			}
		});
	}

	/**
	 * 从缓存的字段显示宽度中获取指定字段的显示宽度。缓存中不存在时，采用默认值
	 * 
	 * @param fieldName
	 *            指定的字段名
	 * @return 对应的字段显示宽度
	 */
	public int getFieldWidth(String fieldName) {
		// Lookups ignore case because every key is lowercase. A field never seen gets 80 pixels.
		Integer w = fieldsWidth.get(fieldName.toLowerCase());
		if (w == null) {
			return 80;
		} else {
			return w.intValue();
		}
	}

	/**
	 * 将字段显示宽度存入缓存
	 * 
	 * @param fieldName
	 *            需缓存的字段名
	 * @param w
	 *            一般字段名的显示宽度
	 */
	public void setFieldWidth(String fieldName, int w) {
		// Stores w only if no width is cached for the name yet, so the first width recorded for a
		// field sticks. A width loaded from the config file is therefore kept over one computed
		// from new data.
		fieldName = fieldName.toLowerCase();
		Object existing = fieldsWidth.get(fieldName);
		if (existing == null) {
			fieldsWidth.put(fieldName, w);
		}
	}

	/**
	 * Estimates a column width as 8 pixels per character of the longest value in column colIndex,
	 * clamped to 80..200. A longest value of 15 characters gives 120. One of 5 characters gives
	 * 40, which is raised to 80, and one of 30 characters gives 240, which is cut to 200. Null
	 * values are skipped and an empty sequence gives 80. Records are read from position 1, the
	 * first position of a Sequence.
	 */
	private int getInitFieldWidth(int colIndex) {
		int max = 0;
		int rows = stepData.length();
		for (int r = 1; r <= rows; r++) {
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
	 * 根据字段名，刷新表格列头
	 * 
	 * @param colNames
	 *            String[] 字段名列表
	 */
	void refreshDataHeader(String[] colNames) {
		// Sets each column's header text and a renderer for it. The renderer adds an arrow to
		// columns the current Sort step sorts by, up for ascending and down for descending, and
		// highlights the selected column's header. It checks the step each time it paints.
		// colNames must not have more entries than the column model has columns.
		TableColumnModel tcm = tableData.getColumnModel();
		int c = colNames.length;
		for (int i = 0; i < c; i++) {
			String sName = colNames[i];
			TableColumn tc = tcm.getColumn(i);
			tc.setHeaderValue(sName);
			tc.setHeaderRenderer(new TableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					String colName = value.toString();
					if (isSortColumn(colName)) {
						if (getSortAscend(colName)) {
							colName += " ↑";
						} else {
							colName += " ↓";
						}
					}
					JLabel label = new JLabel(colName);
					label.setHorizontalAlignment(SwingConstants.CENTER);
					if (column == tableData.getSelectedColumn()) {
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
	 * Builds a grid row: position 0 holds a 0 placeholder for the row-number column and the
	 * record's field values follow, so grid column c shows field c-1.
	 */
	private Object[] getFieldValues(BaseRecord record){
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length+1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * A column counts as a detail column when its value in the first grid row is a Sequence or
	 * BaseRecord. Later rows are not checked, and an empty grid has no detail columns.
	 */
	boolean isDetailColumn(int col) {
		int rows = tableData.getRowCount();
		if (rows < 1)
			return false;
		Object obj = tableData.getValueAt(0, col);
		if (!(obj instanceof Sequence) && !(obj instanceof BaseRecord)) {
			return false;
		}
		return true;
	}

	/**
	 * Makes every detail column read-only and draws it with AllPurposeRenderer. Detection uses the
	 * first row as in isDetailColumn, and column 0 is skipped.
	 */
	void handleDetailColumn() {
		int c = tableData.getColumnCount();
		int r = tableData.getRowCount();
		if (r < 1)
			return;
		for (int i = 1; i < c; i++) {
			Object obj = tableData.getValueAt(0, i);
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				TableColumn tc = tableData.getColumn(i);
				tableData.setColumnEditable(i, false);
				tc.setCellRenderer(new AllPurposeRenderer());
			}
		}
	}
	/**
	 * 显示表格数据
	 */
	private void displayTable() { 
		// 删除表格内容
		tableData.removeAllRows();
		// Rebuilds the whole grid from stepData and the current step. It clears rows and columns,
		// fills the model in one setDataVector call, and sets the row-number column, headers and
		// widths. It then restores the step's row and column selections.
		tableData.data.setColumnCount(0);
		tableData.data.getDataVector().clear();
		// 添加列
		DataStruct ds = stepData.dataStruct();
		String[] colNames = new String[ds.getFieldCount()+1];
		colNames[0] = INDEX_NAME;
		for(int i = 0; i < ds.getFieldCount(); i++){
			colNames[i+1] = ds.getFieldName(i);
		}
		int rows = stepData.length();
		int cols = colNames.length;
		Object[][] values = new Object[rows][cols];
		// Sequence position r, counted from 1, goes to array row r-1.
		for(int r = 1; r <= rows; r++){
			BaseRecord record = (BaseRecord) stepData.get(r);
			values[r-1] = getFieldValues(record);
		}
		tableData.data.setDataVector(values, colNames);
		//设置序号列
		tableData.setIndexCol(COL_INDEX);
		tableData.resetIndex();
		refreshDataHeader(colNames);
		for (int c = 0; c < colNames.length; c++) {
			String fieldName = colNames[c].toLowerCase();
			// The row-number column is looked up by its lowercase name too, and gets 80 unless a
			// width was cached under that name.
			int width = getFieldWidth(fieldName);
			tableData.setColumnWidth(c, width);
		}
		
		// 设置选中单元格
		int[] srows = step.getSelectedRows();
		// Saved row selections are restored only when the grid has more than one row. If any saved
		// index is past the last row, the last row is selected instead: with 10 rows, a saved
		// selection of 12 selects row 9.
		int rowCount = tableData.getRowCount();
		boolean isOutRange = false;
		if(rowCount > 1){
			if (srows != null && srows.length > 0) {
				for (int i = 0; i < srows.length; i++) {
					if(srows[i] > rowCount-1){
						isOutRange = true;
						break;
					}
				}
				if (!isOutRange) {
					tableData.selectRows(srows);
				}else{
					tableData.selectRow(rowCount-1);
				}
			}
		}
		int[] scols = step.getSelectedCols();
		int colCount = tableData.getColumnCount();
		// Columns follow the same rule, so an out-of-range saved column selects the last column.
		isOutRange = false;
		if (colCount > 1) {
			if (scols != null && scols.length > 0) {
				for (int i = 0; i < scols.length; i++) {
					if(scols[i] > colCount-1){
						isOutRange = true;
						break;
					}
				}
				if (!isOutRange) {
					tableData.selectCols(scols);
				}else{
					tableData.selectCol(colCount-1);
				}
			}
		}

		// Runs after the new data is in place, since detail detection reads row 0.
		handleDetailColumn();
		refreshEditValue();
	}

	public Step getStep() {
		// Returns the current step with the selections captured at the start of the last
		// executeCmd call; before any command these are null.
		step.setSelections(selectedRows, selectedCols);
		return step;
	}

	public Step getMidStep() {
		// Returns a lightweight step carrying this sheet's table name and data, whose expression
		// is just that name. newEtlSteps adds one per sheet so other steps can refer to this
		// sheet's data by table name.
		Step mid = newStep();
		mid.setName(step.getName());
		mid.setData(step.getData());
		return mid;

	}

	private void init() {
		// With auto-resize off, columns keep their set widths and the scroll pane scrolls
		// sideways. Row selection is limited to one contiguous interval.
		tableData.setAutoResizeMode(JTableEx.AUTO_RESIZE_OFF);
		tableData.setRowHeight(30);
		tableData.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		final JTableHeader header = tableData.getTableHeader();
		header.setReorderingAllowed(true);
		header.addMouseListener(new MouseAdapter() {
			/**
			 * 对列进行排序
			 */
			public void mouseClicked(MouseEvent e) {
				// A double click on a header sorts by that column and toggles the direction.
				// getSortAscend is false unless the current Sort step sorts the column ascending,
				// so the first double click sorts ascending and the next one descending.
				if (e.getClickCount() == 2) {
					int col = tableData.columnAtPoint(new Point(e.getX(), e
							.getY()));
					try {
						boolean lastSort = getSortAscend(tableData
								.getColumnName(col));
						sortColumn(col, !lastSort);
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					popMenu(e);
				}
				// 移动列
				if (!isMoveColumn) {
					return;
				}
				// A drag recorded by columnMoved becomes a step only here, on release, so one drag
				// makes one step rather than one per intermediate move.
				try {
					// Dropping a column onto the row-number position is not allowed. The grid is
					// redrawn from the step, which undoes the visual move. Exceptions here are
					// reported, the grid is redrawn from the step and the move state is reset.
					if (moveTo == COL_INDEX) {
						displayTable();
					} else if (moveFrom != moveTo) {
						doMoveColumn();
					}
					// The move state is cleared so the next drag starts with moveFrom unset.
					isMoveColumn = false;
					moveFrom = -1;
					moveTo = -1;
				} catch (Exception e1) {
					GM.showException(e1);
					displayTable();
					isMoveColumn = false;
					moveFrom = -1;
					moveTo = -1;
				}
			}

			public void mousePressed(MouseEvent e) {
				// Pressing a header selects that column. The header is disabled while the
				// row-number column is pressed and enabled again on a press elsewhere.
				int col = tableData.columnAtPoint(new Point(e.getX(), e.getY()));
				if (col > 0) {
					tableData.setColumnSelectionInterval(col, col);
				}
				header.setEnabled(col != COL_INDEX);
			}

		});
		tableData.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {
					public void columnAdded(TableColumnModelEvent e) {
					}

					public void columnMarginChanged(ChangeEvent e) {
					}

					// Every intermediate move of a drag arrives here. Only the first source index
					// is kept, while moveTo follows the latest target. For example, dragging
					// column 2 to 4 reports 2 to 3, then 3 to 4, leaving moveFrom 2 and moveTo 4.
					// Moves that start from the row-number column are ignored.
					public void columnMoved(TableColumnModelEvent e) {
						int f = e.getFromIndex();
						if (f == 0) {
							return;
						}
						isMoveColumn = true;
						if (moveFrom < 0) {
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
		tableData.setToolTipText(mm.getMessage("SheetCalculator.tableDataTip"));
		tableData.setClickCountToStart(1);
	}

	private void rqInit() {
		// The column header sits in a viewport whose preferred height is fixed at HEADER_HEIGHT,
		// whatever height the header renderers ask for.
		JScrollPane scroll = new JScrollPane(tableData);
		JViewport headerView = new JViewport() {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = HEADER_HEIGHT;
				return d;
			}
		};
		scroll.setColumnHeader(headerView);
		getContentPane().add(scroll, BorderLayout.CENTER);
		addInternalFrameListener(new CalculatorListener(this));
		// The frame does nothing by itself when closed. close() is where the save prompt, width
		// storing and dispose happen.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * 产生一个特殊的需要计算的表达式，用于计算其他步骤时使用
	 * 
	 * @return Step -- 伪表达式
	 */
	private Step newStep() {
		// Builds an anonymous Step whose expression is its own name and which has no editor. Its
		// type is read from the sheet's current step each time it is asked, so it reports whatever
		// step is current at that moment.
		Step tmpStep = new Step() {
			/**
			 * 返回伪表达式（实际上是一个名字，作用仅用于生成EtlSteps）
			 * 
			 * @return String
			 */
			public String getSPLExp() {
				return getName();
			}

			/**
			 * 返回伪步骤类型
			 * 
			 * @return String
			 */
			public String getType() {
				return step.getType();
			}

			public IStepEditor getEditor() {
				return null;
			}
		};
		return tmpStep;
	}

	/**
	 * 合并当前所有表达式，生成EtlSteps
	 * 
	 * @return EtlSteps
	 */
	public static EtlSteps newEtlSteps() {
		// Collects one getMidStep per open calculator sheet, in the order the application frame
		// lists its sheets. A step computed against the result can refer to any open sheet's data
		// by table name.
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
	 * Binds each step's name to its data as a context parameter, so expressions calculated in that
	 * context can reach sheet data by table name.
	 */
	private Context prepareContext(EtlSteps es) {
		Context context = new Context();
		List<Step> allSteps = es.getSteps();
		for(Step step : allSteps){
			context.setParamValue(step.getName(), step.getData());
		}
		return context;
	}

	/**
	 * 执行函数计算
	 * 
	 * @param stepDesc
	 *            String
	 * @throws Exception
	 */
	private void execute(String stepDesc) throws Exception {
		// Runs a step chosen from a menu or tool button: it picks the step object, lets its editor
		// fill it in against all open sheets, then computes it. The current step is reused when it
		// already has the requested type, except for the COMPUTE type. Otherwise a new instance is
		// created by reflection from Step.instanceName and given a fresh name chained to the
		// current step.
		String lastName = step.getName();// 用于设置lastName
		Step tmp;// 函数实例，需要执行计算的对象
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			// 当前步骤跟所要执行的计算步骤不一样（最新添加的步骤）
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			tmp.setName(getStepNewName(stepDesc));
		}

		EtlSteps es = newEtlSteps();

		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);
		// The editor gets the grid's data keyed by column, plus the selected column as its default
		// when one is selected.
		HashMap<String, List<Object>> dataMap = IdeUtil.getTableDataMap(tableData);
		int idCol = tableData.getSelectedColumn();
		String colName = null;
		if (idCol >= 0) {
			colName = tableData.getColumnName(idCol);
		}
		ise.setDefaultColumn(colName, dataMap, null);
		ise.setVisible(true);
		// Any answer other than YES from the editor ends the command with no change.
		if (ise.getOption() != JOptionPane.YES_OPTION) {
			return;
		}
		tmp = ise.getStep();
		// An Export step is appended to the chain, turned into a cell set and calculated in a
		// context holding every sheet's data. The cell set is reset in finally even when
		// calculation fails, and the sheet's own step is not changed.
		if (tmp instanceof Export) {
			es.add(tmp);
			PgmCellSet pcs = null;
			try {
				Context context = prepareContext(es);
				pcs = es.toSPLX();
				pcs.setContext(context);
				pcs.calculateResult();
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(this, mm.getMessage(
						"SheetCalculator.export", ex.getAbsolutePath()));
			} finally {
				if (pcs != null) {
					pcs.reset();
				}
			}
		} else {
			Context context = prepareContext(es);
			es.setParentContext(context);
			
			try {
				tmp.calcData(es); 
				// Group, Join and set operations open their result in a new sheet under a fresh
				// name. Every other step replaces this sheet's step, keeps its table name and
				// carries the selections captured by executeCmd.
				if (stepDesc.equals(Step.GROUP) || stepDesc.equals(Step.JOIN)
						|| stepDesc.equals(Step.SETOPERATOR)) {
					tmp.setName(getStepNewName(stepDesc));
					openResultSheet(tmp);
				} else {
					tmp.setName(getTableName());
					tmp.setSelections(selectedRows, selectedCols);
					setStep(tmp);
				}
			} catch (Exception x) { 
				tmp.setName(getTableName());
				tmp.setData(step.getData());
				step = tmp;
				throw x;
			}
		}
	}

	/**
	 * 计算并修改表格当前字段的值
	 * 
	 * @throws Exception
	 */
	private void doRun(int row, String field, String exp) throws Exception {
		// Applies an expression typed into a cell as a Run step chained to this sheet's step by
		// name. The result type is copied from the lightweight step newEtlSteps made for this
		// sheet. The step is computed against all open sheets and renamed to the table name, so
		// the sheet keeps its name when setStep records it. sortColumn, doRename, doInsertColumn
		// and doMoveColumn follow the same chain, compute and rename pattern.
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
	 * 根据注入cmd确定正序还是返序，对当前列进行排序
	 * 
	 * @param cmd
	 *            short
	 * @throws Exception
	 */
	private void doSort(short cmd) throws Exception {
		int selectedRowCount = tableData.getSelectedRowCount();
		// With several rows selected, only that block is sorted in place; otherwise the whole
		// table is sorted by the selected column. iPOP_SORT_ASCEND gives ascending, and any other
		// command gives descending.
		if (selectedRowCount > 1) {
			doSortSelectedRows(cmd);
			return;
		}
		Boolean sort = cmd == MenuCalculator.iPOP_SORT_ASCEND;
		sortColumn(tableData.getSelectedColumn(), sort);
	}

	/**
	 * 对指定的列进行排序
	 * 
	 * @param column
	 *            int 需要排序的列
	 * @param sort
	 *            boolean 是否正序
	 * @throws Exception
	 */
	private void sortColumn(int column, boolean sort) throws Exception {
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		// The column's header text is used as the sort field, so column must be a valid grid
		// column index.
		String sortColumn = tableData.getColumnName(column);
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
	 * 对选中若干行按列排序
	 * 
	 * @param type
	 *            short 排序命令
	 * @throws Exception
	 */
	private void doSortSelectedRows(short type) throws Exception {
		// Sorts only the selected block. The Sort runs in a private EtlSteps holding one step with
		// just the selected rows under this sheet's name, so other sheets are not part of this
		// calculation.
		String lastName = step.getName();
		EtlSteps es = new EtlSteps();
		Step baseStep = newStep();
		baseStep.setName(lastName);
		baseStep.setData(gatherWindowData(true));
		es.add(baseStep);
		Sort s = new Sort();
		s.setName("Sort");
		String field = currentField();
		Boolean sort = type == MenuCalculator.iPOP_SORT_ASCEND;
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
		// 刷新表格相关数据域
		int[] selectedRows = tableData.getSelectedRows();
		int start = selectedRows[0];
		int end = selectedRows[selectedRows.length - 1];
		// The sorted rows replace the block. After the block is deleted, rows are inserted at
		// start from last to first, so each insert pushes the earlier ones down and they end in
		// sorted order. For example, with rows 4..7 selected and sorted records 1..4, inserting
		// record 4, then 3, 2 and 1 at row 4 leaves 1, 2, 3, 4 in rows 4..7.
		tableData.deleteSelectedRows();
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = getFieldValues(record);
			tableData.insertRow(start, rowData);
		}
		tableData.resetIndex();
		tableData.setRowSelectionInterval(start, end);
		// The edited grid is then read back into a new step by tableContentChanged, so the partial
		// sort is recorded like a manual edit.
		tableContentChanged();
	}

	/**
	 * 判断当前输入的新字段是否与已有字段重名
	 * 
	 * @param name
	 *            String
	 * @param names
	 *            String[]
	 * @return boolean
	 */
	static public boolean isDuplicateName(String name, String[] names) {
		// Uses an exact, case-sensitive comparison, and returns false for an empty array.
		for (String field : names) {
			if (field.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 对当前列字段重命名
	 * 
	 * @throws Exception
	 */
	private void doRename() throws Exception {
		// Renames the selected field through a Rename step. Input that StringUtils.isValidString
		// rejects changes nothing. A name already among the current step's fields is refused with
		// a message.
		String msg = mm.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, currentField());
		if (!StringUtils.isValidString(newName)) {
			return;
		}
		// 字段重名提交检查
		if (isDuplicateName(newName, step.getFields())) {
			JOptionPane.showMessageDialog(this, mm
					.getMessage("public.duplicatename"));
			return;
		}
		Step tmp = new Rename();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("RENAME");
		EtlSteps es = newEtlSteps();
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
		Step last = es.get(r.getLastName());
		r.setResultType(last.getResultType());
		tmp = r;
		tmp.calcData(es);
		tmp.setName(getTableName());
		setStep(tmp);
	}

	/**
	 * 生成新表达式名称后缀
	 * 
	 * @param desc
	 *            String
	 * @return String
	 */
	String getStepNewName(String desc) {
		// Builds a name from desc in lowercase, made unique against every table name DFT reports,
		// through StringUtils.getNewName.
		String[] existsNames = DFT.getTableNames();
		String newName = StringUtils
				.getNewName(desc.toLowerCase(), existsNames);
		return newName;
	}

	/**
	 * 对当前列字段分组，结果在新网格中打开
	 * 
	 * @throws Exception
	 */
	private void doGroup() throws Exception {
		// Groups by the selected field with details kept and computes against all open sheets. The
		// result opens in a new sheet under a fresh name derived from Group, and this sheet's step
		// is left unchanged.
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
		Step last = es.get(g.getLastName());
		g.setResultType(last.getResultType());
		g.calcData(es);
		openResultSheet(g);
	}

	/**
	 * 在新的计算表单中打开结果，窗口为DFT或BTX
	 */
	private void openResultSheet(Step step) throws Exception {
		// The application frame decides where the result opens; any frame that is not an
		// AbstractBtx is cast to DFT.
		if (GV.appFrame instanceof AbstractBtx) {
			((AbstractBtx) GV.appFrame).openSheetFile(step);
		} else {
			((DFT) GV.appFrame).openSheetFile(step);
		}
	}

	/**
	 * 插入/追加字段，使用Alter步骤
	 * 
	 * @param isAppend
	 *            boolean - true追加，false插入
	 * @throws Exception
	 */
	private void doInsertColumn(boolean isAppend) throws Exception {
		// Builds a new column list from the grid's column order and applies it with an Alter step,
		// so the new field is created by the step rather than in the grid.
		Step tmp = new Alter();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("ALTER");
		EtlSteps es = newEtlSteps();
		Alter a = new Alter();
		a.setName("Alter");

		ArrayList<String> columns = new ArrayList<String>();
		int currentCol = tableData.getSelectedColumn();
		String[] existsNames = step.getFields();
		// All columns are copied, and a new "Field..." name is put at the selected column's
		// position. With append, all columns are copied and the new name goes last. The
		// row-number header is removed afterwards, so it never reaches the Alter step.
		if (currentCol >= 0 || isAppend) {
			Enumeration<TableColumn> tcs = tableData.getColumnModel()
					.getColumns();
			// Example with columns ID, A, B, C and B selected at index 2. Steps c=0 and c=1 copy
			// ID and A, c=2 adds the new name and then B, and c=3 copies C. That gives ID, A, new,
			// B, C before ID is removed. The enumeration is in view order, so columns dragged in
			// the grid keep their moved places.
			for (int c = 0; tcs.hasMoreElements(); c++) {
				if (c < currentCol || isAppend) {
					TableColumn tc = tcs.nextElement();
					columns.add((String) tc.getIdentifier());
				} else {
					// The new field goes before the selected column, which is kept with the rest.
					if (c == currentCol) {
						columns.add(StringUtils.getNewName("Field", existsNames));
					}
					TableColumn tc = tcs.nextElement();
					columns.add((String) tc.getIdentifier());
				}
			}
			// 追加时新字段放在最后
			if (isAppend) {
				columns.add(StringUtils.getNewName("Field", existsNames));
			}
		} else {
			columns.add(StringUtils.getNewName("Field", existsNames));
		}
		columns.remove(INDEX_NAME);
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
	 * Moves the selected rows one place up or down inside the grid. A negative result from shiftUp
	 * or shiftDown records no step.
	 */
	private void doShiftRow(short cmd) throws Exception {
		int result = 0;
		tableData.acceptText();
		if (cmd == MenuCalculator.iSHIFT_ROW_UP) {
			result = tableData.shiftUp();
		} else {
			result = tableData.shiftDown();
		}
		if (result >= 0) {
			tableContentChanged();
		}

	}

	/**
	 * Moves the selected field one place left or right by rebuilding the column list and applying
	 * it as a New step. Nothing happens with no selection or with the row-number column selected.
	 * Nothing happens either for left at column 1 or for right at the last column.
	 */
	private void doShiftCol(short cmd) throws Exception {
		int currentCol = tableData.getSelectedColumn();
		if (currentCol < 1) {
			return;
		}
		int columnCount = tableData.getColumnCount();
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT && currentCol == 1) {
			return;
		}
		if (cmd == MenuCalculator.iSHIFT_COL_RIGHT
				&& currentCol == columnCount - 1) {
			return;
		}
		String currentName = tableData.getColumnName(currentCol);
		ArrayList<String> columns = new ArrayList<String>();
		Enumeration<TableColumn> tcs = tableData.getColumnModel().getColumns();
		while (tcs.hasMoreElements()) {
			TableColumn tc = tcs.nextElement();
			columns.add((String) tc.getIdentifier());
		}
		// Example with ID, A, B, C and B at index 2 shifted right: removing B gives ID, A, C, and
		// inserting at 3 gives ID, A, C, B. The new index 3 becomes the selected column, so the
		// selection follows the field.
		columns.remove(currentName);
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT) {
			currentCol--;
			columns.add(currentCol, currentName);
		} else {
			currentCol++;
			columns.add(currentCol, currentName);
		}
		int[] rows = tableData.getSelectedRows();
		int[] cols = { currentCol };
		doMoveColumn(rows, cols, columns);
	}

	/**
	 * 调整表格列顺序
	 * 
	 * @throws Exception
	 */
	private void doMoveColumn() throws Exception {
		// Reads the column order after a header drag, which the column model already shows, and
		// keeps the grid's current selections.
		ArrayList<String> columns = new ArrayList<String>();
		Enumeration<TableColumn> tcs = tableData.getColumnModel().getColumns();
		while (tcs.hasMoreElements()) {
			TableColumn tc = tcs.nextElement();
			columns.add((String) tc.getIdentifier());
		}
		int[] rows = tableData.getSelectedRows();
		int[] cols = tableData.getSelectedColumns();
		doMoveColumn(rows, cols, columns);
	}

	private void doMoveColumn(int[] rows, int[] cols,
			ArrayList<String> columns) throws Exception {
		// Applies a column order as a New step whose expressions are the field names in that
		// order, after the row-number column name is removed. rows and cols become the step's
		// selections, so displayTable restores them after the rebuild.
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();
		New n = new New();
		n.setName("NEW");
		columns.remove(INDEX_NAME);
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
	 * 判断字段是否为当前排序字段
	 * 
	 * @param col
	 *            String
	 * @return boolean
	 */
	private boolean isSortColumn(String col) {
		// Only a Sort as the current step marks columns; after any other step no header shows an
		// arrow.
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
	 * 上一步骤为sort时获取当前排序的顺序
	 * 
	 * @param col
	 *            String
	 * @return boolean
	 */
	private boolean getSortAscend(String col) {
		// Returns the direction stored for col in the current Sort step. It returns false when the
		// step is not a Sort or does not sort by col, which makes the header double click start
		// with ascending.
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
	public String getTableName(){
		return tableName;
	}

	private int getExportType() {
		// Chooses an export type code from the file extension. 4 is the fallback, which save
		// handles as writing to a database table named by filePath.
		if (filePath.endsWith(Consts.TYPE_TXT)) {
			return 5;
		}
		if (filePath.endsWith(Consts.TYPE_CSV)) {
			return 6;
		}
		if (filePath.endsWith(Consts.TYPE_XLS)
				|| filePath.endsWith(Consts.TYPE_XLSX)) {
			return 7;
		}
		if (filePath.endsWith(Consts.TYPE_BTX)) {
			return 2;
		}
		return 4;
	}

	/**
	 * 保存当前的计算网格信息
	 * 
	 * @return boolean
	 */
	public boolean save() {
		// A path with no dot has no extension, so the user is asked for a file first. saveAs sets
		// a .txt path and then calls back here.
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
			// Any type except 4 writes to filePath as a file. Type 4 writes to the table named by
			// filePath in DFT's active data source, and refuses a file name with a dot past its
			// first character, such as sales.json.
			if (type != 4) {
				e.setFileName(filePath);
			} else {
				File f = new File(filePath);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ " + fileName
							+ " ]");
				}
				e.setDBName(DFT.getActiveDS());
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

			// Primary-key positions from the step's data structure are mapped to field names, so
			// the export carries keys when the structure defines any.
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
			// The context is prepared before the export step is added, so only the sheets' data
			// are bound as parameters. The cell set is reset in finally whether or not calculation
			// succeeds.
			EtlSteps es = newEtlSteps();
			Context context = prepareContext(es);
			es.add(e);
			pcs = es.toSPLX();
			pcs.setContext(context);
			pcs.calculateResult();
			// Only a successful export clears the changed flag. Errors are passed to
			// GM.showException and save returns false.
			isDataChanged = false;
			refresh();
			return true;
		} catch (Exception x) {
			GM.showException(x);
		} finally {
			if (pcs != null) {
				pcs.reset();
			}
		}
		return false;
	}

	/**
	 * 弹出另存对话框,由用户选择文件名和路径，文件保存为txt格式
	 * 
	 * @return boolean
	 */
	public boolean saveAs() {
		// If no separator or dot is found, the default name is empty.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		// With separator / the path /data/sales.csv suggests sales, the part between the last
		// separator and the last dot.
		int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}

		// The dialog offers txt files, and the chosen path is made to end in .txt, which
		// getExportType maps to a text export.
		String tmpExt = "txt";
		
		File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory, mm
				.getMessage("label.saveas"), defaultName, GV.appFrame);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		// The chosen folder is remembered for the next file dialog.
		GV.lastDirectory = saveFile.getParent();
		// The check includes the dot, so a name ending in "txt" without a dot is given the
		// extension too.
		if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}

		// When GM.canSaveAsFile returns false, nothing is renamed or saved.
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		// The sheet takes the new path before save runs. Since the path now has a dot, save
		// exports instead of coming back here.
		changeFileName(sfile);
		return save();
	}

	/**
	 * 关闭当前计算网格
	 * 
	 * @return boolean
	 */
	public boolean close() {
		// Asks before closing only when data changed. Yes closes only if save succeeds, No closes
		// without saving, and Cancel or dismissing the dialog keeps the sheet open. A sheet that
		// closes stores its column widths and is disposed.
		boolean closed = true;
		if (isDataChanged) {
			// 文件已修改，是否要保存修改？
			String t1 = getTableName() + mm.getMessage("sheetexportconfig.asksave2");
			String t2 = mm.getMessage("label.save");
			int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				closed = save();
				break;
			case JOptionPane.NO_OPTION:
				closed = true;
				break;
			default:
				closed = false;
			}
		}
		if (closed) {
			storeFieldsWidth();
			dispose();
		}
		return closed;
	}

	public boolean isDataChanged() {
		return isDataChanged;
	}

	public void setDataChanged() {
		isDataChanged = true;
	}

	public static String getStepDescription(short menuId) {
		// Maps a menu command id to a step type. Ids with no mapping give null, and executeCmd
		// then tries Step.cmd2Type.
		String cmdDesc = null;
		switch (menuId) {
		case MenuCalculator.iSETOPERATOR:
			cmdDesc = Step.SETOPERATOR;
			break;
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
		case 1360:
			cmdDesc = Step.TEXT;
			break;
		case 1363:
			cmdDesc = Step.TABLE;
			break;
		case 1361:
			cmdDesc = Step.EXCEL;
			break;
		case 1362:
			cmdDesc = Step.BTX;
			break;
		case 1008:
		case 1370:
			cmdDesc = Step.EXPORT;
			break;
		default:
			break;
		}
		return cmdDesc;
	}

	/**
	 * 打开查询替换窗口
	 */
	public void dialogSearch(boolean replace) {
		// Any open search dialog is hidden, and a new one is created each time. It is titled with
		// the matching menu item's text and bound to this sheet in search or replace mode.
		if (searchDialog != null) {
			searchDialog.setVisible(false);
		}
		short cmd;
		if (replace) {
			cmd = MenuCalculator.iREPLACE;
		} else {
			cmd = MenuCalculator.iSEARCH;
		}
		JMenuItem mi = ((MenuBase) GV.appMenu).getMenuItem(cmd);
		String stitle = mi.getText();
		searchDialog = new DialogSearch(stitle);
		searchDialog.setControl(this, replace);
		searchDialog.setVisible(true);
	}

	/**
	 * 按照cmd操作函数编号响应对应的操作
	 * 
	 * @param cmd
	 *            short
	 */
	public void executeCmd(short cmd) throws Exception {
		// Selections are captured before any command changes the grid, so getStep and the steps
		// built by execute see the selection the user acted on.
		selectedRows = tableData.getSelectedRows();
		selectedCols = tableData.getSelectedColumns();
		switch (cmd) {
		case MenuCalculator.iSOURCEDATA:// 编辑当前步骤
			// The current step's own editor runs against an empty step chain. The edited step is
			// then computed, the file path follows its new source, and setStep records the result.
			EtlSteps es = new EtlSteps();
			IStepEditor ise = step.getEditor();
			ise.setStep(es, step);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.YES_OPTION) {
				return;
			}
			Step tmpstep = ise.getStep();
			tmpstep.calcData(es);
			// 同步数据源的文件名
			resetFilePath(tmpstep);
			setStep(tmpstep);
			return;
		case MenuCalculator.iTABLENAME:
			// The new name must differ from every table name DFT reports. The rename goes through
			// setTableName and adds no undo entry.
			String msg = mm.getMessage("sheetcalculator.inputTableName");
			String newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName)) {
				return;
			}
			if (isDuplicateName(newName, DFT.getTableNames())) {
				JOptionPane.showMessageDialog(this, mm.getMessage("public.duplicatename"));
				return;
			}
			setTableName(newName);
			return;
		case MenuCalculator.iINSERT_ROW: // 插入空行
			// Inserts a row with null data at each selected index in turn, then selects the first
			// of them. The edited grid becomes a new step.
			int[] rows = tableData.getSelectedRows();
			if (rows == null || rows.length <= 0) {
				return;
			}
			for (int i = 0; i < rows.length; i++) {
				tableData.insertRow(rows[i], null); 
			}
			tableData.selectRow(rows[0]); 
			tableContentChanged();
			return;
		case MenuCalculator.iAPPEND_ROW: // 追加空行
			// Appends as many rows as are selected, or one row when none is selected.
			rows = tableData.getSelectedRows();
			if (rows == null || rows.length <= 0) {
				tableData.addRow(false);
			} else {
				for (int i = 0; i < rows.length; i++) {
					tableData.addRow(false);
				}
			}
			tableContentChanged(); 
			return;
		case MenuCalculator.iPASTE: // 粘贴
			paste();
			return;
		case MenuCalculator.iINSERT_COL: // 插入新字段
			doInsertColumn(false);
			return;
		case MenuCalculator.iAPPEND_COL: // 追加新字段
			doInsertColumn(true);
			return;
		case MenuCalculator.iDELETE_ROW: // 删除选定行
			if (tableData.deleteSelectedRows()) {
				tableContentChanged();
			} else// 提示必须选择操作行
			{
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
						"SheetCalculator.selectrow"));
			}
			return;
		case MenuCalculator.iDELETE_COL: // 删除选定列
			int col = tableData.getSelectedColumn();
			// Column 0 is the row-number column and cannot be deleted, and -1 means no column is
			// selected.
			if (col <= 0) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
						"SheetCalculator.selectcol"));
				return;
			}
			TableColumn aColumn = tableData.getColumn(col);
			tableData.deleteColumn(aColumn); 
			// 删除列后恢复选定状态
			tableData.selectRows(selectedRows);
			if (col >= tableData.getColumnCount()) {
				tableData.selectCol(tableData.getColumnCount() - 1);
			} else {
				tableData.selectCols(selectedCols);
			}
			tableContentChanged();
			return;
		case MenuCalculator.iCOPY: // 复制行数据
		case MenuCalculator.iCUT: // 剪切行数据
			// Copy and cut put the selected block's text on the clipboard, and cut then deletes
			// the selected rows.
			String blockData = tableData.getBlockData();
			GM.clipBoard(blockData);
			if (cmd == MenuCalculator.iCUT) {
				if (tableData.deleteSelectedRows()) {
					tableContentChanged();
				}
			}
			return;
		case MenuCalculator.iSEARCH:
			dialogSearch(false);
			return;
		case MenuCalculator.iREPLACE:
			dialogSearch(true);
			return;
		case MenuCalculator.iUNDO:
			undo();
			return;
		case MenuCalculator.iREDO:
			redo();
			return;
		case MenuCalculator.iSHIFT_ROW_UP:
		case MenuCalculator.iSHIFT_ROW_DOWN:
			doShiftRow(cmd);// 上移，下移
			return;
		case MenuCalculator.iSHIFT_COL_LEFT:
		case MenuCalculator.iSHIFT_COL_RIGHT:
			doShiftCol(cmd);
			return;
		case MenuCalculator.iPOP_SORT_ASCEND:
		case MenuCalculator.iPOP_SORT_DESCEND: // 排序
			doSort(cmd);
			return;
		case MenuCalculator.iPOP_GROUP: // 分组
			doGroup();
			return;
		case MenuCalculator.iPOP_RENAME: // 改名
			doRename();
			return;
		default:
			// Other ids go to execute when they name a step type, checked first through
			// getStepDescription and then through Step.cmd2Type. Ids matching neither do nothing.
			String stepDesc = getStepDescription(cmd);
			if (stepDesc == null) { // 工具栏按钮用步骤的命令号
				stepDesc = Step.cmd2Type(cmd);
			}
			if (stepDesc != null) {
				execute(stepDesc);
			}
			return;
		}
	}

	private void paste() { 
		// Pastes clipboard text as rows, and the matrix must have as many columns as the grid,
		// row-number column included. Rows are written from the selected row down, overwriting
		// existing rows and appending past the end. With row 2 selected, 4 rows in the grid and 3
		// pasted rows, rows 2 and 3 are overwritten and one row is appended. With no selection
		// every pasted row is appended.
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
					"SheetCalculator.copyrow"));
			return;
		}
		try { 
			tableData.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			if (m.getColSize() != tableData.getColumnCount()) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
						"SheetCalculator.differentds"));
				return;
			}
			int count = m.getRowSize();
			int from = tableData.getSelectedRow(); 
			int rows = tableData.getRowCount();
			for (int i = 0; i < count; i++) { 
				if (from < 0) {
					tableData.addRow(m.getRow(i));
				} else {
					int row = from + i;
					if (row < rows) {
						Object[] values = m.getRow(i);
						for(int c = 0; c < values.length; c++){
							// Values go straight into tableData.data, bypassing the overridden
							// setValueAt. Pasted text beginning with = is therefore not run, and
							// the whole paste records one step at the end.
							tableData.data.setValueAt(values[c], row, c);
						}
					} else {
						tableData.addRow(m.getRow(i));
					}
				}
			}
			// 粘贴到表格中，表格创建新行后，原来的序号列的序号没有同步刷新 
			if (from >= 0) {
				tableData.resetIndex();
			}
			tableContentChanged();
			return;
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public String getFileName() {
		return filePath;
	}

	public String getSheetTitle() {
		return getTableName();
	}

	private String getNodeFileName() {
		// The config key for this sheet's widths is filePath passed through IdeUtil.getLegalName,
		// so widths follow the path, not the table name.
		return IdeUtil.getLegalName(filePath);
	}

	public JTableEx getTableData() {
		return tableData;
	}

	/**
	 * 收集当前计算网格中信息，生成新表
	 * 
	 * @return Table
	 */
	private Table gatherWindowData(boolean gatherSelected) {
		// Reads the grid back into a new Table with the field names in grid order, skipping the
		// row-number column. String values, such as text typed into cells, are parsed with
		// Variant.parseDirect, and other values are kept as they are. With gatherSelected, only
		// the span from the first to the last selected row is read: rows 2..4 give start 2 and end
		// 5. That mode needs at least one selected row.
		int cols = tableData.getColumnCount();
		String[] fieldNames = new String[cols - 1];
		for (int c = 1; c < cols; c++) {
			fieldNames[c - 1] = tableData.getColumnName(c);
		}
		Table table = new Table(fieldNames);
		int rows = tableData.getRowCount();
		int start = 0;
		int end = rows;
		if (gatherSelected) {
			int[] selectedRows = tableData.getSelectedRows();
			start = selectedRows[0];
			end = selectedRows[selectedRows.length - 1] + 1;
		}
		for (int r = start; r < end; r++) {
			Object[] rowData = new Object[cols - 1];
			for (int c = 1; c < cols; c++) {
				Object obj = tableData.data.getValueAt(r, c);
				if (obj instanceof String) {
					String str = (String) obj;
					obj = Variant.parseDirect(str);
				}
				rowData[c - 1] = obj;
			}
			table.newLast(rowData);
		}
		return table;
	}

	/**
	 * 标志表格数据已被修改，需要存盘
	 */
	public void tableContentChanged() {
		// Turns direct grid edits into a step. The whole grid is read back into a deep clone of
		// the current step, keeping its settings but replacing its data and selections, and
		// setStep records it.
		Table table = gatherWindowData(false);
		Step gstep = (Step) step.deepClone();
		gstep.setSelections(tableData.getSelectedRows(), tableData
				.getSelectedColumns());
		gstep.setData(table);
		setStep(gstep);
	}

	/**
	 * 根据步骤的数据源同步文件路径及窗口标题
	 * 
	 * @param tmp
	 *            Step
	 */
	private void resetFilePath(Step tmp) {
		// Only DataText, DataBtx and DataExcel steps give a file name, and a DataTable gives its
		// table. Other steps leave filePath as it was, and the title is set from filePath either
		// way.
		if (tmp instanceof DataText) {
			filePath = ((DataText) tmp).getFileName();
		} else if (tmp instanceof DataBtx) {
			filePath = ((DataBtx) tmp).getFileName();
		} else if (tmp instanceof DataExcel) {
			filePath = ((DataExcel) tmp).getFileName();
		} else if (tmp instanceof DataTable) {
			filePath = ((DataTable) tmp).getTable();
		}
		setTitle(filePath);
	}

	/**
	 * 存盘时文件名被修改，同步该表格文件名
	 * 
	 * @param newName
	 */
	public void changeFileName(String newName) {
		// The live menu entry moves from the old path to the new one before filePath changes.
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		filePath = newName;
	}

	public void setSheetTitle(String gridName) {

	}

	public ICellSet getCellSet() {

		return null;
	}

	public void setCellSet(Object cellSet) {

	}

	public void setChanged(boolean isChanged) {
		this.isDataChanged = isChanged;
	}

	private void refreshEditValue() {
		// Shows the selected cell's value in GVSpl.panelValue.tableValue; nothing happens when no
		// cell is selected.
		int row = tableData.getSelectedRow();
		int col = tableData.getSelectedColumn();
		if (row >= 0 && col >= 0) {
			Object editVal = tableData.getValueAt(row, col);
			GVSpl.panelValue.tableValue.setValue(editVal, false);
		}
	}

	public void refresh() {
		// Only a MenuCalculator application menu is updated, and the tool bar is then cast to
		// ToolBarCalculator.
		if (!(GV.appMenu instanceof MenuCalculator)) {
			return;
		}
		// 1.Menu
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		ToolBarCalculator tb = (ToolBarCalculator) GV.appTool;
		boolean en = isDataChanged();
		// Menu item and tool button id 50 follow the changed flag.
		mc.setMenuEnabled((short) 50, en);
		tb.setButtonEnabled((short) 50, en);
		// Source editing is enabled only when the current step's class name starts with Data, such
		// as DataText.
		en = step.getClass().getSimpleName().startsWith("Data");
		mc.setMenuEnabled(MenuCalculator.iSOURCEDATA, en);
		tb.setButtonEnabled(MenuCalculator.iSOURCEDATA, en);
		mc.setMenuEnabled(MenuCalculator.iUNDO, canUndo());
		tb.setButtonEnabled(MenuCalculator.iUNDO, canUndo());
		mc.setMenuEnabled(MenuCalculator.iREDO, canRedo());
		tb.setButtonEnabled(MenuCalculator.iREDO, canRedo());
		GV.toolWin.changeFileName(this, getSheetTitle());
		GV.appFrame.resetTitle();
		refreshEditValue();
	}

	public boolean submitEditor() {
		return true;
	}
	
	public ImageIcon getSheetImageIcon(){
		return step.getImageIcon();
	}
	
	public boolean undo() {
		if(undoManager.canUndo()){
			// After undo the current step may be of another kind, so the file path and title are
			// synced from it before menus are refreshed.
			undoManager.undo();
			// 由DataStep节点，计算新格子后，节点类型就会变，所以应该由此来取文件名
			resetFilePath(step);
			refresh();
			return true;
		}
		return false;
	}
	
	public boolean canUndo(){
		return undoManager.canUndo();
	}

	public boolean redo(){
		if(undoManager.canRedo()){
			// Redo syncs the file path and refreshes the same way undo does.
			undoManager.redo();
			resetFilePath(step);
			refresh();
			return true;
		}
		return false;
	}

	public boolean canRedo(){
		return undoManager.canRedo();
	}
	
	public String toString() {
		return filePath;
	}
}
