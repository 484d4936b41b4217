/*
 * Shows a list of metrics as an editable table in the top half of a vertical split pane, with a
 * selector of reference fact fields in the bottom half that edits the field list of the selected
 * row. setMetricList turns Metric objects into table rows, and getMetricList builds new Metric
 * objects back from the cells. Whenever row focus moves, refreshRefFields loads the new row's
 * stored field list into the selector and saveRefFields writes the selector back into the row
 * being left. The shared updating flag stops the abstract dataChange callback from firing during
 * loads and other edits made by code.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.dialog.DialogSelectDim;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.Metric;
import com.quatafen.nlq.lexicon.MetricWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public abstract class PanelMetric extends JSplitPane implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	private MessageManager messages = IdeMessage.get();

	// 常量（列位置）
	private final int COL_NAME = 1;
	/**
	 * Column 0 holds the row index, and these indices must match the order of the header array
	 * passed to the table, so the two must change together.
	 */
	private final int COL_CLUSTER = 2;
	private final int COL_DIM = 3;
	private final int COL_FUNCTION = 4;
	private final int COL_RESULT_INDEX = 5;
	private final int COL_WORD_NAMES = 6;
	private final int COL_REF_FIELDS = 7;

	// 常量（列标题）
	private final String indexTitle = messages.getMessage("tableselectname.index");
	private final String metricWordTitle = GCQuery.TITLE_METRIC_WORD;
	private final String metricNameTitle = messages.getMessage("panelmetric.metricname");
	private final String clusterNameTitle = messages.getMessage("panelmetric.clustername");
	private final String dimNameTitle = messages.getMessage("panelmetric.dimname");
	private final String functionTitle = messages.getMessage("panelmetric.function");
	private final String resultIndexTitle = messages.getMessage("panelmetric.resultindex");
	/**
	 * This column holds a List<String> per row rather than text, and initUI hides it, so the lists
	 * are edited only through refFieldSelect.
	 */
	private final String refFieldTitle = "TITLE_REF_FIELD_LIST";

	// 表格对象
	private JTableEx table = new JTableEx(new String[] { indexTitle, metricNameTitle, clusterNameTitle, dimNameTitle, functionTitle,
			resultIndexTitle, metricWordTitle, refFieldTitle }) {
		// 数据改变
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value is dropped here, so it never reaches dataChange; while updating
			// is set, the value is still stored but no change is reported.
			if (!isItemDataChanged(row, column, aValue)) { // 未改变不处理
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) {
				return;
			}
			dataChange();
		}

		// 行焦点改变事件（先验证数据）
		public void rowfocusChanged(int oldRow, int newRow) {
			if (updating) {
				return;
			}
			// A row cannot be left while its selector has no fields, so the selection is moved
			// back to the old row in a later event, with updating set so that move does not save
			// and refresh again.
			if (!saveRefFields(oldRow)) { // 保存参考事实字段，不成功还原旧选中行
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							updating = true;
							table.acceptText();
							table.setRowSelectionInterval(oldRow, oldRow); // 选择旧行
							table.setEditingRow(oldRow);
						} finally {
							updating = false;
						}
					}
				});
				return;
			}
			refreshRefFields(newRow);
		}

		// 表格双击事件（选定定义维度）
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// The dialog starts from the cell's current dimension text, and only an OK result
			// writes its names back into the cell.
			if (col == COL_DIM) { // 选择维度
				table.acceptText();
				DialogSelectDim dsd = new DialogSelectDim();
				Object val = table.data.getValueAt(row, col);
				dsd.setDimNames(dimNameList, StringUtils.isValidString(val) ? (String) val : null);
				dsd.setVisible(true);

				if (dsd.getOption() == JOptionPane.OK_OPTION) {
					table.data.setValueAt(dsd.getDimNames(), row, col);
				}
			}
		}
	};

	/**
	 * 事实字段选择对象
	 */
	private TableSelectName refFieldSelect = new TableSelectName(GVQuery.appFrame, GCQuery.TITLE_FIELD_VIEW_ID) {
		// Selector edits count as panel changes except while rows are being loaded.
		public void setDataChanged() {
			if (updating) {
				return;
			}
			dataChange();
		}
	};

	// 是否赋值中
	private boolean updating = false;

	private Vector<String> fieldViewNameList; // 事实字段列表
	private Vector<String> dimNameList; // 维度列表

	/**
	 * 构造函数
	 */
	public PanelMetric() {
		// The flag is set while the UI is built so that no change is reported during construction.
		try {
			updating = true;
			initUI(); // 初始化界面
		} finally {
			updating = false;
		}
	}

	/**
	 * 设置改变
	 */
	public abstract void dataChange();

	/**
	 * 设置指标列表
	 * @param metricList	指标列表
	 * @param fieldClusterNames	事实字段群列表
	 * @param fieldViewNames 事实字段列表
	 * @param dimNames 维度列表
	 */
	public void setMetricList(List<Metric> metricList, Vector<String> fieldClusterNames, 
			Vector<String> fieldViewNames, Vector<String> dimNames) {
		// Loading replaces every row and selects the first one if any exist. Because updating
		// stays true until the end, none of these writes calls dataChange.
		try {
			this.fieldViewNameList = fieldViewNames; 
			this.dimNameList = dimNames;
			this.updating = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (metricList!=null) {
				for (Metric m : metricList) { // 显示数据
					int r = table.addRow();
					table.data.setValueAt(m.getName(), r, COL_NAME);
					table.data.setValueAt(m.getMetricWordNames(), r, COL_WORD_NAMES);
					table.data.setValueAt(m.getFieldClusterName(), r, COL_CLUSTER);
					// The inherent dimension list is stored as one string, and getMetricList turns
					// it back with string2NameList.
					table.data.setValueAt(LexiconConfig.nameList2String(m.getInherentDimNameList()), r, COL_DIM);
					table.data.setValueAt(m.getFunction(), r, COL_FUNCTION);
					table.data.setValueAt(m.getResultIndex(), r, COL_RESULT_INDEX);
					table.data.setValueAt(m.getRefFieldViewNames(), r, COL_REF_FIELDS);
				}				
			}
			if (table.getRowCount()>0) {
				table.selectRow(0);
			}
			resetDropDownNames(fieldClusterNames, fieldViewNames, dimNames);
			refreshRefFields(table.getSelectedRow());
		} finally {
			updating = false;
		}
	}
	
	/**
	 * 获取指标列表
	 * @return	指标列表
	 */
	public List<Metric> getMetricList() {
		// Builds one new Metric per row, in table order; fields still pending in the selector for
		// the current row reach the table only through saveRefFields, which isValidData calls.
		List<Metric> list = new ArrayList<Metric>();
		int rc = table.getRowCount();
		for (int r=0; r<rc; r++) {
			Metric metric = new Metric();
			Object tmp = table.data.getValueAt(r, COL_NAME);
			metric.setName(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(r, COL_WORD_NAMES);
			metric.setMetricWordNames(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(r, COL_CLUSTER);
			metric.setFieldClusterName(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(r, COL_DIM);
			metric.setInherentDimNameList(StringUtils.isValidString(tmp) ? 
					LexiconConfig.string2NameList((String)tmp) : null);
			tmp = table.data.getValueAt(r, COL_FUNCTION);
			metric.setFunction(StringUtils.isValidString(tmp) ? (String)tmp : null);
			tmp = table.data.getValueAt(r, COL_RESULT_INDEX);
			// The result index defaults to 1. A Number cell is used as is and a string cell is
			// parsed, so "3" gives 3, while "x" fails to parse and keeps 1.
			int resultIndex = 1;
			if (tmp != null) {
				if (tmp instanceof Number) {
					resultIndex = ((Number)tmp).intValue();
				} else if (StringUtils.isValidString(tmp)) {
					try {
						resultIndex = Integer.parseInt((String)tmp);
					} catch (Exception ex) {}
				}
			}
			metric.setResultIndex(resultIndex);
			tmp = table.data.getValueAt(r, COL_REF_FIELDS);
			if (tmp != null) {
				// The cell holds the list stored by setMetricList or saveRefFields, or null when
				// neither has set it.
				metric.setRefFieldViewNames( (List<String>)tmp);
			} else {
				metric.setRefFieldViewNames(null);
			}
			list.add(metric);
		}
		return list;
	}

	/**
	 * 重新设置下拉列表
	 */
	public void resetDropDownNames(Vector<String> fieldClusterNames, Vector<String> fieldViewNames, Vector<String> dimNames) {
		// Only the cluster column gets a drop-down. The field view names feed the selector through
		// refreshRefFields, and the dimension names feed the double-click dialog.
		fieldViewNameList = fieldViewNames; // 重新设置事实字段列表和维度列表
		dimNameList = dimNames;
		table.setColumnDropDown(COL_CLUSTER, fieldClusterNames, fieldClusterNames, true); // 重新设置事实字段群下拉列表
		refreshRefFields(table.getSelectedRow());
	}
	
	/**
	 * 上移选定行
	 */
	public boolean rowUp() {
		table.requestFocusInWindow();
		// A result above -1 counts as a move, and only then is a change reported.
		if (table.shiftUp() > -1) {
			dataChange();
			return true;
		}
		return false;
	}

	/**
	 * 下移选定行
	 */
	public boolean rowDown() {
		table.requestFocusInWindow();
		if (table.shiftDown() > -1) {
			dataChange();
			return true;
		}
		return false;
	}

	/**
	 * 增加新行
	 */
	public boolean addRow() {
		// A new row is refused while the current row has no reference fields; saveRefFields has
		// already shown the message.
		if (!saveRefFields(table.getSelectedRow())) { // 保存当前行的参考事实字段列表
			return false;
		}
		try {
			updating = true;
			table.acceptText();
			table.requestFocusInWindow();
			int row = table.addRow();
			// 赋值给表格
			String newName = newMetricName(); // 取新名称
			table.data.setValueAt(newName, row, COL_NAME);
			// A fresh Metric supplies the default result index, so new rows match what
			// getMetricList would produce.
			table.data.setValueAt(new Metric().getResultIndex(), row, COL_RESULT_INDEX);
			table.selectRow(row);

			GMQuery.scrollTableRowToVisible(table, row);
			// The new row has no stored list yet, so the selector starts with no existing names.
			// dataChange is called directly because updating blocks the setValueAt path.
			refreshRefFields(row);
			dataChange();
			return true;
		} finally {
			updating = false;
		}
	}

	/**
	 * 删除选定行
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, 
				messages.getMessage("panelmetric.querydeletemetric"),
				messages.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
		// Any answer other than Yes, closing the dialog included, cancels the delete.
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		table.requestFocusInWindow();
		boolean isDelete = table.deleteSelectedRows(); // 删除选择行
		if (isDelete) {
			dataChange();
		}
		// The selector is reloaded for whatever row is selected after the delete, or cleared when
		// none is.
		refreshRefFields(table.getSelectedRow());
		return isDelete;
	}

	/**
	 * 数据有效性验证
	 * @return	false=无效；true=有效
	 */
	public boolean isValidData() { 
		table.acceptText();
		// Name cells are checked first; the row's reference fields are then saved, and an empty
		// list also fails validation.
		String message = table.getVerifyColumnMessage(COL_NAME, metricNameTitle, true);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		if (!saveRefFields(table.getSelectedRow())) {
			return false;
		}
		return true;
	}

	/**
	 * 切换定位到指标词
	 * @param word	指标词
	 * @return true=成功；false=失败
	 */
	public boolean selectWord(Word word) {
		if (word == null) {
			return false;
		}
		if (!(word instanceof MetricWord)) {
			return false;
		}
		// The first row whose split and trimmed word names include an exact, case-sensitive match
		// for the word's name gets selected and scrolled into view.
		for (int i=0; i<table.getRowCount(); i++) {
			String wordNames = (String)table.data.getValueAt(i, COL_WORD_NAMES);
			if (StringUtils.isValidString(wordNames)) {
				String[] names = LexiconConfig.splitWordNames(wordNames);
				for (String wordName : names) {
					if (GMQuery.trimName(wordName).equals(word.getName())) { // 名称相同
						table.selectRow(i);
						GMQuery.scrollTableRowToVisible(table, i);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 刷新事实字段列表
	 * @param row 行位置
	 */
	private void refreshRefFields(int row) {
		// With no row selected, all three selector inputs are cleared so the selector shows
		// nothing.
		if (row < 0) { // 未选择行
			refFieldSelect.setExistNames(null);
			refFieldSelect.setAlreadySelectedNames(null);
			refFieldSelect.setNames(null, false, false);
			return;
		}
		// 设置事实字段列表
		List<String> list = (List<String>)table.data.getValueAt(row, COL_REF_FIELDS);
		if (list != null) {
			// The row's list is copied into a new Vector for the selector, while fieldViewNameList
			// supplies the names offered.
			Vector<String> existNames = new Vector<String>();
			existNames.addAll(list);
			refFieldSelect.setExistNames(existNames);
		} else {
			refFieldSelect.setExistNames(null);
		}
		refFieldSelect.setNames(fieldViewNameList, false, true);
	}
	
	/**
	 * 保存事实字段列表
	 * @param row	行位置
	 * @return true=成功；false=失败
	 */
	private boolean saveRefFields(int row) {
		// A negative row has nothing to save and counts as success, so callers may proceed.
		if (row < 0) {
			return true;
		}
		// 取事实字段列表
		String[] names = refFieldSelect.getSelectedNames();
		// An empty selection blocks the caller, and the message names the metric of that row.
		if (names==null || names.length==0) { // 没有选择任何事实字段
			Object metricName = table.data.getValueAt(row, COL_NAME);
			JOptionPane.showMessageDialog(GVQuery.appFrame, 
					messages.getMessage("panelmetric.emptyfieldlist", metricName));
			return false;
		}
		// 转为List<String>
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		// Each save puts a new list into the cell in place of the previous one.
		table.data.setValueAt(list, row, COL_REF_FIELDS); // 赋值给表格
		return true;
	}

	/**
	 * 取新指标名称
	 * @return 新指标名称
	 */
	private String newMetricName() { 
		// 取前缀
		int index = 1;
		// Suffixes are tried from 1 upward against the existing names, ignoring case. With a
		// prefix P and rows named P1 and p2, this returns P3. The loop ends because the table has
		// finitely many rows.
		String preName = GMQuery.trimNameBlank(GCQuery.TITLE_METRIC);
		while (true) { // 依次取名称
			if (!nameExists(preName + index)) {
				return preName + index;
			}
			index++;
		}
	}

	/**
	 * 指标名称是否存在
	 * @param newName	指标名称
	 * @return 	true=存在；false=不存在
	 */
	private boolean nameExists(String newName) {
		for (int i=0; i<table.getRowCount(); i++) {
			Object tmp = table.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(tmp) && newName.equalsIgnoreCase((String) tmp)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// The divider starts at 40% of the application frame height; an 800-pixel frame gives 320.
		int split_pos = new Double(
				0.4 * GVQuery.appFrame.getHeight()).intValue();
		setDividerLocation(split_pos);
		JPanel panelSouth = new JPanel(new GridBagLayout());
		panelSouth.add(new JLabel(IdeMessage.get().getMessage("panelmetric.reffields")),
				GMQuery.getGBC(0, 0));
		panelSouth.add(refFieldSelect, GMQuery.getGBC(1, 0, true, true));
		add(new JScrollPane(table), "top");
		add(panelSouth, "bottom");

		GMQuery.initTable(table);
		// Hidden here so the reference field lists are shown only in the selector below.
		table.setColumnVisible(refFieldTitle, false);
		refFieldSelect.setExistColor(false);
	}
}
