/*
 * Edits one TableView in a Swing form made of a name field, a "metric uses cursor" checkbox and
 * three tabs: field views, table entities and metrics, each a child panel. setTableView loads the
 * object into the children, together with unit and dim name lists built from the lexicon config,
 * while the initializing flag keeps listeners from reporting edits. save writes every edit back
 * onto the same TableView. Row commands go to whichever tab is selected, and switching tabs
 * refreshes the entity or metric drop-downs from the field panel's current names. Subclasses
 * implement dataChanged, which receives every edit notification.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.DimConfig;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MeasureSchema;
import com.quatafen.nlq.lexicon.MetricWord;
import com.quatafen.nlq.lexicon.TableEntity;
import com.quatafen.nlq.lexicon.TableEntityWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Units;
import com.quatafen.nlq.lexicon.VerbWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 表/视图属性面板基类
 * 
 */
public abstract class PanelTableView extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	// 资源管理器
	private MessageManager messages = IdeMessage.get();

	// 表/视图名称
	private JLabel tableNameLabel = new JLabel(GCQuery.TITLE_TABLE_NAME);
	private JTextField tableNameField = new JTextField();
	private JCheckBox metricUseCursorCheck = new JCheckBox(messages.getMessage("paneltableview.metricusecursor"));

	// 字段列表面板
	private PanelFieldView fieldViewPanel = new PanelFieldView() {
		private static final long serialVersionUID = 1L;

		// Child panel edits call dataChanged directly, so they are not filtered by the
		// initializing flag the way fireDataChanged is.
		public void dataChange() {
			PanelTableView.this.dataChanged();
		}
	};
	// 表实体面板
	private PanelTableEntity tableEntityPanel = new PanelTableEntity() {
		private static final long serialVersionUID = 1L;

		public void dataChange() {
			PanelTableView.this.dataChanged();
		}
	};
	// 指标面板
	private PanelMetric metricPanel = new PanelMetric() {
		private static final long serialVersionUID = 1L;

		public void dataChange() {
			PanelTableView.this.dataChanged();
		}
	};
	/**
	 * These indices must match the order the panels are added to tabbedPane in initComponents
	 * (fields, entities, metrics), because the row commands and the tab listener switch on them.
	 */
	private final int fieldViewTab = 0;
	private final int tableEntityTab = 1;
	private final int metricTab = 2;

	// 选项卡面板
	private JTabbedPane tabbedPane = new JTabbedPane();

	// 表/视图属性对象
	private TableView tableView;
	// 已存在的表的名称
	private List<String> existTableNames;
	// 初始化状态
	private boolean initializing = false;
	/**
	 * Optional; while null, updateFieldNames hands the field panel null instead of a table looked
	 * up by the current name.
	 */
	private LogicMetaData logicMetaData;
	/**
	 * Rebuilt from the lexicon config on each setTableView; unitsNames feeds the field panel's
	 * unit choices and dimNames the metric panel's drop-downs on tab switch.
	 */
	private Vector<String> unitsNames;
	private Vector<String> dimNames;

	public PanelTableView() {
		super(new BorderLayout());
		try {
			// Raised during construction so listeners attached in initComponents stay quiet; the
			// finally clears it even if setup throws.
			initializing = true;
			initComponents();
		} finally {
			initializing = false;
		}
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		// Re-resolves the field name choices at once, against the name currently in the text
		// field.
		logicMetaData = lmd;
		updateFieldNames();
	}

	/**
	 * 数据更改
	 */
	public abstract void dataChanged();

	/**
	 * 设置表/视图属性
	 * 
	 * @param tableView
	 *            表/视图属性
	 * @param existTableNames
	 *            已存在的表/视图名称
	 * @param lc
	 *            词库配置
	 */
	public void setTableView(TableView tableView, List<String> existTableNames, LexiconConfig lc) {
		this.tableView = tableView;
		this.existTableNames = existTableNames;
		try {
			initializing = true;
			if (tableView != null) {
				// Setting the text fires the document listener, but tableNameChanged returns early
				// because initializing is set.
				tableNameField.setText(tableView.getTableName());
			}
			metricUseCursorCheck.setSelected(tableView.isIfMetricUseCursor());
			// 获取单位
			unitsNames = getUnitsNames(lc);
			// 获取分类配置列表名称
			dimNames = getDimNames(lc);
			// 设置字段列表面板
			fieldViewPanel.setTableView(tableView);
			// 设置实体面板
			tableEntityPanel.setTableEntityList(tableView.getEntityList(), fieldViewPanel.getFieldViewNames(),
					fieldViewPanel.getFieldClusterNames());
			// 更新字段名称
			updateFieldNames();
			updateUnits();
			// 设置指标面板
			metricPanel.setMetricList(tableView.getMetricList(), fieldViewPanel.getFieldClusterNames(),
					fieldViewPanel.getFieldViewNames(), lc.getDimNames());
		} finally {
			initializing = false;
		}
	}

	/**
	 * 保存配置
	 * 
	 * @return
	 */
	public boolean save() {
		if (tableView == null) {
			return false;
		}
		// The new name is read before anything is written so it can be compared with the stored
		// one afterwards.
		String tableName = tableNameField.getText();
		String oldTableName = tableView.getTableName();
		// 设置表名称
		tableView.setTableName(tableName);
		tableView.setIfMetricUseCursor(metricUseCursorCheck.isSelected());
		// 设置字段面板
		fieldViewPanel.save(tableName);
		// 设置表实体
		List<TableEntity> entityList = tableEntityPanel.getTableEntityList();
		tableView.setEntityList(entityList);
		// 设置指标
		tableView.setMetricList(metricPanel.getMetricList());

		// 检查表名称是否更改
		if (tableName != null && oldTableName != null && !tableName.equals(oldTableName)) {
			// 检查是否将表名更改更改应用到字段表达式
			int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
					messages.getMessage("paneltableview.tablenamechanged"),
					messages.getMessage("paneltableview.tablenamechangedtitle"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			// Only OK rewrites expressions. Each one has the first literal occurrence of the old
			// name replaced; Pattern.quote and quoteReplacement keep dots or dollar signs in
			// either name from acting as regex syntax. For example, renaming sales to orders turns
			// "sales.amt" into "orders.amt".
			if (option == JOptionPane.OK_OPTION) {
				// 更新字段表达式中所有旧的表名为新的表名
				List<FieldView> fieldViewList = tableView.getFieldViewList();
				if (fieldViewList != null) {
					for (int i = 0; i < fieldViewList.size(); i++) {
						FieldView fv = fieldViewList.get(i);
						String expStr = fv.getExpString();
						// 更改表名部分
						expStr = expStr.replaceFirst(Pattern.quote(oldTableName), Matcher.quoteReplacement(tableName));
						fv.setExpString(expStr);
					}
				}
				fieldViewPanel.resetExpString();
			}
		}

		// 更新实体字段分类ID
		Map<String, String> changedIds = fieldViewPanel.getChangedClusterIds();
		if (entityList != null) {
			for (TableEntity te : entityList) {
				String clusterId = te.getFieldClusterName();
				String newClusterId = changedIds.get(clusterId);
				if (StringUtils.isValidString(newClusterId)) {
					te.setFieldClusterName(newClusterId);
				}
			}
		}

		// Cancelling the rename dialog does not fail the save; only a missing tableView returns
		// false.
		return true;
	}

	/**
	 * 重置外键ID
	 */
	public void resetFKIds() {
		if (fieldViewPanel != null)
			fieldViewPanel.resetFKIds();
	}

	/**
	 * 更新字段名称
	 */
	private void updateFieldNames() {
		// 设置字段名称下拉框
		fieldViewPanel.resetFieldNames(
				logicMetaData == null ? null : logicMetaData.getTableByName(tableNameField.getText()));
	}

	/**
	 * 更新单位
	 */
	private void updateUnits() {
		// 设置单位下拉框
		fieldViewPanel.resetUnits(unitsNames);
	}

	/**
	 * 更新实体字段名称
	 */
	private void updateEntityFieldNames() {
		// 设置字段名称下拉框
		Vector<String> fieldViewNames = fieldViewPanel.getFieldViewNames();
		Vector<String> fieldClusterNames = fieldViewPanel.getFieldClusterNames();
		tableEntityPanel.resetFieldViewNames(fieldViewNames, fieldClusterNames);
	}

	/**
	 * Called when the metrics tab is selected, so its drop-downs reflect clusters and fields
	 * edited on the first tab.
	 */
	private void updateMetricDropDowns() {
		metricPanel.resetDropDownNames(fieldViewPanel.getFieldClusterNames(), fieldViewPanel.getFieldViewNames(), dimNames);
	}

	/**
	 * 获取所有单位
	 * 
	 * @param lc
	 * @return
	 */
	private Vector<String> getUnitsNames(LexiconConfig lc) {
		// Flattens the units of every measure schema in list order, keeping duplicates. A null
		// config or null lists give an empty vector, never null.
		Vector<String> unitsNames = new Vector<String>();
		if (lc != null) {
			List<MeasureSchema> msList = lc.getMeasureSchemaList();
			if (msList != null) {
				for (MeasureSchema ms : msList) {
					List<Units> unitsList = ms.getUnitsList();
					if (unitsList != null) {
						for (Units units : unitsList) {
							unitsNames.add(units.getName());
						}
					}
				}
			}
		}
		return unitsNames;
	}

	/**
	 * 获取分类配置列表名称
	 * 
	 * @param lc
	 * @return
	 */
	private Vector<String> getDimNames(LexiconConfig lc) {
		// Returns one name per DimConfig in order, or an empty vector when the config or its list
		// is null.
		Vector<String> dimNames = new Vector<String>();
		if (lc != null) {
			List<DimConfig> dcl = lc.getDimConfigList();
			if (dcl != null) {
				for (DimConfig dc : dcl) {
					dimNames.add(dc.getDimName());
				}
			}
		}
		return dimNames;
	}

	/**
	 * 增加行
	 * 
	 * @return
	 */
	public boolean addRow() {
		// Sends the command to the selected tab's panel; -1 (no selection) or any other index
		// yields false.
		switch (tabbedPane.getSelectedIndex()) {
		case fieldViewTab:
			return fieldViewPanel.addRow();
		case tableEntityTab:
			return tableEntityPanel.addRow();
		case metricTab:
			return metricPanel.addRow();
		}
		return false;
	}

	/**
	 * 删除行
	 * 
	 * @return
	 */
	public boolean removeRow() {
		// Uses the same tab dispatch as addRow, and rowUp and rowDown follow the same pattern.
		switch (tabbedPane.getSelectedIndex()) {
		case fieldViewTab:
			return fieldViewPanel.removeRow();
		case tableEntityTab:
			return tableEntityPanel.removeRow();
		case metricTab:
			return metricPanel.removeRow();
		}
		return false;
	}

	/**
	 * 数据上移
	 * 
	 * @return
	 */
	public boolean rowUp() {
		switch (tabbedPane.getSelectedIndex()) {
		case fieldViewTab:
			return fieldViewPanel.rowUp();
		case tableEntityTab:
			return tableEntityPanel.rowUp();
		case metricTab:
			return metricPanel.rowUp();
		}
		return false;
	}

	/**
	 * 数据下移
	 * 
	 * @return
	 */
	public boolean rowDown() {
		switch (tabbedPane.getSelectedIndex()) {
		case fieldViewTab:
			return fieldViewPanel.rowDown();
		case tableEntityTab:
			return tableEntityPanel.rowDown();
		case metricTab:
			return metricPanel.rowDown();
		}
		return false;
	}

	/**
	 * 选中某个字段
	 * 
	 * @param field
	 */
	public void selectFieldView(FieldView field) {
		fieldViewPanel.selectFieldView(field);
	}

	/**
	 * 检查数据有效性
	 * 
	 * @return
	 */
	public boolean isValidData() {
		// Checks run in a fixed order: empty name, duplicate name, fields, entities, metrics. The
		// first failure shows its message or selects the failing tab, then stops. Because any name
		// found in existTableNames is rejected, that list must not hold this table's own current
		// name.
		String tableName = tableNameField.getText();
		if (!StringUtils.isValidString(tableName)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, messages.getMessage("paneltableword.emptytable"));
			return false;
		}
		if (existTableNames.contains(tableName)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame,
					messages.getMessage("panelfieldview.existtable", tableName));
			return false;
		}
		// 检查字段列表
		if (!fieldViewPanel.isValidData()) {
			// Tabs 0, 1 and 2 here match fieldViewTab, tableEntityTab and metricTab.
			tabbedPane.setSelectedIndex(0);
			return false;
		}
		// 检查实体列表
		if (!tableEntityPanel.isValidData()) {
			tabbedPane.setSelectedIndex(1);
			return false;
		}
		// 检查指标列表
		if (!metricPanel.isValidData()) {
			tabbedPane.setSelectedIndex(2);
			return false;
		}
		return true;
	}
	
	/**
	 * 选中某个词
	 * 
	 * @param word
	 */
	public void selectWord(Word word) {
		// Field, verb and cluster words go to the field tab, entity words to the entity tab and
		// metric words to the metric tab. The tab switches only when that panel reports it found
		// the word; other word types are ignored.
		if (word == null) {
			return;
		}
		if (word instanceof FieldWord || word instanceof VerbWord || word instanceof ClusterWord) {
			if (fieldViewPanel.selectWord(word)) {
				tabbedPane.setSelectedIndex(0);
			}
		} else if (word instanceof TableEntityWord) {
			if (tableEntityPanel.selectWord(word)) {
				tabbedPane.setSelectedIndex(1);
			}
		} else if (word instanceof MetricWord) {
			if (metricPanel.selectWord(word)) {
				tabbedPane.setSelectedIndex(2);
			}
		}
	}

	/**
	 * 触发数据更改事件
	 */
	private void fireDataChanged() {
		// 初始化状态不触发事件
		if (initializing) {
			// Keeps programmatic loads in setTableView and the constructor from being reported as
			// user edits.
			return;
		}
		dataChanged();
	}

	/**
	 * 初始化组件
	 */
	private void initComponents() {
		// 主面板
		JPanel panelMain = new JPanel(new GridBagLayout());
		add(panelMain, BorderLayout.CENTER);
		// 表/视图名称
		panelMain.add(tableNameLabel, GMQuery.getGBC(0, 0));
		panelMain.add(tableNameField, GMQuery.getGBC(0, 1, true));

		// 指标使用游标
		JPanel panelMetricUseCursor = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelMetricUseCursor.add(metricUseCursorCheck);
		GridBagConstraints gbc = GMQuery.getGBC(1, 0, true);
		gbc.gridwidth = 2;
		panelMain.add(panelMetricUseCursor, gbc);

		// 选项卡面板
		gbc = GMQuery.getGBC(2, 0, true, true);
		gbc.gridwidth = 2;
		panelMain.add(tabbedPane, gbc);
		// 字段列表面板
		tabbedPane.add(GCQuery.TITLE_FIELD_VIEW, fieldViewPanel);
		// 表实体面板
		tabbedPane.add(GCQuery.TITLE_TABLE_ENTITY, tableEntityPanel);
		// 指标面板
		tabbedPane.add(GCQuery.TITLE_METRIC, metricPanel);

		// 切换选项卡时更新下拉列表
		tabbedPane.addChangeListener(new ChangeListener() {
			// Selecting the field tab refreshes nothing, since the other two panels draw their
			// names from it.
			public void stateChanged(ChangeEvent e) {
				int index = tabbedPane.getSelectedIndex();
				switch (index) {
				case tableEntityTab: // 表实体面板
					updateEntityFieldNames(); // 更新实体字段名称
					break;
				case metricTab:
					updateMetricDropDowns(); // 更新指标下拉列表
				default:
					break;
				}
			}
		});
		// 添加表名称更改监听器
		tableNameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				tableNameChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				tableNameChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				tableNameChanged();
			}

			// Every keystroke in the name field reports an edit and looks the table up in
			// logicMetaData again by the new text. Because this is skipped while initializing,
			// setTableView calls updateFieldNames itself.
			private void tableNameChanged() {
				if (initializing) {
					return;
				}
				// 数据被修改，触发dataChanged事件
				fireDataChanged();
				// 更新字段名称列表
				updateFieldNames();
			}
		});
		metricUseCursorCheck.addActionListener(new ActionListener() {
			// The initializing check repeats the one in fireDataChanged, so checkbox changes made
			// during loading are not reported.
			public void actionPerformed(ActionEvent e) {
				// 初始化状态不触发事件
				if (initializing) {
					return;
				}
				// 数据被修改，触发dataChanged事件
				fireDataChanged();
			}
		});
	}
}
