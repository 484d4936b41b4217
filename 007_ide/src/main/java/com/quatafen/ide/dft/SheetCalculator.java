/*
 * Shows the data of one ETL step as an editable Swing table inside an internal frame, and turns
 * each user action (cell edit, sort, rename, column insert or move, row edit, paste) into a new
 * Step computed from the current one. New steps are computed against an EtlSteps set gathered from
 * every open calculator sheet, so a step can name any sheet's table as its source by that sheet's
 * table name. Each resulting step goes through setStep, which wraps it in an AtomicCalculator for
 * the undo manager and refreshes menus. Steps that deliver a cursor are shown page by page through
 * a spinner and are read-only. Saving builds an Export step, turns the step set into an SPL cell
 * set and runs it.
 */
package com.quatafen.ide.dft;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;
import com.quatafen.common.Matrix;
import com.quatafen.common.MessageManager;
import com.quatafen.common.SegmentSet;
import com.quatafen.common.Sentence;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.dft.dialog.DialogSearch;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.DialogExport;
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
import java.awt.GridBagLayout;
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
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 数据计算表单窗口
 *
 */
public class SheetCalculator extends IPrjxSheet implements IEditSheet {
	private static final long serialVersionUID = 123456789L;

	/**
	 * Config node that holds the remembered column widths of each file; loadFieldsWidth and
	 * storeFieldsWidth switch to it and then restore the node that was current before.
	 */
	private static String NODE_FIELDSWIDTH = "FIELDS_WIDTH";

	/**
	 * 语言资源
	 */
	private static MessageManager mm = DftMessage.get();

	/**
	 * 选中单元格的颜色
	 */
	public static Color SELECTED_BACK_COLOR = new Color(153, 153, 102);
	/**
	 * 打开表的标识
	 */
	public static String OPEN_TABLE = "_OPEN_TABLE_";
	/**
	 * 特殊打开的标识
	 */
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";

	/**
	 * Source path or table name of the sheet; save picks the export type from its extension, it
	 * keys the width settings, and resetFilePath and changeFileName replace it.
	 */
	String filePath;
	/**
	 * Name this sheet's step is known by among all sheets; new steps read the old name as their
	 * lastName and are renamed to this value after calcData so they take this sheet's place.
	 */
	String tableName;

	/**
	 * 搜索浮动窗口
	 */
	transient DialogSearch searchDialog = null;
	/**
	 * 内容编辑是否修改
	 */
	transient boolean isDataChanged = false;

	/**
	 * 撤销管理器
	 */
	transient UndoManager undoManager = new UndoManager();

	/**
	 * 当前步骤
	 */
	transient Step step;

	/**
	 * 当前显示的数据序列
	 */
	transient Sequence stepData = null;

	/**
	 * Column widths keyed by lower-cased field name, filled from the config file, from a
	 * content-based guess in doSetStep, and from column resizes.
	 */
	transient HashMap<String, Integer> fieldsWidth = new HashMap<String, Integer>();

	/**
	 * Rows and columns captured at the start of executeCmd; getStep and execute copy them into
	 * steps so the selection survives the table being rebuilt.
	 */
	transient int[] selectedRows = null;

	transient int[] selectedCols = null;

	/**
	 * Selection state last reported by the table; refresh passes it to the menu, and cursor mode
	 * resets it to 0.
	 */
	transient byte selectState = (byte) 0;

	/**
	 * 编辑的单元格区域
	 */
	transient int editRow = -1;
	/**
	 * Both stay -1 until a cell is chosen; refreshEditValue does nothing while either is negative,
	 * and the selection getters fall back to them when the table reports no selection.
	 */
	transient int editCol = -1;

	/**
	 * Paging bar, used only for cursor steps; doSetStep removes it from the content pane for steps
	 * that hold their data in memory.
	 */
	JPanel panelCursor = new JPanel(new GridBagLayout()); // *** Cursor 界面
	JLabel labelGoto = new JLabel("跳到第 ");
	/**
	 * The maximum of 10000 is replaced by the real page count whenever showPage recounts the rows.
	 */
	SpinnerNumberModel snmGoto = new SpinnerNumberModel(1, 1, 10000, 1);
	JSpinner jSGoto = new JSpinner(snmGoto);
	JLabel labelGoto2 = new JLabel(" 页/共 ");
	JLabel labelTotal = new JLabel("1");

	/**
	 * Set around every programmatic change of the spinner so its change listener does not start a
	 * second showPage.
	 */
	transient boolean initing = false;
	/**
	 * Rows fetched per page in cursor mode.
	 */
	transient long pageRows = ConfigOptions.iRowCount.intValue(); // 每页行数
	/**
	 * Cursor of the current step in cursor mode; showPage rewinds it before each read, because
	 * skip and fetch move it forward.
	 */
	transient ICursor dispCursor = null;

	/**
	 * 通知MainFrame单元格的位置变化的监听器
	 */
	CellPositionListener cpl = null;

	/**
	 * The listener is told of every edit-cell change, after the value panel has been refreshed.
	 */
	public void setCellPositionListener(CellPositionListener listener) {
		cpl = listener;
	}

	/**
	 * 表格控件单击、编辑事件处理
	 */
	SequenceControl scData = new SequenceControl() {
		private static final long serialVersionUID = 1L;

		/**
		 * 处理双击事件，双击列标题时按该列排序
		 */
		@Override
		public void evDoubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Row 0 is the header row; sorting by double-click is offered only when the data is
			// not paged from a cursor.
			if (row == 0 && !step.isCursor()) {
				doubleClickedColumn(col);
				return;
			}
		}

		// Decides whether an edit really changes the cell. Two strings compare as text, and an old
		// blank string counts as changed only when the new one is a valid string. Otherwise typed
		// text is parsed first, so an old Integer 5 and typed "5" compare equal and no step is
		// made. An empty cell counts as changed unless the new value is null or "".
		@Override
		protected boolean evItemDataChanged(int row, int column,
				Object newValue) {
			Object oldValue = getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue)) {
					return !oldValue.equals(newValue);
				} else
					return StringUtils.isValidString(newValue);
			} else if (oldValue != null) {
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

		/**
		 * 单元格编辑确认
		 */
		@Override
		public void setValueAt(Object value, int row, int col) {
			// Unchanged edits stop here, so they create no undo step.
			if (!evItemDataChanged(row, col, value))
				return;
			// Only String input is handled below; a value of any other type leaves the cell as it
			// was.
			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = scData.getColumnName(col);
					// "==" runs the expression for every row (row -1) and "=" for the edited row
					// only; for example "=price*2" calls doRun(row, field, "price*2"). doRun
					// replaces the whole step, so the cell itself is not written.
					if (str.startsWith("==")) {
						String exp = str.substring(2);
						doRun(-1, field, exp);
						return;
					} else if (str.startsWith("=")) {
						String exp = str.substring(1);
						doRun(row, field, exp);
						return;
					} else {
						// Any other text becomes a typed value, for example a number or a date,
						// through Variant.parseDirect.
						value = Variant.parseDirect((String) value);
					}
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
				super.setValueAt(value, row, col);
				// The cell is written first and then tableContentChanged folds the table content
				// into a new step, so the edit can be undone.
				tableContentChanged();
			}
		}

		/**
		 * 如果是Cursor类型，则不需要右键菜单
		 */
		public void evMouseReleased(MouseEvent e, int clickPlace) {
			// Only the right button (BUTTON3) opens a menu.
			if(e.getButton()!=MouseEvent.BUTTON3){
				return;
			}
			if (!step.isCursor()) {
				popMenu(e, clickPlace);
			}
		}

		/**
		 * 区域被选定后的事件
		 */
		public void evRegionSelect(byte st, Vector<Object> selectedAreas, Vector<Integer> selectedRows,
				Vector<Integer> selectedColumns, boolean selectedAll) {
			// The first cell of the first selected area becomes the edit cell that the menu
			// commands act on.
			selectState = st;
			if (selectedAreas != null && selectedAreas.size() > 0) {
				Area area = (Area) selectedAreas.get(0);
				editRow = area.getBeginRow();
				editCol = area.getBeginCol();
			}
			refresh();
		}

		/**
		 * 编辑单元格变化后
		 */
		@Override
		public void evEditCellChanged(int row, int col) {
			editRow = row;
			editCol = col;
			refreshEditValue();
			if (cpl != null) {
				cpl.editCellChanged(row, col);
			}
		}

		@Override
		public void evColumnResized(Vector<Integer> resizedCols, float newWidth) {
			// Any resize re-reads the widths of all columns, not only of the resized ones.
			fetchFieldWidth();
		}
	};
	public SequenceControl getSequenceControl() {
		return scData;
	}
	
	private void resetCursor() {
		dispCursor.reset();
	}

	/**
	 * 显示数据
	 */
	void showPage(boolean calcPageSize) {
		// With no cursor there is nothing to page, so only menus and title are refreshed.
		if (dispCursor == null) {
			refresh();
			return;
		}
		resetCursor();

		long dispPage = ((Number) jSGoto.getValue()).intValue();
		if (calcPageSize) {
			// skip() with no count reads to the end and returns the number of rows, so the cursor
			// is rewound again. Example: 2500 rows at 1000 per page gives 2 full pages plus a
			// remainder of 500, so 3 pages.
			long totalRow = dispCursor.skip();
			resetCursor();
			long pageSize = totalRow / pageRows;
			long left = totalRow % pageRows;
			if (left > 0) {
				pageSize++;
			}
			// 如果dispPage大于pageSize,说明当前显示页（dispPage）太大
			if (dispPage > pageSize) {
				dispPage = pageSize;// 显示最后一页
				initing = true;
				jSGoto.setValue((int) dispPage);
				initing = false;
			}
			labelTotal.setText(pageSize + "");
			initing = true;
			snmGoto.setMaximum((int) pageSize);
			initing = false;
		}

		// Example: page 3 at 1000 rows per page skips 2000 rows and fetches rows 2001 to 3000.
		long skip = (dispPage - 1) * pageRows;
		skip = dispCursor.skip(skip);
		stepData = dispCursor.fetch((int) pageRows);

		displayTable();
		refresh();
	}

	/**
	 * 第一页
	 */
	public void firstPage() {
		// Nothing happens when page 1 is already shown; initing keeps the spinner listener quiet
		// so showPage runs only once.
		int page = ((Number) jSGoto.getValue()).intValue();
		if (page == 1)
			return;

		initing = true;
		jSGoto.setValue(1);
		initing = false;
		showPage(false);
	}

	public int currentPage() {
		return ((Number) jSGoto.getValue()).intValue();
	}

	/**
	 * Reads the count back from the label that showPage(true) fills.
	 */
	public int getPageCount() {
		return Integer.parseInt(labelTotal.getText());
	}

	/**
	 * 下一页
	 */
	public boolean nextPage() {
		// Wraps around: on the last page it moves to page 1 and returns false. Example: with 3
		// pages, on page 3 page becomes 0 and then 0 + 1 = 1.
		boolean normalNext = true;
		int page = ((Number) jSGoto.getValue()).intValue();
		int pageSize = Integer.parseInt(labelTotal.getText());
		if (page == pageSize) {
			page = 0;
			normalNext = false;
		}

		initing = true;
		jSGoto.setValue(page + 1);
		initing = false;
		showPage(false);
		return normalNext;
	}

	/**
	 * 上一页
	 */
	public void previousPage() {
		// Wraps around the other way: on page 1 it moves to the last page, since page becomes
		// count + 1 before one is subtracted.
		int page = ((Number) jSGoto.getValue()).intValue();
		if (page == 1) {
			int pageSize = Integer.parseInt(labelTotal.getText());
			page = pageSize + 1;
		}

		initing = true;
		jSGoto.setValue(page - 1);
		initing = false;
		showPage(false);
	}

	/**
	 * 最后一页
	 */
	public void lastPage() {
		// Nothing happens when the last page is already shown.
		int page = ((Number) jSGoto.getValue()).intValue();
		int pageSize = Integer.parseInt(labelTotal.getText());
		if (page == pageSize)
			return;

		initing = true;
		jSGoto.setValue(pageSize);
		initing = false;
		showPage(false);
	}

	/**
	 * 设置语言
	 */
	private void resetLangText() {
		// Replaces the fixed label texts set at construction with the localized ones.
		labelGoto.setText(mm.getMessage("sheetbrowser.goto"));
		labelGoto2.setText(mm.getMessage("sheetbrowser.goto2"));
	}

	/**
	 * 弹出右键
	 * 
	 * @param e
	 * @param clickPlace
	 */
	private void popMenu(MouseEvent e, int clickPlace) {
		// The clicked cell becomes the edit cell, so the menu texts and the commands they start
		// refer to the cell under the mouse.
		int row = scData.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = scData.columnAtPoint(new Point(e.getX(), e.getY()));

		editRow = row;
		editCol = col;

		JPopupMenu pop = new JPopupMenu();
		MenuCalculator mc = (MenuCalculator) GV.appMenu;

		JMenuItem mi;
		// clickPlace decides the menu: 3 and 4 as their comments say, 1 a row-and-column menu; any
		// other value shows no menu.
		if (clickPlace == 3) { // 空白区
			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_UP);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_DOWN);
			pop.add(mi);

			pop.addSeparator();

			mi = mc.cloneMenuItem(MenuCalculator.iCOPY);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iCUT);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iPASTE);
			pop.add(mi);

		} else if (clickPlace == 4) { // 列标题
			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_LEFT);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_RIGHT);
			pop.add(mi);

			pop.addSeparator();

			// Columns whose first row holds a Sequence or a record cannot be sorted, so no sort
			// items are offered for them.
			if (!isDetailColumn(col)) {
				// The suffix picks a different message key when a contiguous block of several rows
				// is selected.
				String suffix = getPopSuffix();
				mi = getPopMenu(MenuCalculator.iPOP_SORT_ASCEND, "pop.sortAscend"
						+ suffix);
				pop.add(mi);

				mi = getPopMenu(MenuCalculator.iPOP_SORT_DESCEND,
						"pop.sortDescend" + suffix);
				pop.add(mi);
			}

			mi = getPopMenu(MenuCalculator.iPOP_RENAME, "pop.rename");
			pop.add(mi);
		} else if (clickPlace == 1) {
			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_ROW);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_UP);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_DOWN);
			pop.add(mi);

			pop.addSeparator();

			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_COL);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_LEFT);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_RIGHT);
			pop.add(mi);
		} else {
			return;
		}

		pop.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Each double-click reverses the last direction; getSortAscend gives false for a column the
	 * current step did not sort, so the first double-click sorts ascending and the next one
	 * descending.
	 */
	private void doubleClickedColumn(int col) {
		if (col < 1)
			return; // -1: 最左小格，0: T列

		try {
			boolean lastSort = getSortAscend(scData
					.getColumnName(col));
			sortColumn(col, !lastSort);
		} catch (Exception x) {
			GM.showException(x);
			return;
		}
	}

	/**
	 * 获取右键菜单后缀
	 * 
	 * @return
	 */
	private String getPopSuffix() {
		// Example: rows {3,4,5} give 5 - 3 == 2, a contiguous block, so "2"; rows {3,5} give "".
		int c = scData.getSelectedRowCount();
		if (c <= 1)
			return "";

		int[] rows = getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if (end - start == rows.length - 1) {
			return "2";
		} else {
			return "";
		}
	}

	/**
	 * 获取当前编辑的行
	 * 
	 * @return
	 */
	private int currentEditRow() {
		// Falls back to the remembered edit row when the table has no selected row.
		int row = scData.getSelectedRow();
		if (row < 0) {
			row = editRow;
		}
		return row;
	}

	/**
	 * 获取当前编辑的列
	 * 
	 * @return
	 */
	private int currentEditCol() {
		// Falls back to the remembered edit column when the table has no selected column.
		int col = scData.getSelectedColumn();
		if (col < 0) {
			col = editCol;
		}
		return col;
	}

	/**
	 * 获取当前活动单元格的字段名
	 * 
	 * @return
	 */
	private String currentField() {
		int col = currentEditCol();
		return scData.getColumnName(col);
	}

	/**
	 * 获取当前活动单元格的值
	 * 
	 * @return
	 */
	private String currentValue() {
		int col = currentEditCol();
		int row = currentEditRow();
		return Variant.toString(scData.getValueAt(row, col));
	}

	/**
	 * 获取弹出式菜单
	 * 
	 * @param cmd
	 * @param text
	 * @return
	 */
	private JMenuItem getPopMenu(short cmd, String text) {
		// The message is formatted with the current field name and cell value; the command id is
		// stored as the item's name and parsed back to a short when the item is clicked.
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
	 * 用文件创建计算表单窗口
	 * 
	 * @param filePath
	 *            文件名
	 */
	public SheetCalculator(String filePath) {
		// Widths are loaded before the parts are built so that the first display can use them;
		// init sets the table font and spinner listener, rqInit lays out the frame and installs
		// the close listener. The frame icon is the application icon scaled to 18 pixels.
		super(filePath);
		this.filePath = filePath;

		loadFieldsWidth();

		Image pImage = GV.appFrame.getIconImage();

		if (pImage != null) {
			int size = 18;
			ImageIcon image = new ImageIcon(
					pImage.getScaledInstance(size, size, Image.SCALE_DEFAULT));
			this.setFrameIcon(image);
		}

		init();
		rqInit();
		resetLangText();
	}

	/**
	 * Reads a "name=width;name=width" string, the format storeFieldsWidth writes, under this
	 * file's key. Any failure is swallowed and false is returned; the config node is restored only
	 * when no exception occurs.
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
						fieldsWidth.put(colName, Integer.parseInt(colW));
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
	 * 记住各字段的列宽
	 */
	private void fetchFieldWidth() {
		// Rebuilds the map from table columns 1 to count, keyed by lower-cased name; widths of
		// fields no longer shown are dropped.
		fieldsWidth.clear();
		int columns = scData.getColumnCount();
		for (int c = 1; c <= columns; c++) {
			String fieldName = scData.getColumnName(c).toLowerCase();
			int w = scData.getColumnWidth(c);
			fieldsWidth.put(fieldName, w);
		}
	}

	/**
	 * 记忆用户调整过的字段尺寸
	 */
	public void storeFieldsWidth() {
		// Writes for example "id=80;name=120" under this file's key and saves the config file;
		// nothing is written when the file path gives no valid key, and errors are ignored.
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
					int w = fieldsWidth.get(colName).intValue();
					if (sb.length() > 0)
						sb.append(";");
					sb.append(colName + "=" + w);
				}

				cf.setAttrValue(getNodeFileName(), sb);
				cf.setConfigNode(oldNode);
				cf.save();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * 是否Cursor分页显示
	 * 
	 * @return
	 */
	public boolean isCursor() {
		return step.isCursor();
	}

	/**
	 * 设置表格的状态，如果是分页显示模式，则不允许数据编辑
	 */
	private void resetCusorState() {
		// Edits are allowed only outside cursor mode, and columns whose first row holds a Sequence
		// or a record stay read-only in both modes. Page navigation is enabled only in cursor mode
		// and Replace only outside it.
		boolean isCursor = step.isCursor();
		int c = scData.getColumnCount();
		int r = scData.getRowCount();
		if (r < 1)
			return;
		for (int i = 1; i <= c; i++) {
			Object obj = scData.getValueAt(1, i);
			if (obj instanceof Sequence || obj instanceof BaseRecord) {
				scData.setColumnEditable(i, false);
			} else {
				scData.setColumnEditable(i, !isCursor);
			}

		}
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		ToolBarCalculator tc = (ToolBarCalculator) GV.appTool;

		// 分页显示时跳转页面菜单打开关闭
		short[] cmdIds = { MenuBase.iFIRST_PAGE, MenuBase.iLAST_PAGE, MenuBase.iPREVIOUS_PAGE, MenuBase.iNEXT_PAGE };
		mc.setMenuEnabled(cmdIds, isCursor);
		tc.setButtonsEnabled(cmdIds, isCursor);
		jSGoto.setEnabled(isCursor);

		// 没有分页显示时打开关闭替换菜单
		cmdIds = new short[] { MenuCalculator.iREPLACE };
		mc.setMenuEnabled(cmdIds, !isCursor);

		if (isCursor) {
			selectState = (byte) 0;
		}
	}

	/**
	 * 设置编辑栏步骤，重新显示数据，需刷新界面
	 * 
	 * @param step
	 */

	public void setStep(Step step) {
		// A step that carries no selection takes the table's current one. The step is wrapped in
		// an AtomicCalculator and handed to the undo manager; the sheet then counts as changed
		// whenever there is something to undo.
		if (step.getSelectedRows() == null && step.getSelectedCols() == null) {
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
	 * 设置表名
	 * 
	 * @throws Exception
	 */
	public void setTableName(String tableName) throws Exception {
		// The step is renamed too, so other sheets reach this table by the new name.
		this.tableName = tableName;
		step.setName(tableName);
		refresh();
	}

	/**
	 * 检查表名称是否与字段重名，如果重名需要重新命名成其他名称
	 * 
	 * @param step
	 */
	private void checkDupName(Step step) {
		// Example: a step named "amount" with a field "Amount" becomes "amount1"; the new name is
		// not checked again.
		String sName = step.getName();
		String[] fields = step.getFields();
		if (fields == null)
			return;
		for (int i = 0; i < fields.length; i++) {
			if (sName.equalsIgnoreCase(fields[i])) {
				step.setName(sName + "1");
				return;
			}
		}

	}

	/**
	 * Cursor steps keep the cursor, go back to page 1 and recount pages, and keep the paging bar.
	 * Other steps lose the paging bar, get guessed widths only for fields without a known width,
	 * and are shown later on the event thread.
	 */
	public void doSetStep(Step step) {
		// 创建步骤时，默认名称可能和字段名称重复，如果有重名才需要改名
		checkDupName(step);
		this.step = step;

		tableName = step.getName();
		if (step.isCursor()) {
			dispCursor = step.getICursor();
			initing = true;
			jSGoto.setValue(1);
			initing = false;
			showPage(true);
			return;
		}

		this.getContentPane().remove(panelCursor);

		stepData = step.getData();
		DataStruct ds = stepData.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			int fieldWidth = getInitFieldWidth(i);
			setFieldWidth(fieldName, fieldWidth);
		}

		// 延后显示表格
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				displayTable();
			}
		});
	}

	/**
	 * Fields without a remembered width get 80.
	 */
	public int getFieldWidth(String fieldName) {
		fieldName = fieldName.toLowerCase();
		Integer w = fieldsWidth.get(fieldName);
		if (w == null)
			return 80;
		else
			return w.intValue();
	}

	/**
	 * A width already known, from the config file or an earlier resize, is kept; only the first
	 * value for a field is stored.
	 */
	public void setFieldWidth(String fieldName, int w) {
		fieldName = fieldName.toLowerCase();
		Object W = fieldsWidth.get(fieldName);
		if (W == null) {
			fieldsWidth.put(fieldName, w);
		}
	}
	
	/**
	 * Width is the longest text length in the column times 8, kept between 80 and 200. Example: 15
	 * characters give 120, 5 characters give 40 and so 80, 30 characters give 240 and so 200.
	 * colIndex is zero-based.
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
	 * An arrow is added only when the current step is a Sort on that column; the display text is
	 * reset for every column so old arrows disappear.
	 */
	void refreshTableHeader() {
		int c = scData.getColumnCount();
		for (int i = 1; i <= c; i++) {
			String colName = scData.getColumnName(i);
			if (isSortColumn(colName)) {
				if (getSortAscend(colName)) {
					colName += " ↑";
				} else {
					colName += " ↓";
				}
				scData.setColumnDisplayText(i, colName);
			} else {
				scData.setColumnDisplayText(i, colName);
			}
		}
	}

	/**
	 * 生成展表时需要的行数据
	 * 
	 * @param record
	 * @return
	 */
	private Object[] getFieldValues(BaseRecord record) {
		// Puts 0 in front so that record field i lands in table column i + 1.
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * 判断列是否是含明细数据的字段
	 * 
	 * @return
	 */
	boolean isDetailColumn(int col) {
		// Only row 1 is checked; an empty table has no detail columns.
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
	 * 处理含明细数据的字段
	 */
	void handleDetailColumn() {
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
	 * Column widths are set by field position, c + 1. Rows and columns are selected only after
	 * setSequence has filled the table, as the inline comments require.
	 */
	private void displayTable() {
		scData.setSequence(stepData);
		DataStruct ds = stepData.dataStruct();
		String[] fieldNames = ds.getFieldNames();
		for (int c = 0; c < fieldNames.length; c++) {
			String fieldName = fieldNames[c];
			int width = getFieldWidth(fieldName);
			scData.setColumnWidth(c+1, width);
		}
		handleDetailColumn();

		// 选择行、列
		int[] srows = step.getSelectedRows();
		if (srows != null)
			scData.selectRows(srows);// 要放在display之后

		int[] scols = step.getSelectedCols();
		if (scols != null)
			scData.selectCols(scols);// 要放在display之后

		refreshEditValue();

		refreshTableHeader();
	}

	/**
	 * 获得当前步骤，并记录选中的行列
	 * 
	 * @return
	 */
	public Step getStep() {
		// Copies the selection captured by executeCmd into the step before returning it.
		step.setSelections(selectedRows, selectedCols);
		return step;
	}

	/**
	 * 获得中间步骤，供生成步骤信息使用
	 * 
	 * @return
	 */
	public Step getMidStep() {
		// The light copy carries the name and, unless the step uses a cursor, the data, so other
		// sheets can use this sheet's table as a source.
		Step mid = newStep();
		mid.setName(step.getName());
		if (!step.isCursor()) {
			mid.setData(step.getData());
		}
		return mid;
	}

	/**
	 * 部件初始化
	 */
	private void init() {
		scData.setToolTipText(mm.getMessage("SheetCalculator.scDataTip"));
		// 中间展表使用字体
		scData.setFont(new Font("Dialog", Font.PLAIN,
				ConfigOptions.iFontSize.shortValue()));

		// Only user changes of the page number show a new page; programmatic ones are ignored
		// while initing is set.
		jSGoto.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (initing)
					return;

				showPage(false);
			}
		});
	}

	/**
	 * 部件初始化
	 */
	private void rqInit() {
		// Grid row 1, columns 1 to 5; the last empty label takes the spare width.
		panelCursor.add(labelGoto, GM.getGBC(1, 1));
		panelCursor.add(jSGoto, GM.getGBC(1, 2));
		panelCursor.add(labelGoto2, GM.getGBC(1, 3));
		panelCursor.add(labelTotal, GM.getGBC(1, 4));
		panelCursor.add(new JLabel(), GM.getGBC(1, 5, true));

		this.getContentPane().add(panelCursor, BorderLayout.NORTH);
		this.getContentPane().add(scData, BorderLayout.CENTER);

		addInternalFrameListener(new CalculatorListener(this));

		// Closing is left to CalculatorListener, which presumably asks about unsaved data through
		// close().
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/**
	 * 建立临时步骤
	 * 
	 * @return
	 */
	private Step newStep() {
		// The temporary step's SPL expression is just its name, so in generated SPL it refers to
		// the data bound under that name; its type follows the current step and it has no editor.
		Step tmpStep = new Step() {
			public String getSPLExp() {
				return getName();
			}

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
	 * 用所有打开的计算表单的中间步骤创建步骤信息
	 * 
	 * @return
	 */
	public static EtlSteps newEtlSteps() {
		// Includes this sheet, so the previous step of a new step is found by the table name.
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
	 * 用各步骤的数据作为参数准备上下文
	 * 
	 * @param es
	 * @return
	 */
	private Context prepareContext(EtlSteps es) {
		// Binds each step's data as a parameter under the step's name; when two steps share a name
		// the later one wins.
		Context context = new Context();
		List<Step> allSteps = es.getSteps();
		for (Step step : allSteps) {
			context.setParamValue(step.getName(), step.getData());
		}
		return context;
	}

	/**
	 * 执行某个步骤
	 * 
	 * @param stepDesc
	 *            步骤类型
	 * @throws Exception
	 */
	private void execute(String stepDesc) throws Exception {
		// The current step is edited again when it has the requested type (COMPUTE excluded);
		// otherwise a new step is created by class name with a unique name. After OK, Export steps
		// run as SPL and report the file path; GROUP, JOIN and SETOPERATOR results open in a new
		// sheet; any other result replaces this sheet's step.
		Step tmp;

		String lastName = step.getName();
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			tmp.setName(getStepNewName(stepDesc));
			if (tmp instanceof Export) {
				Export e = (Export) tmp;
				String ext = getFileExt();
				e.setFileExt(ext);
				String newName = StringUtils.getNewName(lastName,
						new String[] { lastName });
				// The export target path is this sheet's path with the table name replaced by a
				// name derived from it.
				String newPath = Sentence.replace(filePath, lastName, newName,
						2);
				e.setFileName(newPath);
			}
		}

		EtlSteps es = newEtlSteps();
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);

		// The table's columns and the selected column name are passed to the editor as defaults.
		HashMap<String, List<Object>> dataMap = IdeUtil.getTableDataMap(scData);
		int idCol = scData.getSelectedColumn();
		String colName = null;
		if (idCol >= 0) {
			colName = scData.getColumnName(idCol);
		}
		
		if (ise instanceof DialogExport) {
			DialogExport de = (DialogExport) ise;
			de.selectAllFields(true);
		}
		
		ise.setDefaultColumn(colName, dataMap,null);
		ise.setVisible(true);
		if (ise.getOption() != JOptionPane.OK_OPTION)
			return;

		tmp = ise.getStep();
		if (tmp instanceof Export) {
			es.add(tmp);
			PgmCellSet pcs = null;
			try {
				Context context = prepareContext(es);
				pcs = es.toSPLX();
				pcs.setContext(context);
				// Running the cell set performs the export; pcs.reset() in finally runs even when
				// it fails.
				pcs.calculateResult();
				Export ex = (Export) tmp;
				JOptionPane.showMessageDialog(this, mm.getMessage(
						"SheetCalculator.export", ex.getAbsolutePath()));
			} finally {
				if (pcs != null)
					pcs.reset();
			}
		} else {
			Context context = prepareContext(es);
			es.setParentContext(context);
			try {
				tmp.calcData(es);
				if (stepDesc.equals(Step.GROUP) || stepDesc.equals(Step.JOIN)
						|| stepDesc.equals(Step.SETOPERATOR)) {
					// 结果在新窗口中打开
					DFT btx = (DFT) GV.appFrame;
					tmp.setName(getStepNewName(stepDesc));
					btx.openSheetFile(tmp);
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
	 * 计算Run
	 * 
	 * @param row
	 * @param field
	 * @param exp
	 * @throws Exception
	 */
	private void doRun(final int row, final String field, final String exp)
			throws Exception {
		// row -1 applies the expression to every row. The result type is copied from the source
		// step, and the step takes the table name only after calcData, so it is computed against
		// the previous step.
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
	 * 作对象排序
	 * 
	 * @param cmd
	 */
	private void doSort(short cmd) throws Exception {
		// With more than one selected row only those rows are sorted, in place.
		int selectedRowCount = scData.getSelectedRowCount();
		if (selectedRowCount > 1) {
			doSortSelectedRows(cmd);
			return;
		}

		Boolean sort = cmd == MenuCalculator.iPOP_SORT_ASCEND;
		sortColumn(currentEditCol(), sort);
	}

	/**
	 * Sorts the whole data on one field, using the default locale's language; calcData runs before
	 * the rename so the Sort reads the old step as its source.
	 */
	private void sortColumn(int column, boolean sort) throws Exception {
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		s.setLanguage(Locale.getDefault().getLanguage());

		String sortColumn = scData.getColumnName(column);
		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Boolean> ascends = new ArrayList<Boolean>();
		fields.add(sortColumn);
		ascends.add(sort);
		s.setSortFields(fields);
		s.setSortAscends(ascends);

		EtlSteps es = newEtlSteps();
		s.calcData(es);
		// 已经执行计算，这样再设置不会重复计算
		s.setName(getTableName());

		this.setStep(s);
	}

	/**
	 * 部分数据排序
	 * 
	 * @param cmd
	 * @throws Exception
	 */
	private void doSortSelectedRows(short cmd) throws Exception {
		// Runs in its own EtlSteps holding only a temporary step with the table content, so other
		// sheets take no part.
		String lastName = step.getName();

		EtlSteps es = new EtlSteps();
		Step lastStep = newStep();
		lastStep.setName(lastName);
		lastStep.setData(scData.getTableData(true));
		es.add(lastStep);

		Sort s = new Sort();
		s.setName("Sort");
		String field = currentField();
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

		int[] selectedRows = getSelectedRows();
		int start = selectedRows[0];
		int end = selectedRows[selectedRows.length - 1];
		scData.deleteSelectedRows();
		// The selected rows are deleted and the sorted records inserted at start from last to
		// first, so they end up in order. Example: start 4 and sorted a, b, c: c goes in at 4,
		// then b at 4, then a at 4, giving a, b, c.
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = getFieldValues(record);
			scData.insertRow(start, rowData);
		}
		// The re-inserted block is selected again, from start to end across all columns.
		Area a = new Area(start, 1, end, scData.getColCount());
		scData.setSelectedArea(a);

		tableContentChanged();
	}

	/**
	 * 是否有重名的字段或表名
	 * 
	 * @param name
	 *            字段名称或表名称
	 * @param names
	 *            名称列表
	 * @return boolean 只要有重复名称即返回true
	 */
	public static boolean isDuplicateName(String name, String[] names) {
		// Comparison is case-sensitive; the first match returns true.
		for (String tmp : names) {
			if (tmp.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 重命名字段
	 * 
	 * @throws Exception
	 */
	private void doRename() throws Exception {
		String msg = mm.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, currentField());

		// A cancelled dialog gives null and an empty entry gives "", and both abort.
		if (!StringUtils.isValidString(newName)) {
			return;
		}

		if (isDuplicateName(newName, step.getFields())) {
			JOptionPane.showMessageDialog(this,
					mm.getMessage("public.duplicatename"));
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
		// The Rename computed from the previous step replaces tmp, and it is named after the table
		// only after calcData.
		tmp = r;
		tmp.calcData(es);
		tmp.setName(getTableName());
		this.setStep(tmp);
		// 稍后刷新标题并重新选中列
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshTableHeader();
				scData.selectCol(editCol);
			}
		});
	}

	/**
	 * 获取新步骤的名称，若相同则自动生成新名称
	 * 
	 * @param desc
	 * @return
	 */
	String getStepNewName(String desc) {
		// The lower-cased type is made unique among open table names, for example "group" when
		// free, otherwise a new name from StringUtils.getNewName.
		String[] existsNames = DFT.getTableNames();
		return StringUtils.getNewName((desc).toLowerCase(),
				existsNames);
	}

	/**
	 * 分组汇总
	 * 
	 * @throws Exception
	 */
	private void doGroup() throws Exception {
		// Groups by the current field, keeps the detail rows, and opens the result in a new sheet,
		// leaving this sheet unchanged.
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

		DFT btx = (DFT) GV.appFrame;
		btx.openSheetFile(g);
	}

	/**
	 * 插入字段列
	 * 
	 * @param isAppend
	 * @throws Exception
	 */
	private void doInsertColumn(boolean isAppend) throws Exception {
		Step tmp = new Alter();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("ALTER");
		EtlSteps es = newEtlSteps();

		Alter a = new Alter();
		a.setName("Alter");
		ArrayList<String> columns = new ArrayList<String>();
		int[] currentCols = getSelectedColumns();
		int currentCol = currentCols == null ? 0 : currentCols[0];
		String[] existsNames = step.getFields();
		// The column list for the Alter step holds every current column with a new unique "Field"
		// name before the selected column, or at the end when appending. Example: a, b, c with
		// column 2 selected gives a, Field, b, c. With no column selected and no append, the list
		// holds only the new name.
		if (currentCol < 1 && !isAppend) {
			columns.add(StringUtils.getNewName("Field", existsNames));
		} else {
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
		}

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
	 * 上下移动一或多行
	 * 
	 * @param cmd
	 * @throws Exception
	 */
	private void doShiftRow(short cmd) throws Exception {
		// acceptText commits a pending cell edit before the row moves; shiftRow returns the new
		// row index, and the change is recorded only when that index is above 0.
		scData.acceptText();
		int row = currentEditRow();
		if (row < 0)
			return;

		boolean isShiftUp = cmd == MenuCalculator.iSHIFT_ROW_UP;
		int newRow = scData.shiftRow(row, isShiftUp);
		if (newRow > 0) {
			scData.selectRow(newRow);
			tableContentChanged();
		}
	}

	/**
	 * 取得所有的列名
	 * 
	 * @return
	 */
	private ArrayList<String> listColumnNames() {
		String[] colNames = scData.listColumnNames();
		ArrayList<String> columns = new ArrayList<String>();
		for (String name : colNames) {
			columns.add(name);
		}
		return columns;
	}

	/**
	 * 左右移动字段
	 * 
	 * @param cmd
	 * @throws Exception
	 */
	private void doShiftCol(short cmd) throws Exception {
		// Example: columns a, b, c, d with b (column 2) moved left: removing b leaves a, c, d;
		// currentCol becomes 1 and b goes in at index 0, giving b, a, c, d. Moved right,
		// currentCol becomes 3 and b goes in at index 2, giving a, c, b, d.
		int[] currentCols = getSelectedColumns();
		int currentCol = currentCols == null ? 0 : currentCols[0];
		if (currentCol < 1)
			return;
		int columnCount = scData.getColumnCount();
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT && currentCol == 1)
			return;
		// The first column cannot move left and the last cannot move right.
		if (cmd == MenuCalculator.iSHIFT_COL_RIGHT && currentCol == columnCount)
			return;

		String currentName = scData.getColumnName(currentCol);
		ArrayList<String> columns = listColumnNames();
		columns.remove(currentName);

		if (cmd == MenuCalculator.iSHIFT_COL_LEFT) {
			currentCol--;
			columns.add(currentCol - 1, currentName);
		} else {
			currentCol++;
			columns.add(currentCol - 1, currentName);
		}

		int[] rows = getSelectedRows();
		int[] cols = { currentCol };

		doMoveColumn(rows, cols, columns);
	}

	/**
	 * 计算移动字段的步骤
	 * 
	 * @param rows
	 * @param cols
	 * @param columns
	 * @throws Exception
	 */
	private void doMoveColumn(int[] rows, int[] cols,
			ArrayList<String> columns) throws Exception {
		// Reorders columns with a New step whose expressions are the column names in the wanted
		// order; the moved column stays selected.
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
		this.setStep(n);
	}

	/**
	 * Only a Sort as the current step marks columns; names must match exactly.
	 */
	private boolean isSortColumn(String col) {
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
	 * Gives false for a column the current step did not sort.
	 */
	private boolean getSortAscend(String col) {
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
	 * 按文件扩展名确定导出类型，无可识别扩展名时导出到数据库表
	 */
	private int getExportType() {
		// Each recognised extension maps to its export type code; save treats 4 as a database
		// table.
		String path = filePath.toLowerCase();
		if (path.endsWith(Consts.TYPE_TXT)) {
			return 5;
		} else if (path.endsWith(Consts.TYPE_CSV)) {
			return 6;
		} else if (path.endsWith(Consts.TYPE_XLS)
				|| path.endsWith(Consts.TYPE_XLSX)) {
			return 7;
		} else if (path.endsWith(Consts.TYPE_BTX)) {
			return 2;
		} else {
			return 4;
		}
	}

	/**
	 * 保存表文件
	 * 
	 * @return boolean
	 */
	public boolean save() {
		// A path without any dot goes to saveAs. With type 4 the file name must contain no dot:
		// "/data/orders" exports to table "/data/orders" on the active connection, while "x.json"
		// fails as unsupported.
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
			if (type != 4) {
				e.setFileName(filePath);
			} else {
				File f = new File(filePath);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ " + fileName
							+ " ]");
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
			// Primary key positions are turned into field names so the export keeps the keys.
			int[] keys = step.dataStruct.getPKIndex();
			if (keys != null && keys.length > 0) {
				ArrayList<String> exKeys = new ArrayList<String>();
				for (int keyId : keys) {
					exKeys.add(fields[keyId]);
				}
				e.setExportKeys(exKeys);
			}

			e.setOption("t");// 覆盖替换
			e.setResultType(Step.TYPE_EMPTY);
			EtlSteps es = newEtlSteps();

			Context context = prepareContext(es);
			// The Export step is added after the context is built, so the context holds only the
			// sheets' data.
			es.add(e);
			pcs = es.toSPLX();
			pcs.setContext(context);
			pcs.calculateResult();
			
			// The changed flag is cleared only after the export succeeds.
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
	 * The extension is whatever follows the last dot after the last separator, for example
	 * "/d/a.csv" gives "csv"; a path with no separator gives "txt".
	 */
	private String getFileExt() {
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}

		int slash = defaultName.lastIndexOf(System
				.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		String tmpExt = "txt";
		if (slash > -1 && dot > slash) {
			tmpExt = defaultName.substring(dot + 1); // 不带点符
		}
		return tmpExt;
	}

	/**
	 * 文件另存为
	 * 
	 * @return boolean 是否另存成功，cancel时为false
	 */
	public boolean saveAs() {
		// Parses the path like getFileExt and also takes the base name, for example "/d/sales.csv"
		// gives "sales" with "csv"; with no separator the default name is empty.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}

		int slash = defaultName.lastIndexOf(System
				.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		String tmpExt = "txt";
		if (slash > -1 && dot > slash) {
			tmpExt = defaultName.substring(dot + 1); // 不带点符
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}

		// 取文件名及其路径后显示在对话框里
		File saveFile = GM.dialogSelectFile(GV.appFrame, tmpExt,
				GV.lastDirectory, mm.getMessage("label.saveas"), defaultName);
		if (saveFile == null) // cancel
			return false;

		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();

		// An extension is appended when the chosen name does not already end with a dot and the
		// expected one.
		if (!sfile.toLowerCase().endsWith("." + tmpExt.toLowerCase())) { // 如果没有扩展名，自己加上
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}

		// 判断是否可以直接替代原文件
		if (!GM.canSaveAsFile(sfile))
			return false;

		// The path changes before save, so save picks the export type from the new extension.
		changeFileName(sfile);
		return save();
	}

	/**
	 * When the data changed the user chooses: Yes closes only if save succeeds, No closes without
	 * saving, Cancel or closing the dialog keeps the sheet open. Widths are stored only when the
	 * sheet closes.
	 */
	public boolean close() {
		boolean closed = true;
		if (isDataChanged) {
			String t1 = getTableName()
					+ mm.getMessage("sheetexportconfig.asksave2");
			String t2 = mm.getMessage("label.save");
			int option = GM.optionDialog(GV.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);

			switch (option) {
			case JOptionPane.YES_OPTION:
				closed = save();
				break;
			case JOptionPane.NO_OPTION:
				closed = true;
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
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

	/**
	 * 检查当前窗口的数据等是否编辑修改过
	 * 
	 * @return boolean
	 */
	public boolean isDataChanged() {
		return isDataChanged;
	}

	public void setDataChanged() {
		this.isDataChanged = true;
	}

	/**
	 * 打开搜索浮动窗口
	 * 
	 * @param replace
	 */
	public void dialogSearch(boolean replace) {
		// A previous search dialog is hidden and a new one is made, titled with the text of the
		// Search or Replace menu item.
		if (searchDialog != null)
			searchDialog.setVisible(false);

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
	 * Falls back to the edit row only when it is above 0.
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
	 * 执行菜单命令
	 * @param cmd
	 * @throws Exception
	 */
	public void executeCmd(short cmd) throws Exception {
		// Captured before any command, since the commands below may change the table selection.
		selectedRows = getSelectedRows();
		selectedCols = getSelectedColumns();
		switch (cmd) {
		case MenuBase.iFIRST_PAGE:
			firstPage();
			return;
		case MenuBase.iPREVIOUS_PAGE:
			previousPage();
			return;
		case MenuBase.iLAST_PAGE:
			lastPage();
			return;
		case MenuBase.iNEXT_PAGE:
			nextPage();
			return;
		case MenuCalculator.iSOURCEDATA:
			// Source steps are edited in an empty step set, since they read no other sheet;
			// resetFilePath then follows a changed source file or table.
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
			return;
		case MenuCalculator.iTABLENAME:
			String msg = mm.getMessage("sheetcalculator.inputTableName");
			String newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName)) {
				return;
			}

			// The new name must differ from every open table name, compared case-sensitively.
			if (isDuplicateName(newName, DFT.getTableNames())) {
				JOptionPane.showMessageDialog(this,
						mm.getMessage("public.duplicatename"));
				return;
			}

			setTableName(newName);
			return;
		case MenuCalculator.iINSERT_ROW:
			// A blank row is inserted at each selected index in turn, and the first of them is
			// then selected.
			int[] rows = getSelectedRows();
			if (rows != null && rows.length > 0) {
				for (int i = 0; i < rows.length; i++) {
					scData.insertRow(rows[i], null);
				}
				scData.selectRow(rows[0]);
				tableContentChanged();
			}
			return;
		case MenuCalculator.iAPPEND_ROW:
			int count = getSelectedRows() == null ? 0 : getSelectedRows().length;
			scData.addRow(null);
			tableContentChanged();
			return;
		case MenuCalculator.iINSERT_COL:
		case MenuCalculator.iAPPEND_COL:
			doInsertColumn(cmd == MenuCalculator.iAPPEND_COL);
			return;
		case MenuCalculator.iSHIFT_ROW_UP:
		case MenuCalculator.iSHIFT_ROW_DOWN:
			doShiftRow(cmd);
			return;
		case MenuCalculator.iSHIFT_COL_LEFT:
		case MenuCalculator.iSHIFT_COL_RIGHT:
			doShiftCol(cmd);
			return;
		case MenuCalculator.iPOP_SORT_ASCEND:
		case MenuCalculator.iPOP_SORT_DESCEND:
			doSort(cmd);
			refreshTableHeader();
			return;
		case MenuCalculator.iPOP_GROUP:
			doGroup();
			return;
		case MenuCalculator.iPOP_RENAME:
			doRename();
			return;
		case MenuCalculator.iSEARCH:
			dialogSearch(false);
			return;
		case MenuCalculator.iREPLACE:
			dialogSearch(true);
			return;
		case MenuCalculator.iDELETE_ROW:
			if (scData.deleteSelectedRows()) {
				tableContentChanged();
			} else {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("SheetCalculator.selectrow"));
			}
			return;
		case MenuCalculator.iDELETE_COL:
			// Reads the table's own selection; column 0 or no selection shows a warning.
			int col = scData.getSelectedColumn();

			if (col <= 0) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("SheetCalculator.selectcol"));
				return;
			}

			scData.deleteSelectedCols();
			scData.selectRows(selectedRows);

			// After deleting the last column, the new last column is selected.
			if (col >= scData.getColumnCount()) {
				scData.selectCol(scData.getColumnCount());
			} else {
				scData.selectCols(selectedCols);
			}
			tableContentChanged();
			return;
		case MenuCalculator.iCOPY:
		case MenuCalculator.iCUT:
			// The text of the selected rows goes to the clipboard; Cut then deletes those rows.
			String blockData = scData.getSelectedRowData();
			GM.clipBoard(blockData);

			if (cmd == MenuCalculator.iCUT) {
				if (scData.deleteSelectedRows()) {
					tableContentChanged();
				}
			}
			return;
		case MenuCalculator.iPASTE:
			paste();
			return;
		case MenuCalculator.iUNDO:
			undo();
			return;
		case MenuCalculator.iREDO:
			redo();
			return;
		default:
			// Any other command is mapped to a step type and run through execute; commands without
			// a type are ignored.
			String stepType = Step.cmd2Type(cmd);
			if (stepType != null) {
				execute(stepType);
			}
		}
	}

	/**
	 * The clipboard must hold as many columns as the table. With no selected row every row is
	 * appended; otherwise rows are written from the selected row on and appended past the end.
	 * Example: 3 rows pasted at row 9 of a 10-row table overwrite rows 9 and 10 and append the
	 * third.
	 */
	private void paste() {
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("SheetCalculator.copyrow"));
			return;
		}
		try {
			scData.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			if (m.getColSize() != scData.getColumnCount()) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("SheetCalculator.differentds"));
				return;
			}

			int count = m.getRowSize();
			int from = scData.getSelectedRow();
			int rows = scData.getRowCount();
			for (int r = 0; r < count; r++) {
				if (from < 0) {
					scData.addRow(m.getRow(r));
				} else {
					int row = from + r;
					if (row <= rows) {
						// 粘贴到选中行
						Object[] values = m.getRow(r);
						for (int c = 1; c <= values.length; c++) {
							scData.setValueAt(values[c - 1], row, c);
						}
					} else {
						// 粘贴在表格最后
						scData.addRow(m.getRow(r));
					}
				}

			}
			tableContentChanged();
		} catch (Exception ex) {
			GM.showException(ex);
			return;
		}
	}

	public String getFileName() {
		return filePath;
	}

	public String getSheetTitle() {
		return getTableName();
	}

	private String getNodeFileName() {
		return IdeUtil.getLegalName(filePath);
	}

	/**
	 * Deferred to the event thread; the current step is deep-cloned, given the table content and
	 * selection as its data, and recorded through setStep, so direct table edits become undoable
	 * steps.
	 */
	public void tableContentChanged() {
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				Table table = scData.getTableData(false);
				Step gstep = (Step) step.deepClone();
				gstep.setSelections(scData.getSelectedRows(),
						scData.getSelectedColumns());
				gstep.setData(table);
				setStep(gstep);
			}
		});

	}

	/**
	 * Only source steps carry a file or table; for other steps the path stays and just the title
	 * is reset.
	 */
	private void resetFilePath(Step tmp) {
		if (tmp instanceof DataText) {
			filePath = ((DataText) tmp).getFileName();
		} else if (tmp instanceof DataBtx) {
			filePath = ((DataBtx) tmp).getFileName();
		} else if (tmp instanceof DataExcel) {
			filePath = ((DataExcel) tmp).getFileName();
		} else if (tmp instanceof DataTable) {
			filePath = ((DataTable) tmp).getTable();
		}
		this.setTitle(filePath);
	}

	/**
	 * The recent-files menu follows the new path.
	 */
	public void changeFileName(String newName) {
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
	 * 刷新单元格的内容
	 */
	public void refreshEditValue() {
		// Shows the edit cell's value in the shared value panel.
		int row = editRow;
		int col = editCol;

		if (row < 0 || col < 0)
			return;

		Object editVal = scData.getValueAt(row, col);
		GVSpl.panelValue.tableValue.setValue(editVal, false);
	}

	public void refresh() {
		// Runs only while the calculator menu is active. Command 50 follows the changed flag, and
		// the source-data command is enabled only for steps whose class name starts with "Data".
		if (!(GV.appMenu instanceof MenuCalculator))
			return;

		resetCusorState();

		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		mc.resetMenuStatus(selectState);
		ToolBarCalculator tb = (ToolBarCalculator) GV.appTool;

		boolean en = isDataChanged();
		mc.setMenuEnabled((short) 50, en);
		tb.setButtonEnabled((short) 50, en);

		en = step.getClass().getSimpleName().startsWith("Data");
		mc.setMenuEnabled(MenuCalculator.iSOURCEDATA, en);
		tb.setButtonEnabled(MenuCalculator.iSOURCEDATA, en);

		mc.setMenuEnabled(MenuCalculator.iUNDO, canUndo());
		tb.setButtonEnabled(MenuCalculator.iUNDO, canUndo());
		mc.setMenuEnabled(MenuCalculator.iREDO, canRedo());
		tb.setButtonEnabled(MenuCalculator.iREDO, canRedo());

		// 跟随窗口的显示名称也要相应修改
		GV.toolWin.changeFileName(this, getSheetTitle());
		GV.appFrame.resetTitle();

		refreshEditValue();
	}

	public boolean submitEditor() {
		return true;
	}

	public ImageIcon getSheetImageIcon() {
		return step.getImageIcon();
	}

	/**
	 * After undo the path and title are re-read from the step that is now current.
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

	/**
	 * 为选择文件对话框的显示内容需要。
	 */
	@Override
	public String toString() {
		return filePath;
	}

}
