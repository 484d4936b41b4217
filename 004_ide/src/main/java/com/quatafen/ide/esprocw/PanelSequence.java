/*
 * Shows one table value in an editable grid and lets the user change it cell by cell or turn it
 * into new processing steps such as sort, rename, group, column reorder and expression runs, then
 * save or export it. The constructor wraps the parameter's value in a Step, and doSetStep
 * publishes that step's data to the parameter and queues refreshView on the Swing event thread to
 * load it into scData. Grid edits flow back through refreshSequence, which copies the grid's
 * sequence into the step and the parameter. Toolbar buttons and popup menus carry a command id,
 * and executeCmd dispatches it; most derived steps name the current step as their source, compute
 * against the application's EtlSteps and replace the shown step through setStep. Column widths
 * live in fieldWidths under lower-cased names and are kept in the config file under the
 * FIELDS_WIDTH node, keyed by the panel's legal file name.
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
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Export;
import com.quatafen.ide.dft.step.meta.Group;
import com.quatafen.ide.dft.step.meta.New;
import com.quatafen.ide.dft.step.meta.Rename;
import com.quatafen.ide.dft.step.meta.Run;
import com.quatafen.ide.dft.step.meta.Sort;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.esprocw.resources.EwMessage;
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
import javax.swing.SwingUtilities;

/**
 * Sequence编辑器界面
 *
 */
public class PanelSequence extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Config node for saved column widths; each panel stores one attribute named by
	 * getLegalName(), whose value is a list such as "id=80;name=120".
	 */
	private static String fieldsWidthNode = "FIELDS_WIDTH";
	
	/**
	 * Taken from the global frame when the panel is built; used to show steps, build the EtlSteps
	 * list, supply the parent Context and check for duplicate names.
	 */
	RalbetixW appFrame =  (RalbetixW) GV.appFrame;
	MessageManager dftMessage = DftMessage.get();
	MessageManager ewMessage = EwMessage.get();
	
	public static String OPEN_TABLE = "_OPEN_TABLE_";
	
	public static String SPECIAL_OPEN = "_SPECIAL_OPEN_";

	int rowHeight = 25;

	String fileName; // 文件名称

	JLabel fetchRowsLabel = new JLabel(ewMessage.getMessage("PanelSequence.fetchrows"));
	/**
	 * Default fetch size for cursor steps; iRELOAD parses this text, and a non-integer shows the
	 * error and fetches nothing.
	 */
	JTextField fetchRowsField = new JTextField("1024");

	JLabel fetchStatusLabel = new JLabel("");

	JLabel rowOpLabel = new JLabel("");
	JLabel colOpLabel = new JLabel("");
	JLabel rowCountLabel = new JLabel(ewMessage.getMessage("PanelSequence.rowcount"));
	JTextField rowCountField = new JTextField();
	/**
	 * Fetch按钮
	 */
	JButton reloadButton;
	/**
	 * 表达式计算按钮
	 */
	JButton computeButton;
	/**
	 * 过滤按钮
	 */
	JButton filterButton;
	/**
	 * 排序按钮
	 */
	JButton sortButton;
	/**
	 * 连接按钮
	 */
	JButton conjButton;
	/**
	 * 分组按钮
	 */
	JButton groupButton;
	/**
	 * 改结构按钮
	 */
	JButton newStructButton;
	/**
	 * 集合运算按钮
	 */
	JButton setOperatorButton;
	/**
	 * 连接按钮
	 */
	JButton joinButton;
	/**
	 * 行列转换按钮
	 */
	JButton pivotButton;
	/**
	 * 新加行按钮
	 */
	JButton addRowButton;
	/**
	 * 新加列按钮
	 */
	JButton addColButton;
	/**
	 * 插入行
	 */
	JButton insertRowButton;
	/**
	 * 插入列
	 */
	JButton insertColButton;
	/**
	 * 删除行
	 */
	JButton delRowButton;
	/**
	 * 删除列
	 */
	JButton delColButton;
	/**
	 * 上移按钮
	 */
	JButton shiftUpButton;
	/**
	 * 下移按钮
	 */
	JButton shiftDownButton;
	
	/**
	 * 左移按钮
	 */
	JButton shiftLeftButton;
	/**
	 * 右移按钮
	 */
	JButton shiftRightButton;

	/**
	 * 保存按钮
	 */
	JButton saveButton;
	/**
	 * 另存按钮
	 */
	JButton exportButton;

	/**
	 * 编辑的参数
	 */
	transient Param param;

	/**
	 * 正在编辑的步骤
	 */
	transient Step step;
	
	/**
	 * 当前显示的序列
	 */
	transient Sequence sequence = null; 

	/**
	 * Pixel widths keyed by lower-cased field name. setFieldWidth only fills missing keys, so
	 * widths loaded from the config file win over widths computed from the data.
	 */
	transient HashMap<String, Integer> fieldWidths = new HashMap<String, Integer>();
	
	/**
	 * Row and column selection captured at the start of each executeCmd; getStep and editStep
	 * attach it to the steps they return or show.
	 */
	transient int[] selectedRows = null;
	
	transient int[] selectedCols = null;
	
	transient int lastCount = 0;

	/**
	 * 焦点单元格行
	 */
	transient int focusRow = -1; 

	/**
	 * 焦点单元格列
	 */
	transient int focusCol = -1; 

	/**
	 * 数据窗口
	 */
	public SequenceControl scData = new SequenceControl() {
		private static final long serialVersionUID = 1L;
		// Returns false when an edit leaves the cell unchanged, so setValueAt can skip it. Two
		// strings differ unless equal, and an invalid old string counts as changed only when the
		// new one is valid. A string entered over another value is parsed first, so typing "5"
		// over the number 5 is no change when parsing gives an equal value. Over a null cell, only
		// a non-null, non-empty value counts.
		protected boolean evItemDataChanged(int row, int column, Object newValue) {
			Object oldValue = getValueAt(row, column);
			if (oldValue instanceof String && newValue instanceof String) {
				if (StringUtils.isValidString(oldValue))
					return !oldValue.equals(newValue);
				else
					return StringUtils.isValidString(newValue);
			} else if (oldValue != null) {
				// Reached when the old cell is non-null and not both values are strings; only a
				// string newValue is parsed.
				Object parseVal = newValue instanceof String ? Variant.parseDirect((String) newValue) : newValue;
				return !oldValue.equals(parseVal);
			} else {
				return newValue != null && !newValue.equals("");
			}
		}

		public void setValueAt(Object value, int row, int col) {
			if (!evItemDataChanged(row, col, value)) {
				return;
			}
			// A string cell value may be an expression: "==exp" runs over the whole column (row
			// -1) and "=exp" over this row, both through runExp, which replaces the step instead
			// of storing text. "==" must be tested first because "==x" also starts with "=". Any
			// other string is parsed to a typed value; if parsing or the run fails, the error is
			// shown and the cell is left unchanged.
			if (value instanceof String) {
				try {
					String str = (String) value;
					String field = scData.getColumnName(col);

					if (str.startsWith("==")) { // 以==开头，行号为-1
						String exp = str.substring(2);
						runExp(-1, field, exp);
						return;
					} else if (str.startsWith("=")) { // 以=开头，对当前行计算
						String exp = str.substring(1);
						runExp(row, field, exp);
						return;
					}
					value = Variant.parseDirect((String) value);
				} catch (Exception x) {
					GM.showException(x);
					return;
				}
			}
			super.setValueAt(value, row, col);

			// Keeps the step and the parameter pointing at the grid's current data after every
			// accepted edit.
			refreshSequence();
		}
 
		// The selection is written into the step on every mouse release, but the popup menu opens
		// only for the right button.
		public void evMouseReleased(MouseEvent e, int clickPlace) {
			saveSelections();
			if (e.getButton() != MouseEvent.BUTTON3)
				return;
			showPopupMenu(e, clickPlace);
		}

		// Row 0 is the header, so a double-click there toggles the sort on that column. On a data
		// row of a sequence or record column, a nested Sequence opens as a new step named like
		// "orders.items(3)", with every non-detail field of the clicked row passed as a parameter;
		// any other value goes to viewObject.
		public void evDoubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row == 0) {
				sortByColumn(col);
				updateColumnHeaders();
			} else {
				if (isSequenceColumn(col)) {
					Object val = scData.getValueAt(row, col);
					if (val instanceof Sequence) {
						String tableName = step.getName();
						String colName = scData.getColumnName(col);

						Step tmp = newStep();
						tmp.setName(tableName + "." + colName + "(" + row + ")");
						tmp.setData((Sequence) val);

						// 加被引用序列的其他字段为参数
						for (String field : step.getFields()) {
							if (!step.isDetailColumn(field)) {
								int column = scData.getColumnIndex(field);
								Object value = scData.getValueAt(row, column);
								Param v = new Param();
								v.setName(field);
								v.setValue(value);
								tmp.addParam(v);
							}
						}
						appFrame.showStep(tmp);
					} else {
						appFrame.viewObject(val);
					}					
				}
			}
		}

		// The first selected area's top-left cell becomes the focus cell, which getCurrentRow and
		// getCurrentCol fall back to when the grid reports no selection.
		public void evRegionSelect(byte selectState, Vector<Object> selectedAreas,
				Vector<Integer> selectedRows, Vector<Integer> selectedColumns,
				boolean selectedAll) {
			if (selectedAreas != null && selectedAreas.size() > 0) {
				Area area = (Area) selectedAreas.get(0);
				focusRow = area.getBeginRow();
				focusCol = area.getBeginCol();
			}
			setToolState(selectState);
		}
		
		// Every resize saves all column widths to the config file at once.
		public void evColumnResized(Vector<Integer> resizedCols, float newWidth){
			storeFieldsWidth();
		}
	};
	
	/**
	 * Only disables buttons; setToolState enables them again. true covers just the row and column
	 * edit buttons; false also covers the join, group, restructure, set, pivot, save and export
	 * buttons. Compute, filter and sort are never disabled here.
	 */
	private void disableToolButtons(boolean isSelectState) {
		JButton[] btnSelects = { addColButton, addRowButton,
				insertColButton, insertRowButton,
				delRowButton, delColButton,
				shiftUpButton, shiftDownButton,
				shiftLeftButton, shiftRightButton };

		JButton[] btnDetails = { conjButton, groupButton, newStructButton,
				setOperatorButton, joinButton, pivotButton,
				addRowButton, addColButton, 
				insertColButton, insertRowButton,
				delRowButton, delColButton, 
				shiftUpButton, shiftDownButton,
				shiftLeftButton, shiftRightButton,
				saveButton, exportButton };

		JButton[] btns = null;
		if (isSelectState) {
			btns = btnSelects;
		} else {
			btns = btnDetails;
		}
		for (JButton btn : btns) {
			btn.setEnabled(false);
		}
	}
	
	public boolean isCursor(){
		return step.isCursor();
	}
	
	/**
	 * All row and column buttons are disabled first, and they stay disabled for cursor and detail
	 * steps. State 3 (row selection) shows and enables the row group and hides the column group.
	 * State 4 does the opposite. Any other state leaves the buttons disabled and their visibility
	 * unchanged.
	 */
	private void setToolState(int state) {
		disableToolButtons(true);
		if (isCursor() || step.isDetailStep())
			return;
		switch (state) {
		case 3: // 行选择
			rowOpLabel.setVisible(true);
			addRowButton.setVisible(true);
			insertRowButton.setVisible(true);
			delRowButton.setVisible(true);
			shiftUpButton.setVisible(true);
			shiftDownButton.setVisible(true);

			colOpLabel.setVisible(false);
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
		case 4: // 列选择
			rowOpLabel.setVisible(false);
			addRowButton.setVisible(false);
			insertRowButton.setVisible(false);
			delRowButton.setVisible(false);
			shiftUpButton.setVisible(false);
			shiftDownButton.setVisible(false);

			colOpLabel.setVisible(true);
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

	/**
	 * Data columns start at 1, so column 0 or below is ignored. isSortAscend is false unless the
	 * current step is a Sort that is ascending on this column, so repeated double-clicks go
	 * ascending, descending, ascending.
	 */
	private void sortByColumn(int col) {
		if (col <= 0)
			return;
		try {
			boolean lastSort = isSortAscend(scData.getColumnName(col));
			sortColumn(col, !lastSort);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Re-setting the step as the parameter's edit value keeps the stored selection with the
	 * parameter.
	 */
	private void saveSelections() {
		int[] rows = scData.getSelectedRows();
		int[] cols = scData.getSelectedColumns();
		step.setSelections(rows, cols);
		param.setEditValue(step);
	}

	/**
	 * Detail steps get no popup. A row-header click (3) offers row edits and copy, cut and paste;
	 * a column-header click (4) offers column edits, sort items for non-sequence columns, and
	 * rename; any other place offers the step transformations. Keyboard accelerators are removed
	 * from the cloned items.
	 */
	private void showPopupMenu(MouseEvent e, int clickPlace) {
		if (step.isDetailStep())
			return;
		int row = scData.rowAtPoint(new Point(e.getX(), e.getY()));
		int col = scData.columnAtPoint(new Point(e.getX(), e.getY()));
		/**
		 * 记录右键选中的行列号，因为有时候不能选中单元格(比如点击空行时)
		 *  但是后面运行选项时，需要知道右键点击时的行列选择
		 */
		focusRow = row;
		focusCol = col;

		// Each cloned item carries its command id as its name; it is parsed back to a short and
		// passed to executeCmd, and any failure is shown as an exception.
		ActionListener al = new ActionListener() {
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
		JMenuItem mi;
		MenuCalculator mc = (MenuCalculator) GV.appMenu;
		if (clickPlace == 3) { // 行选择
			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_ROW, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_ROW, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_ROW, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_UP, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_ROW_DOWN, al);
			mi.setAccelerator(null);
			pop.add(mi);

			pop.addSeparator();
			mi = mc.cloneMenuItem(MenuCalculator.iCOPY, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iCUT, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iPASTE, al);
			mi.setAccelerator(null);
			pop.add(mi);
		} else if (clickPlace == 4) { // 列选择
			mi = mc.cloneMenuItem(MenuCalculator.iINSERT_COL, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iAPPEND_COL, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iDELETE_COL, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_LEFT, al);
			mi.setAccelerator(null);
			pop.add(mi);

			mi = mc.cloneMenuItem(MenuCalculator.iSHIFT_COL_RIGHT, al);
			mi.setAccelerator(null);
			pop.add(mi);
			
			pop.addSeparator();

			if (!isSequenceColumn(col)) { 
				String suffix = getSortSuffix();
				mi = createMenuItem(MenuCalculator.iPOP_SORT_ASCEND, "pop.sortAscend" + suffix);
				pop.add(mi);

				mi = createMenuItem(MenuCalculator.iPOP_SORT_DESCEND, "pop.sortDescend" + suffix);
				pop.add(mi);
			}
			mi = createMenuItem(MenuCalculator.iPOP_RENAME, "pop.rename");
			pop.add(mi);
		} else {
			mi = mc.cloneMenuItem(Step.iCOMPUTE, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iFILTER, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iSORT, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iCONJ, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iGROUP, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iNEW, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iSETOPERATOR, al);
			pop.add(mi);

			mi = mc.cloneMenuItem(Step.iJOIN, al);
			pop.add(mi);
			
			mi = mc.cloneMenuItem(Step.iPIVOT, al);
			pop.add(mi);
		}

		pop.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/**
	 * Picks the message variant for sorting a selection: "2" only when several rows are selected
	 * and they form one run. For rows [4,5,6], 6-4 equals 3-1 and gives "2"; for rows [4,6], 2 is
	 * not 1 and gives "".
	 */
	private String getSortSuffix() {
		int c = scData.getSelectedRowCount();
		if (c <= 1)
			return "";
			
		int[] rows = scData.getSelectedRows();
		int start = rows[0];
		int end = rows[rows.length - 1];
		if (end - start == rows.length - 1)
			return "2";
		else
			return "";
	}

	/**
	 * Falls back to the right-click or region focus row, which is -1 until one has been recorded.
	 */
	private int getCurrentRow() {
		int row = scData.getSelectedRow();
		if (row < 0) {
			row = focusRow;
		}
		return row;
	}

	private int getCurrentCol() {
		int col = scData.getSelectedColumn(); // 当前单元格列序号
		if (col < 0) {
			col = focusCol;
		}
		return col;
	}

	private String getCurrentColName() {
		int col = getCurrentCol();
		return scData.getColumnName(col);
	}

	/**
	 * Text of the current cell, used to fill in popup menu labels.
	 */
	private String getCurrentValueText() {
		int col = getCurrentCol();
		int row = getCurrentRow();
		return Variant.toString(scData.getValueAt(row, col));
	}

	/**
	 * The label is the message for text formatted with the current column name and cell value. As
	 * with the cloned items, the command id is stored in the item name for the listener to parse.
	 */
	private JMenuItem createMenuItem(short cmd, String text) {
		String field = getCurrentColName();
		String value = getCurrentValueText();

		String menuText = dftMessage.getMessage(text, field, value);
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
	 * Reuses the Step already stored as the parameter's edit value. Otherwise it builds one whose
	 * data is always a Table: a Table value is used directly, a sequence with a data structure is
	 * copied record by record into a table with the same field names, a sequence without one
	 * becomes a single "Value" column, and any other value becomes one row in a "Value" column.
	 * Widths load before the components are built, and the components must exist before doSetStep,
	 * because refreshView uses the buttons.
	 */
	public PanelSequence(Param p) {
		this.param = p;
		if (p.getEditValue() != null) {
			this.step = (Step)this.param.getEditValue();
		} else {
			step = newStep();
			step.setName(p.getName());
			Object val = p.getValue();
			Sequence seq = null;
			if (val instanceof Table) {
				seq = (Table)val;
			} else if (val instanceof Sequence){
				Sequence tmp = (Sequence)val;
				DataStruct ds = tmp.dataStruct();
				int rows = tmp.length();
				Table t;
				if (ds != null) {
					t = new Table(ds.getFieldNames());
					for(int r=1; r<=rows; r++) {
						// Each member is cast to BaseRecord, so this branch expects a sequence of
						// records.
						BaseRecord br = (BaseRecord)tmp.get(r);
						t.newLast(br.getFieldValues());
					}
				} else {
					t = new Table(new String[]{"Value"});
					for(int r=1; r<=rows; r++) {
						t.newLast(new Object[]{tmp.get(r)});
					}
				}
				seq = t;
			} else {
				Table t = new Table(new String[]{"Value"});
				t.newLast(new Object[]{val});
				seq = t;
			}
			step.setData(seq);

		}
		this.fileName = step.getName();
		loadFieldsWidth();
		setScDataTip();
		initComponents();
		// 设置选择行列，过滤条件等
		Step tmp = (Step)p.getEditValue();
		if (tmp != null){
			step.setParamList(tmp.getParamList());
		}
		// Detail steps lose their transformation, save and export buttons. The row and column
		// buttons are disabled in every case until a selection arrives through setToolState.
		if (tmp != null && tmp.isDetailStep()) {
			disableToolButtons(false);
		}
		disableToolButtons(true);

		doSetStep(step); 
	}

	/**
	 * 从配置文件中取字段的宽度
	 * @return true表示取到了
	 */
	public boolean loadFieldsWidth() {
		String str = getLegalName();
		boolean b = false;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if(cf!=null){
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(fieldsWidthNode);
				String buf = cf.getAttrValue(str);
				if(StringUtils.isValidString(buf)){
					SegmentSet ss = new SegmentSet(buf);
					Iterator<String> it = ss.keySet().iterator();
					while(it.hasNext()){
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
			}
		} catch (Throwable ex) {
		}
		return b;
	}
	/**
	 * Rebuilds the map from the grid's current columns 1..count, so the map drops any width for a
	 * field that is no longer shown.
	 */
	private void updateFieldWidths(){
		fieldWidths.clear();
		int columns = scData.getColumnCount();
		for (int c = 1; c <= columns; c++) {
			String fieldName = scData.getColumnName(c).toLowerCase();
			int w = scData.getColumnWidth(c);
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * 将字段的宽度保存到配置文件中
	 */
	public void storeFieldsWidth() {
		if(!StringUtils.isValidString(getLegalName()))
			return;
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			if(cf!=null){
				updateFieldWidths();
				String oldNode = cf.getConfigNode();
				cf.setConfigNode(fieldsWidthNode);
				StringBuffer sb = new StringBuffer();
				Iterator<String> colNames = fieldWidths.keySet().iterator();
				while(colNames.hasNext()){
					String colName = colNames.next().toLowerCase();
					int w = fieldWidths.get(colName);
					if(sb.length()>0){
						sb.append(";");
					}
					sb.append(colName+"="+w);
				}
				cf.setAttrValue(getLegalName(), sb);
				cf.setConfigNode(oldNode);
				cf.save();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * A step that carries no selection inherits the grid's current selection, so derived steps
	 * keep the user's place.
	 */
	public void setStep(Step step) {
		if (step.getSelectedRows() == null && step.getSelectedCols() == null) {
			step.setSelections(scData.getSelectedRows(),
					scData.getSelectedColumns());
		}
		doSetStep(step);
	}

	public void setTableName(String tableName) throws Exception{
		step.setName(tableName);
	}

	/**
	 * 刷新Sequence
	 */
	private void refreshSequence(){
		Sequence seq = scData.getSequence();
		sequence = seq;
		step.setData(sequence);
		param.setValue(sequence);
	}
	
	/**
	 * 设置步骤
	 * @param step Step
	 */
	public void doSetStep(Step step) {

		this.step = step;
		sequence = step.getData();
		// 设置参数值
		param.setValue(sequence);
		// 设置步骤
		param.setEditValue(step);
		
		DataStruct ds = sequence.dataStruct();
		String[] fields = ds.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			int fieldWidth = calcColumnWidth(i); // 每个字符约占8像素
			setFieldWidth(fieldName, fieldWidth);
		}
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				refreshView();
			}
		});
	}

	/**
	 * 获取字段的宽度
	 * @param fieldName String 字段名
	 * @return int 宽度
	 */
	public int getFieldWidth(String fieldName) {
		Integer w = fieldWidths.get(fieldName.toLowerCase());
		if (w == null)
			return 80;
		else
			return w;
	}

	/**
	 * 设置字段宽度
	 * @param fieldName String 字段名
	 * @param w int 宽度
	 */
	public void setFieldWidth(String fieldName, int w) {
		fieldName = fieldName.toLowerCase();
		Object existing = fieldWidths.get(fieldName);
		if (existing == null) {
			fieldWidths.put(fieldName, w);
		}
	}

	/**
	 * 计算列的合适宽度
	 * @param colIndex int 列号（从0计数）
	 * @return int 宽度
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
		int width = max * 8; // 一般情况下，一个字符占8个像素
		if (width < 80) {
			width = 80;
		} else if (width > 200) {
			width = 200;
		}
		return width;
	}
	
	/**
	 * Columns sorted by the current Sort step get an arrow in their header text; all other columns
	 * are reset to their plain name, which clears arrows left from an earlier sort.
	 */
	void updateColumnHeaders(){
		int c = scData.getColumnCount();
		for(int i=1; i<=c; i++){
			String colName = scData.getColumnName(i);
			if(isSortColumn(colName)){
				if(isSortAscend(colName))
					colName = colName+" ↑";
				else
					colName = colName+" ↓";
				scData.setColumnDisplayText(i, colName);
			} else {
				scData.setColumnDisplayText(i, colName);
			}
		}
	}

	/**
	 * 将记录转换为行
	 * @param record Record
	 * @return 行数据
	 */
	private Object[] toRowValues(BaseRecord record) {
		Object[] fieldVals = record.getFieldValues();
		Object[] rowVals = new Object[fieldVals.length + 1];
		rowVals[0] = 0;
		System.arraycopy(fieldVals, 0, rowVals, 1, fieldVals.length);
		return rowVals;
	}

	/**
	 * 列是否为序列
	 * @param col 列
	 * @return true表示为序列，false不是
	 */
	boolean isSequenceColumn(int col) {
		int rows = scData.getRowCount();
		if(rows<1)return false;
		Object obj = scData.getValueAt(1, col);
		return obj instanceof Sequence || obj instanceof BaseRecord;
	}
	
	/**
	 * 设置序列列不可编辑
	 */
	void disableSequenceColumns(){
		int c = scData.getColumnCount();
		int r = scData.getRowCount();
		if(r<1)return;
		for(int i=1; i<=c; i++){
			Object obj = scData.getValueAt(1, i);
			if(obj instanceof Sequence || obj instanceof BaseRecord)
				scData.setColumnEditable(i, false);
		}
	}
	
	/**
	 * 设置是否可编辑
	 * @param en 是否可编辑
	 */
	public void setEditable(boolean en){
		int c = scData.getColumnCount();
		int r = scData.getRowCount();
		if(r<1)return;
		for(int i=1; i<=c; i++){
			Object obj = scData.getValueAt(1, i);
			if(obj instanceof Sequence || obj instanceof BaseRecord)
				scData.setColumnEditable(i, false);
			else
				scData.setColumnEditable(i, en);
		}
	}

	/**
	 * 重新加载sequence到视图
	 */
	private void refreshView() {
		scData.setSequence(sequence);
		DataStruct ds = sequence.dataStruct();
		String[] fieldNames = ds.getFieldNames();
		for (int c = 0; c < fieldNames.length; c++) {
			String fieldName = fieldNames[c].toLowerCase();
			int width = getFieldWidth(fieldName);
			scData.setColumnWidth(c + 1, width);
		}
		int[] srows = step.getSelectedRows();
		scData.selectRows(srows);
		int[] scols = step.getSelectedCols();
		scData.selectCols(scols);
		//序列列不能编辑
		disableSequenceColumns();
		//游标状态只读
		boolean b = isCursor();
		setEditable(!b && !step.isDetailStep());
		if(isCursor()){
			reloadButton.setEnabled(!step.isFetchEnd());
			pivotButton.setEnabled(false);
		}else{
			fetchRowsLabel.setVisible(false);
			fetchRowsField.setVisible(false);
			reloadButton.setVisible(false);
			fetchStatusLabel.setVisible(false);
		}
		rowCountField.setText(sequence.length() + "");
	}

	/**
	 * The attached selection is the one captured by the last executeCmd, and it is null before any
	 * command has run.
	 */
	public Step getStep() {
		step.setSelections(selectedRows, selectedCols);
		return step;
	}
	
	/**
	 * Both last-name fields are set from the current step's lastName.
	 */
	public Step getMidStep(){
		Step mid = newStep();
		mid.setName(step.getName());
		mid.setData(step.getData());
		mid.setParamList(step.getParamList());		
		mid.setLastName(step.getLastName());
		mid.setLastName2(step.getLastName());
		mid.setResultType(step);
		return mid;
	}

	private void setScDataTip() {
		scData.setToolTipText(dftMessage.getMessage("SheetCalculator.tableDataTip"));
	}

	/**
	 * One listener serves all buttons: each button's action command holds its command id as text.
	 * The save button uses id 55, which executeCmd routes to saveAs. Only the row-operation group
	 * is visible at first; setToolState swaps the groups as the selection changes.
	 */
	private void initComponents() {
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
		reloadButton = EwUtil.createButton("r_reload", al, MenuCalculator.iRELOAD);
		computeButton = EwUtil.getBtxButton(Step.iCOMPUTE, "calculate.compute", al);
		filterButton = EwUtil.getBtxButton(Step.iFILTER, "calculate.filter", al);
		sortButton = EwUtil.getBtxButton(Step.iSORT, "calculate.sort", al);
		conjButton = EwUtil.getBtxButton(Step.iCONJ, "calculate.conj", al);
		groupButton = EwUtil.getBtxButton(Step.iGROUP, "calculate.group", al);
		newStructButton = EwUtil.getBtxButton(Step.iNEW, "calculate.newstruct", al);
		setOperatorButton = EwUtil.getBtxButton(Step.iSETOPERATOR, "calculate.setoperator", al);
		joinButton = EwUtil.getBtxButton(Step.iJOIN, "calculate.join", al);
		pivotButton = EwUtil.getBtxButton(Step.iPIVOT, "calculate.pivot", al);
		addRowButton = EwUtil.createButton("r_addrow", al, MenuCalculator.iAPPEND_ROW);
		addColButton = EwUtil.createButton("r_addcol", al, MenuCalculator.iAPPEND_COL);
		insertRowButton = EwUtil.createButton("r_insertrow", al, MenuCalculator.iINSERT_ROW);
		insertColButton = EwUtil.createButton("r_insertcol", al, MenuCalculator.iINSERT_COL);
		delRowButton = EwUtil.createButton("r_delrow", al, MenuCalculator.iDELETE_ROW);
		delColButton = EwUtil.createButton("r_delcol", al, MenuCalculator.iDELETE_COL);
		shiftUpButton = EwUtil.createButton("r_shiftup", al, MenuCalculator.iSHIFT_ROW_UP);
		shiftDownButton = EwUtil.createButton("r_shiftdown", al, MenuCalculator.iSHIFT_ROW_DOWN);
		shiftLeftButton = EwUtil.createButton("r_shiftleft", al, MenuCalculator.iSHIFT_COL_LEFT);
		shiftRightButton = EwUtil.createButton("r_shiftright", al, MenuCalculator.iSHIFT_COL_RIGHT);
		saveButton = EwUtil.createButton("r_save", al, (short) 55);
		exportButton = EwUtil.createButton("r_export", al, Step.iEXPORT);

		rowCountField.setEditable(false); // 总行数内容不可编辑

		fetchRowsField.setHorizontalAlignment(JTextField.RIGHT);
		Dimension d = new Dimension(80, (int) rowCountField
				.getPreferredSize().getHeight());
		fetchRowsField.setPreferredSize(d);

		rowCountField.setHorizontalAlignment(JTextField.RIGHT);
		rowCountField.setPreferredSize(d);

		Dimension md = new Dimension(40, (int) rowCountField.getPreferredSize()
				.getHeight());
		rowCountField.setMinimumSize(md);

		// 按钮布局
		JPanel toolPanel = new JPanel(new GridBagLayout());
		int hgap = 3;
		int vgap = 5;
		toolPanel.add(fetchRowsLabel, GM.getGBC(1, 1, false, false, hgap, vgap));
		toolPanel.add(fetchRowsField, GM.getGBC(1, 2, false, false, hgap, vgap));
		toolPanel.add(reloadButton, GM.getGBC(1, 3, false, false, hgap, vgap));
		toolPanel.add(fetchStatusLabel, GM.getGBC(1, 4));
		toolPanel.add(rowCountLabel, GM.getGBC(1, 5, false, false, hgap, vgap));
		toolPanel.add(rowCountField, GM.getGBC(1, 6, false, false, hgap, vgap));
		toolPanel.add(new JLabel(""), GM.getGBC(1, 7, true));
		toolPanel.add(computeButton, GM.getGBC(1, 8, false, false, hgap, vgap));
		toolPanel.add(filterButton, GM.getGBC(1, 9, false, false, hgap, vgap));
		toolPanel.add(sortButton, GM.getGBC(1, 10, false, false, hgap, vgap));
		toolPanel.add(conjButton, GM.getGBC(1, 11, false, false, hgap, vgap));
		toolPanel.add(groupButton, GM.getGBC(1, 12, false, false, hgap, vgap));
		toolPanel.add(newStructButton, GM.getGBC(1, 13, false, false, hgap, vgap));
		toolPanel.add(setOperatorButton, GM.getGBC(1, 14, false, false, hgap, vgap));
		toolPanel.add(joinButton, GM.getGBC(1, 15, false, false, hgap, vgap));
		toolPanel.add(pivotButton, GM.getGBC(1, 16, false, false, hgap, vgap));
		
		int i = 16;
		toolPanel.add(rowOpLabel, GM.getGBC(1, i+1));
		toolPanel.add(shiftUpButton, GM.getGBC(1, i+2, false, false, hgap, vgap));
		toolPanel.add(shiftDownButton, GM.getGBC(1, i+3, false, false, hgap, vgap));
		
		toolPanel.add(addRowButton, GM.getGBC(1, i+4, false, false, hgap, vgap));
		toolPanel.add(insertRowButton, GM.getGBC(1, i+5, false, false, hgap, vgap));
		toolPanel.add(delRowButton, GM.getGBC(1, i+6, false, false, hgap, vgap));

		toolPanel.add(colOpLabel, GM.getGBC(1, i+7));
		toolPanel.add(shiftLeftButton, GM.getGBC(1, i+8, false, false, hgap, vgap));
		toolPanel.add(shiftRightButton, GM.getGBC(1, i+9, false, false, hgap, vgap));
		toolPanel.add(addColButton, GM.getGBC(1, i+10, false, false, hgap, vgap));
		toolPanel.add(insertColButton, GM.getGBC(1, i+11, false, false, hgap, vgap));
		toolPanel.add(delColButton, GM.getGBC(1, i+12, false, false, hgap, vgap));
		toolPanel.add(new JLabel(""), GM.getGBC(1, i+13));
		toolPanel.add(saveButton, GM.getGBC(1, i+14, false, false, hgap, vgap));
		toolPanel.add(exportButton, GM.getGBC(1, i+15, false, false, hgap, vgap));

		setLayout(new BorderLayout());
		add(toolPanel, BorderLayout.NORTH);
		add(scData, BorderLayout.CENTER);
		colOpLabel.setVisible(false);
		addColButton.setVisible(false);
		insertColButton.setVisible(false);
		delColButton.setVisible(false);
		shiftLeftButton.setVisible(false);
		shiftRightButton.setVisible(false);		
	}
	
	/**
	 * Returns a plain Step. splExp is captured when the step is created, from the current step's
	 * SPL expression, or from the new step's own name while the panel has no step yet. Cursor
	 * steps report that captured expression and others report their current name. getEditor
	 * returns null, and deepClone returns the same instance.
	 */
	public Step newStep() {
		Step tmp = new Step() {
			String splExp = PanelSequence.this.step == null ? getName() : PanelSequence.this.step.getSPLExp();
			public String getSPLExp() {
				if (isCursor())
					return splExp;
				else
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
	
	public EtlSteps newEtlSteps(){
		return appFrame.newEtlSteps();
	}
	
	/**
	 * 创建计算上下文
	 * @return Context
	 */
	public Context prepareContext(){
		return createContext(newEtlSteps());
	}
	
	/**
	 * 取包含上层程序引用的计算上下文
	 * @param es
	 * @return
	 */
	private Context createContext(EtlSteps es){
		Context parent = ((RalbetixW)GV.appFrame).getContext();
		Context context = new Context(parent);
		List<Step> allSteps = es.getSteps();
		for(Step step: allSteps){
			context.setParamValue(Step.toLegalName(step.getName())	,step.getData());
		}
		return context;
	}

	/**
	 * The current step is edited in place when it has the same type and is not a compute step;
	 * otherwise a new step of the named type is created. Detail steps, and compute or sort on a
	 * non-cursor step, keep the current name so the result replaces the current table; other types
	 * get a fresh unique name. The editor is given the current column name, or null when there is
	 * none, and the grid data by column. Cancel changes nothing.
	 */
	private void editStep(String stepDesc) throws Exception {
		Step tmp;
		String lastName = step.getName();
		boolean isDetailStep = Step.isDetailName(lastName);
		if (step.getType().equals(stepDesc) && stepDesc != Step.COMPUTE) {
			tmp = step;
			tmp.setLastName(lastName);
		} else {
			String instanceName = Step.instanceName(stepDesc);
			tmp = (Step) Class.forName(instanceName).newInstance();
			tmp.setLastName(lastName);
			String newName;
			if ((isDetailStep || stepDesc == Step.COMPUTE || stepDesc == Step.SORT) && !step.isCursor()) {
				newName = lastName;
			} else {
				newName = getNewStepName(stepDesc);
			}
			tmp.setName(newName);
		}
		EtlSteps es = appFrame.newEtlSteps();
		IStepEditor ise = tmp.getEditor();
		ise.setDefaultName();
		ise.setStep(es, tmp);
		if (isDetailStep)
			ise.disableName();

		HashMap<String, List<Object>> dataMap = IdeUtil.getTableDataMap(scData.getSequence());
		int idCol = getCurrentCol();
		String colName = null;
		if (idCol >= 0)
			colName = scData.getColumnName(idCol);

		ise.setDefaultColumn(colName, dataMap, step.getParamList());
		ise.setVisible(true);

		if (ise.getOption() != JOptionPane.OK_OPTION)
			return;

		tmp = ise.getStep();
		// An export runs immediately. A cursor source runs the export's cursor SPL; otherwise the
		// export is added to the step list and run as a cellset, which is reset in finally.
		if (tmp instanceof Export){
			PgmCellSet pcs = null;
			try {
				Context context = createContext(es);
				if(es.get(tmp.getLastName()).isCursor()){
					tmp.setEtlSteps(es);
					Step.calculate(tmp.getCursorSpl(), context); 
				} else {
					es.add(tmp);
					pcs = es.toSPLX();
					pcs.setContext(context);
					pcs.calculateResult();
				}
				Export ex = (Export)tmp;
				JOptionPane.showMessageDialog(this, 
						dftMessage.getMessage("SheetCalculator.export", ex.getAbsolutePath()));
			} finally {
				if(pcs!=null){
					pcs.reset();
				}
			}
		} else {
			// 计算
			Context context = createContext(es);
			es.setParentContext(context);
			try {
				tmp.setParamList(step.getParamList());
				// For a detail step, the detail run expression is evaluated in the context, and
				// its result is shown as a new step named after the detail parent before the
				// edited step itself is computed.
				if (isDetailStep) {
					String detailRunExp = tmp.getDetailRunExp();
					Logger.debug(detailRunExp);
					Object val = AppUtil.executeCmd(detailRunExp, null, context, false);
					//显示时以原始数据为准
					Step srcStep = newStep();
					srcStep.setName(step.getDetailParent());
					srcStep.setData((Sequence)val);
					appFrame.addNewStep(srcStep);
					appFrame.calcSimilarTerms(es, tmp);
				}
				tmp.calcData(es);
				// 显示
				tmp.setSelections(selectedRows, selectedCols);
				appFrame.showStep(tmp);
			} catch(Exception x){
				//保持原数据
				tmp.setData(step.getData());
				step = tmp;
				throw x;
			} 
		}
	}

	/**
	 * Builds a Run step on the current table; row -1 means every row, which is the case for "=="
	 * input. After computing, it is renamed to the table's name so that it replaces the current
	 * step through setStep.
	 */
	private void runExp(int row, String field, String exp) throws Exception {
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
	 * With more than one selected row, only those rows are sorted; otherwise the whole table is
	 * sorted on the current column.
	 */
	private void sortCommand(short cmd) throws Exception {
		int selectedRowCount = scData.getSelectedRowCount();
		if (selectedRowCount > 1) {
			sortSelectedRows(cmd);
			return;
		}
		Boolean sort = cmd == MenuCalculator.iPOP_SORT_ASCEND;
		sortColumn(getCurrentCol(), sort);
	}
	
	/**
	 * Single-field sort named "Sort" while it computes and then renamed to the table's name. Once
	 * it replaces the current step, isSortColumn and isSortAscend read this Sort to draw header
	 * arrows and pick the next toggle direction.
	 */
	private void sortColumn(int column, boolean sort)
	throws Exception {
		Sort s = new Sort();
		String lastName = step.getName();
		s.setLastName(lastName);
		s.setName("Sort");
		String sortColumn = scData.getColumnName(column);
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
	 * Sorts a private EtlSteps holding a step built from the grid's table data. The selected rows
	 * are then deleted, and the sorted records are inserted at the first selected position from
	 * last to first, so each insert pushes the earlier ones down. For rows 3..5 and sorted r1, r2,
	 * r3, inserting r3, r2, r1 at 3 leaves r1, r2, r3 in rows 3..5.
	 */
	private void sortSelectedRows(short cmd) throws Exception {
		String lastName = step.getName();
		EtlSteps es = new EtlSteps();
		Step lastStep = newStep();
		lastStep.setName(lastName);
		lastStep.setData(scData.getTableData(true));
		es.add(lastStep);
		
		Sort s = new Sort();
		s.setName("Sort");
		String field = getCurrentColName();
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
		s.calcData(es); // 计算该步骤对应的二维表
		Sequence newData = s.getData();
		int[] selectedRows = scData.getSelectedRows();
		int start = selectedRows[0];
		scData.deleteSelectedRows();
		for (int i = newData.length(); i > 0; i--) {
			BaseRecord record = (BaseRecord) newData.get(i);
			Object[] rowData = toRowValues(record);
			scData.insertRow(start, rowData);
		}
		scData.selectRows(selectedRows);
		refreshSequence();
	}

	/**
	 * 是否重名
	 * @param name String
	 * @param names String[]
	 * @return boolean
	 */
	public static boolean isDuplicateName(String name, String[] names) {
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A blank or cancelled input does nothing, and a name already used by a field shows a message
	 * instead. The Rename step maps the current column to the new name and is then renamed to the
	 * table's name, so it replaces the current step.
	 */
	private void renameField() throws Exception {
		String msg = dftMessage.getMessage("pop.inputname");
		String newName = JOptionPane.showInputDialog(msg, getCurrentColName());
		if (!StringUtils.isValidString(newName)) {
			return;
		}
		if (isDuplicateName(newName, step.getFields())) {
			JOptionPane.showMessageDialog(this, dftMessage.getMessage("public.duplicatename"));
			return;
		}

		Step tmp = new Rename();
		String lastName = step.getName();
		tmp.setLastName(lastName);
		tmp.setName("RENAME");
		EtlSteps es = newEtlSteps();

		Rename r = new Rename();
		r.setName("Rename");
		String field = getCurrentColName();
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
		tmp.calcData(es); // 计算该步骤对应的二维表
		tmp.setName(getTableName());
		setStep(tmp);
	}

	/**
	 * Unique lower-cased name built from desc against all existing step names; a plain "join"
	 * result is turned into "join1".
	 */
	String getNewStepName(String desc){
		ArrayList<String> existNames = appFrame.existNames();
		String newName = StringUtils.getNewName(desc.toLowerCase(), existNames);
		if(newName.equals("join"))
			return "join1";
		return newName;
	}
	
	/**
	 * Unlike sort or rename, the group keeps its own new name and is shown as a separate step that
	 * keeps its details.
	 */
	private void groupByField() throws Exception {
		String lastName = step.getName();
		EtlSteps es = newEtlSteps();

		Group g = new Group();
		g.setName(getNewStepName("Group"));
		String field = getCurrentColName();
		ArrayList<String> groupFields = new ArrayList<String>();
		groupFields.add(field);
		g.setGroupFields(groupFields);
		g.setHasDetails(true);
		g.setLastName(lastName);
		Step last = es.get(g.getLastName());
		g.setResultType(last.getResultType());
		g.calcData(es); // 计算该步骤对应的二维表
		appFrame.showStep(g);
	}
	
	/**
	 * 如果当前步骤为游标步骤，则返回引用此游标的步骤名字，否则返回null
	 * @return
	 */
	public String getReferencedName(){
		if(!step.isCursor())return null;
		String name = step.getName();
		EtlSteps es = appFrame.newEtlSteps();
		List<Step> steps = es.getSteps();
		for(Step step: steps){
			if(name.equals(step.getLastName())){
				return step.getName();
			}
		}
		return null;
	}

	/**
	 * acceptText commits any open cell edit before the row moves. Only a positive new position
	 * causes a refresh and reselect.
	 */
	private void moveRow(short cmd) throws Exception {
		scData.acceptText();
		int row = getCurrentRow();
		if (row < 0)
			return;
		int newRow = scData.shiftRow(row, cmd == MenuCalculator.iSHIFT_ROW_UP);
		if (newRow > 0) {
			refreshSequence();
			scData.selectRow(newRow);
		}
	}

	/**
	 * Builds the new column order by name. For [a, b, c] with b at column 2: moving left removes
	 * b, and the index goes 2→1→0, giving [b, a, c] with column 1 selected. Moving right gives
	 * 2→1→2, so b is inserted at index 2 of [a, c], giving [a, c, b] with column 3 selected.
	 * Column 1 cannot move left, the last column cannot move right, and a current column below 1
	 * is ignored.
	 */
	private void moveColumn(short cmd) throws Exception {
		String currentName;
		int currentCol = getCurrentCol();
		int shiftCol = -1;
		if (currentCol < 1)
			return;
		int columnCount = scData.getColumnCount();
		currentName = scData.getColumnName(currentCol);
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT) { // 左移
			if (currentCol == 1)
				return;
			shiftCol = currentCol - 1;
		}
		if (cmd == MenuCalculator.iSHIFT_COL_RIGHT) { // 右移
			if (currentCol == columnCount)
				return;
			shiftCol = currentCol + 1;
		}

		ArrayList<String> columns = new ArrayList<String>();
		String[] colNames = scData.listColumnNames();
		for (int c = 0; c < colNames.length; c++) {
			columns.add(colNames[c]);
		}
		columns.remove(currentName);
		currentCol--;
		if (cmd == MenuCalculator.iSHIFT_COL_LEFT) {
			currentCol--;
			columns.add(currentCol, currentName);
		} else {
			currentCol++;
			columns.add(currentCol, currentName);
		}
		int[] cols = { shiftCol };
		applyColumnOrder(cols, columns);
	}
	
	/**
	 * A New step whose expressions are the column names rebuilds the table in the given order. It
	 * is renamed to the table's name, and only the moved column is selected.
	 */
	private void applyColumnOrder(int[] cols, ArrayList<String> columns) throws Exception {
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
		n.setSelections(null, cols);
		setStep(n);
	}

	/**
	 * 当前序列表是否是按指定字段排序
	 * @param col
	 * @return
	 */
	private boolean isSortColumn(String col) {
		if(step instanceof Sort) {
			Sort lastSort = (Sort)step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0)
				return true;
		}
		return false;
	}
	
	/**
	 * false when the step is not a Sort or does not sort on col; sortByColumn relies on this so
	 * the first toggle is ascending.
	 */
	private boolean isSortAscend(String col) {
		if(step instanceof Sort) {
			Sort lastSort = (Sort)step;
			ArrayList<String> sortColumns = lastSort.getSortFields();
			ArrayList<Boolean> sortAscends = lastSort.getSortAscends();
			int sortColIndex = sortColumns.indexOf(col);
			if (sortColIndex >= 0)
				return sortAscends.get(sortColIndex).booleanValue();
		}
		return false;
	}

	public String getTableName() {
		return step.getName();
	}

	/**
	 * Picks the export type from the extension; any name without a known extension is treated as a
	 * database table (4).
	 */
	private int getFileType() {
		if (fileName.endsWith(Consts.TYPE_TXT))
			return 5;
		else if (fileName.endsWith(Consts.TYPE_CSV))
			return 6;
		else if (fileName.endsWith(Consts.TYPE_XLS) 
				|| fileName.endsWith(Consts.TYPE_XLSX))
			return 7;
		else if (fileName.endsWith(Consts.TYPE_BTX))
			return 2;
		else
			return 4; // 数据库表
	}

	/**
	 * A name without '.' goes through saveAs first. For the table type, a final path part that
	 * still contains a dot is rejected: for "dir/x.dat", the part "x.dat" throws "Unsupported file
	 * type". Export keys are the field names at the primary-key positions of the step's data
	 * structure. Cursor steps run the export's cursor SPL, and other steps run a cellset that is
	 * reset in finally. Any error is shown and the method returns false.
	 */
	public boolean save() {
		if (fileName.indexOf('.') < 0) {
			return saveAs();
		}
		PgmCellSet pcs = null;
		try {
			Export e = new Export();
			e.setName("Export");
			e.setLastName(step.getName());
	
			int type = getFileType();
			e.setExportType(type);
			if (type != 4) {
				e.setFileName(fileName);
			} else {
				File f = new File(fileName);
				String fileName = f.getName();
				if (fileName.indexOf('.') > 0) {
					throw new Exception("Unsupported file type: [ " + fileName + " ]");
				} else {
					e.setTable(this.fileName);
				}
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
	
			// 保存文件
			EtlSteps es = newEtlSteps();
			Context context = createContext(es);
			if(step.isCursor()){
				e.setEtlSteps(es);
				Step.calculate(e.getCursorSpl(), context);
			}else{
				es.add(e);
				pcs = es.toSPLX();
				pcs.setContext(context);
				pcs.calculateResult();
			}
		} catch (Exception x) {
			GM.showException(x);
			return false;
		} finally {
			if(pcs!=null){
				pcs.reset();
			}
		}
		return true;
	}

	/**
	 * The default name drops the directory and extension when both are present, so
	 * "/data/sales.csv" becomes "sales". A chosen path that does not end in "txt" gets ".txt"
	 * appended, and the panel's file name changes only after canSaveAsFile accepts it; save() then
	 * writes it as a txt file.
	 */
	public boolean saveAs() {
		StringTokenizer st = new StringTokenizer(fileName, "");
		String defaultName = fileName;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		}
		String tmpExt = "txt";
		File saveFile = GM.dialogSelectFile(GV.appFrame, tmpExt, GV.lastDirectory, 
				dftMessage.getMessage("label.saveas"), defaultName);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GV.lastDirectory = saveFile.getParent();
		if (!sfile.toLowerCase().endsWith(tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + tmpExt);
			sfile = saveFile.getAbsolutePath();
		}
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		fileName = sfile;
		return save();
	}

	/**
	 * 执行菜单命令
	 * @param cmd short 命令编号
	 * @throws Exception 执行过程中产生的错误
	 */
	public void executeCmd(short cmd) throws Exception {
		selectedRows = scData.getSelectedRows();
		selectedCols = scData.getSelectedColumns();
		String newName;
		switch (cmd) {
		case MenuCalculator.iSOURCEDATA: // 编辑当前步骤
			EtlSteps es = newEtlSteps();
			IStepEditor ise = step.getEditor();
			ise.setStep(es, step);
			ise.setDefaultName();
			ise.setVisible(true);
			if (ise.getOption() != JOptionPane.OK_OPTION)
				return;
			Step tmpStep = ise.getStep();
			tmpStep.calcData(es);
			setStep(tmpStep);
			break;
		case MenuCalculator.iTABLENAME: // 修改表名
			String msg = dftMessage.getMessage("sheetcalculator.inputTableName");
			newName = JOptionPane.showInputDialog(msg, getTableName());
			if (!StringUtils.isValidString(newName))
				return;
			setTableName(newName);
			break;
		//字段
		case MenuCalculator.iINSERT_COL: // 插入列
			// Sort arrows are removed from the header text before the column names are listed and
			// a new "Field" name is generated.
			scData.clearColumnDisplayText();
			String [] existsNames = scData.listColumnNames();
			newName =  StringUtils.getNewName("Field", existsNames);
			int current = getCurrentCol();
			scData.insertColumn(current, newName);
			refreshSequence();
			break;
		case MenuCalculator.iAPPEND_COL: // 新加列
			scData.clearColumnDisplayText();
			existsNames = scData.listColumnNames();
			newName =  StringUtils.getNewName("Field", existsNames);
			scData.addColumn(newName);
			refreshSequence();
			break;
		case MenuCalculator.iAPPEND_ROW: // 新加行
			// Adds as many rows as are selected.
			int count = scData.getSelectedRows().length;
			scData.addRow(count);
			break;
		case MenuCalculator.iINSERT_ROW: // 插入行
			int row = getCurrentRow();
			count = scData.getSelectedRows().length;
			scData.insertRow(row, count);
			break;
		case MenuCalculator.iDELETE_ROW: // 删除行
			int[] rows = scData.getSelectedRows();
			if (scData.deleteSelectedRows()) {
				scData.selectRows(rows);
				refreshSequence();
			}
			break;
		case MenuCalculator.iDELETE_COL: // 删除列
			int[] cols = scData.getSelectedColumns();
			if (scData.deleteSelectedCols()) {
				scData.selectCols(cols);
				refreshSequence();
			}
			break;
		case MenuCalculator.iCOPY: // 复制行
		case MenuCalculator.iCUT: // 剪切行
			String blockData = scData.getSelectedRowData();
			GM.clipBoard(blockData);
			// Cut is copy followed by the normal delete-row command, so the deleted rows are
			// reselected and the data is refreshed the same way.
			if (cmd == MenuCalculator.iCUT) {
				executeCmd(MenuCalculator.iDELETE_ROW);
			}
			break;
		case MenuCalculator.iPASTE: // 粘贴行
			pasteRows();
			break;
		case MenuCalculator.iSHIFT_COL_LEFT:
		case MenuCalculator.iSHIFT_COL_RIGHT:
			scData.clearColumnDisplayText();
			moveColumn(cmd);
			break;
		case MenuCalculator.iSHIFT_ROW_UP:
		case MenuCalculator.iSHIFT_ROW_DOWN:
			moveRow(cmd);
			break;
		case MenuCalculator.iPOP_SORT_ASCEND:
		case MenuCalculator.iPOP_SORT_DESCEND:
			sortCommand(cmd);
			updateColumnHeaders();
			break;
		case MenuCalculator.iPOP_GROUP:
			groupByField();
			break;
		case MenuCalculator.iPOP_RENAME:
			renameField();
			break;
		case MenuCalculator.iRELOAD: // 取数
			// The fetch size comes from the text field; the step fetches and is then re-set so
			// that the view and the reload button state update.
			int size = step.getFetchCount();
			try {
				size = Integer.parseInt(fetchRowsField.getText());
			} catch (Exception x) {
				GM.showException(x);
				return;
			}
			step.fetch(size);
			setStep(step);
			break;
		case 55:
			saveAs();
			break;
		default:
			// Any other id is mapped to a step type and opens that step's editor, unless the
			// duplicate-name check returns cancel.
			String stepType = Step.cmd2Type(cmd);
			if (stepType != null){
				int opt = appFrame.checkDupNames();
		        if (opt != JOptionPane.CANCEL_OPTION){
					editStep(stepType);
		        }
			}
			break;
		}
	}

	/**
	 * Clipboard text becomes a matrix that must have exactly as many columns as the grid. With no
	 * selection, every row is appended. Otherwise rows are overwritten from the selected row down
	 * and appended past the end: in a 5-row grid with row 4 selected and 3 rows pasted, rows 4 and
	 * 5 are overwritten and the third is appended.
	 */
	private void pasteRows() { // 粘贴单元格区域
		String str = GM.clipBoard(false);
		if (!StringUtils.isValidString(str)) {
			JOptionPane.showMessageDialog(GV.appFrame, dftMessage.getMessage("SheetCalculator.copyrow"));
			return;
		}
		try {
			scData.acceptText();
			Matrix m = GM.string2Matrix(str, false);
			if( m.getColSize() != scData.getColumnCount() ){
				JOptionPane.showMessageDialog(GV.appFrame,
						dftMessage.getMessage("SheetCalculator.differentds"));
				return;
			}
			int count = m.getRowSize();
			int from = scData.getSelectedRow();
			int rows = scData.getRowCount();
			for(int i=0;i<count;i++){
				if(from < 0){ //没选择，添加到最后面
					scData.addRow(m.getRow(i));
				} else {
					int row = from + i;
					if(row>rows){ //如果表不够长，添加行
						scData.addRow(m.getRow(i));
					} else { //从选中的行开始更新数据
						Object[] values = m.getRow(i);
						for(int c=1; c<=values.length; c++){
							Object val = values[c-1];
							// Nulls become "" so that each value goes through setValueAt as text,
							// where it is parsed, may run as an "=" expression, and refreshes the
							// sequence.
							if(val==null)val="";
							scData.setValueAt(val, row, c);
						}
					}
				}
			}
			scData.repaint();
			refreshSequence();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public String getFileName(){
		return fileName;
	}
	
	public String getSheetTitle() {
		return getTableName();
	}
	
	/**
	 * Key under which this panel's column widths are stored in the config file.
	 */
	private String getLegalName(){
		return IdeUtil.getLegalName(fileName);
	}
	
	public String toString() {
		return fileName;
	}

	/**
	 * Closing is delegated to the current step.
	 */
	public void close(){
		step.close();
	}

}
