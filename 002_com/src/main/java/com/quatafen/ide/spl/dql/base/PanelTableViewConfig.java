/*
 * Swing split pane that edits one table's view configuration. The top half holds the table name,
 * comma-separated table word names and a grid with one row per field view; the bottom half is a
 * field-cluster panel. setFieldViewConfig loads a TableViewConfig into the widgets while the
 * loading flag is set, so the load itself reports no changes. User edits in either half reach the
 * abstract dataChanged. isValidData checks the input, and save writes the widget contents back
 * into the same TableViewConfig. The ids in the id column are pushed to the cluster panel when
 * rows are added or removed and when an id is renamed.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.search.ClusterWord;
import com.quatafen.dm.query.search.FieldClusterConfig;
import com.quatafen.dm.query.search.FieldView;
import com.quatafen.dm.query.search.FieldViewConfig;
import com.quatafen.dm.query.search.FieldWord;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.search.TableViewConfig;
import com.quatafen.dm.query.search.TableWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.dialog.DialogExpEditor;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellRenderer;

/**
 * 表、字段、字段群配置面板
 *
 */
public abstract class PanelTableViewConfig extends JSplitPane implements
		IPanelDql {
	private static final long serialVersionUID = 1L;
	private JLabel tableNameLabel = new JLabel(GCDql.TITLE_TABLE_NAME);
	private JTextField tableNameField = new JTextField();
	private JLabel tableWordLabel = new JLabel(GCDql.TITLE_TABLE_WORD);
	private JTextField tableWordField = new JTextField();

	/**
	 * Column indices into the grid. They must match the order of the header titles passed to
	 * JTableEx below, where column 0 holds the index title.
	 */
	private final int colId = 1;
	private final int colExp = 2;
	private final int colDataType = 3;
	private final int colMeasure = 4;
	private final int colFieldWord = 5;
	private final int colDisplay = 6;
	/**
	 * Holds the id a row had when it was loaded. initComponents hides this column by its title.
	 */
	private final int colOldId = 7;
	private MessageManager messages = IdeDqlMessage.get();
	private final String indexTitle = messages
			.getMessage("tableselectname.index");
	private final String idTitle = messages.getMessage("paneltableconfig.id");
	private final String expTitle = messages.getMessage("paneltableconfig.exp");
	private final String measureTitle = GCDql.TITLE_MEASURE_WORD;// 业务计量词组
	private final String fieldWordTitle = GCDql.TITLE_FIELD_WORD;// 字段词组
	private final String displayFieldTitle = messages
			.getMessage("paneltableconfig.displayfield");
	/**
	 * A literal is used rather than a message key because this title only identifies the hidden
	 * column for setColumnVisible.
	 */
	private final String oldIdTitle = "TITLE_OLD_ID";
	private JTableEx fieldTable = new JTableEx(new String[] { indexTitle,
			idTitle, expTitle, GCDql.TITLE_DATA_TYPE, measureTitle,
			fieldWordTitle, displayFieldTitle, oldIdTitle }) {
		private static final long serialVersionUID = 1L;

		/**
		 * 重写以便在编辑内容时记录编辑事件
		 */
		public void setValueAt(Object aValue, int row, int column) {
			// The old value is read before super.setValueAt overwrites it, so that an id rename
			// can be passed on as an old/new pair.
			Object oldValue = data.getValueAt(row, column);
			// When isItemDataChanged reports no change, neither the cell nor any listener is
			// touched.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			// While loading, the value is stored but no rename is propagated and no change is
			// reported.
			if (loading) {
				return;
			}
			// Only edits to the id column reach the cluster panel. For example, renaming "A" to
			// "B" passes "A" and "B" along with the full current id list.
			if (column == colId) {
				refreshFieldViewIds(oldValue == null ? null
						: (String) oldValue, aValue == null ? null
						: (String) aValue);
			}
			PanelTableViewConfig.this.dataChanged();
		}

		/**
		 * 双击出现对话框
		 * 
		 * @param xpos
		 *            数值
		 * @param ypos
		 *            数值
		 * @param row
		 *            表格行
		 * @param col
		 *            表格列
		 * @param e
		 *            双击事件
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// A double-click on the id column opens a plain text dialog. A double-click on the
			// expression column opens the expression editor, which offers the cached field names.
			switch (col) {
			case colId:
				if (GMDql.dialogEditTableText(GV.appFrame, fieldTable, row, col)) {
					fireDataChanged();
				}
				break;
			case colExp:
				// With no field names (no metadata, or no matching table), the expression cell
				// falls back to the plain text dialog.
				if (fieldNames == null || fieldNames.isEmpty()) {
					if (GMDql.dialogEditTableText(GV.appFrame, fieldTable, row,
							col)) {
						fireDataChanged();
					}
					return;
				}
				fieldTable.acceptText();
				// The pending cell text is accepted before the stored expression is read, so the
				// editor opens on the current value.
				Object exp = fieldTable.data.getValueAt(row, col);
				DialogExpEditor dee = new DialogExpEditor();
				dee.setExp(exp == null ? null : (String) exp);
				dee.setFields(fieldNames);
				dee.setVisible(true);
				if (dee.getOption() == JOptionPane.OK_OPTION) {
					// The result is written through the data model, which bypasses the overridden
					// setValueAt, so the change is reported through fireDataChanged instead.
					fieldTable.data.setValueAt(dee.getExp(), row, col);
					fieldTable.acceptText();
					fireDataChanged();
				}
				break;
			default:
			}
		}

		// Swing reuses renderer components across cells, so the tooltip is cleared for the other
		// columns; otherwise the field-word hint would stay on them.
		public Component prepareRenderer(TableCellRenderer renderer, int row,
				int column) {
			Component component = super.prepareRenderer(renderer, row, column);
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				if (column == colFieldWord) {
					jComponent.setToolTipText(GCDql.TOOL_TIP_WORD);
				} else {
					jComponent.setToolTipText(null);
				}
			}
			return component;
		}
	};
	/**
	 * Forwards change notices from the cluster panel to this panel's dataChanged, so both halves
	 * report to one listener.
	 */
	private PanelFieldCluster fieldCluster = new PanelFieldCluster() {
		private static final long serialVersionUID = 1L;

		public void setDataChanged() {
			PanelTableViewConfig.this.dataChanged();
		}
	};

	/**
	 * True during construction and setFieldViewConfig. It silences the grid override, both
	 * document listeners and fireDataChanged.
	 */
	private boolean loading = false;
	private TableViewConfig tableViewConfig;
	/**
	 * isValidData calls contains on this list without a null check, so setFieldViewConfig must
	 * supply a list before validation.
	 */
	private List<String> existTableNames;
	private LogicMetaData logicMetaData;
	/**
	 * Null when no metadata table matches the typed name. Otherwise it holds "table.field" entries
	 * that feed the id drop-down and the expression editor.
	 */
	private Vector<String> fieldNames;

	/**
	 * 表、字段、字段群配置面板
	 */
	public PanelTableViewConfig() {
		// The finally block clears the flag even if building the components throws.
		try {
			loading = true;
			initComponents();
		} finally {
			loading = false;
		}
	}

	/**
	 * 设置逻辑元数据
	 * 
	 * @param lmd
	 *            逻辑元数据
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
		// The id column is rebuilt from whatever table name the field currently holds.
		updateFieldNames();
	}

	/**
	 * 数据变更时调用
	 */
	public abstract void dataChanged();

	/**
	 * 显示数据
	 * 
	 * @param tvc
	 *            表字段配置
	 * @param existTableNames
	 *            已生成字段的表名
	 * @param measureWordNames
	 *            业务计量词组名
	 * @param lc
	 *            词库配置
	 */
	public void setFieldViewConfig(TableViewConfig tvc,
			List<String> existTableNames, Vector<String> measureWordNames,
			LexiconConfig lc) {
		// A null tvc is still stored; save then returns false.
		tableViewConfig = tvc;
		this.existTableNames = existTableNames;
		try {
			// Loading stays set while the widgets are filled, so setting the text fields fires no
			// change events; finally clears it on any exit.
			loading = true;
			fieldTable.acceptText();
			fieldTable.removeAllRows();
			fieldTable.clearSelection();
			if (tvc != null) {
				tableNameField.setText(tvc.getTableName());
				tableWordField.setText(tvc.getTableWordNames());
				List<FieldViewConfig> fvcl = tvc.getFieldViewConfigList();
				Vector<String> fieldViewIds = new Vector<String>();
				if (fvcl != null) {
					for (FieldViewConfig fvc : fvcl) {
						FieldView fv = fvc.getFieldView();
						int r = fieldTable.addRow();
						// Cells are written through the data model. The id goes to both the
						// visible id column and the hidden old-id column.
						fieldTable.data.setValueAt(fv.getId(), r, colId);
						fieldTable.data.setValueAt(fv.getId(), r, colOldId);
						fieldTable.data.setValueAt(fv.getExpString(), r,
								colExp);
						fieldTable.data.setValueAt(fv.getDataType(), r,
								colDataType);
						fieldTable.data.setValueAt(fv.getMeasureWordName(), r,
								colMeasure);
						fieldTable.data.setValueAt(fvc.getFieldWordNames(), r,
								colFieldWord);
						fieldTable.data.setValueAt(fvc.isDisplayField(), r,
								colDisplay);
						fieldViewIds.add(fv.getId());
					}
				}
				// The cluster panel receives the table name and the field view ids in row order.
				fieldCluster.setFieldClusterConfigList(tvc.getTableName(),
						fieldViewIds, tvc.getFieldClusterConfigList(), lc);
			} else {
				// A null tvc clears the cluster panel but still hands it the lexicon config.
				fieldCluster.setFieldClusterConfigList(null, null, null, lc);
			}

			// This must run after the table name text is set. The document listener that would
			// normally call it is silenced by loading.
			updateFieldNames();
			// With no measure words the column keeps a plain editor. Otherwise a blank entry is
			// inserted at index 0 of the caller's own vector, so the user can pick no measure
			// word; the same vector serves as both codes and display values.
			if (measureWordNames == null || measureWordNames.isEmpty()) {
				fieldTable.setColumnDefaultEditor(colMeasure);
			} else {
				measureWordNames.add(0, "");
				fieldTable.setColumnDropDown(measureTitle, measureWordNames,
						measureWordNames);
			}
			fieldTable.setColumnCheckBox(colDisplay);
		} finally {
			loading = false;
		}
	}

	/**
	 * 保存数据
	 * 
	 * @return true/false
	 */
	public boolean save() {
		// With nothing loaded, nothing is written and false is returned.
		if (tableViewConfig == null) {
			return false;
		}
		String tableName = tableNameField.getText();
		tableViewConfig.setTableName(tableName);
		String tableWordName = tableWordField.getText();
		if (StringUtils.isValidString(tableWordName)) {
			// The text is split on commas, so "sales,revenue" yields two TableWord objects, each
			// passed through GMDql.trimName and tagged with the table name. Blank text stores a
			// null list.
			String[] tableWordNames = tableWordName.split(",");
			List<TableWord> tableWordList = new ArrayList<TableWord>();
			for (String twn : tableWordNames) {
				TableWord tw = new TableWord();
				tw.setName(GMDql.trimName(twn));
				tw.setTableName(tableName);
				tableWordList.add(tw);
			}
			tableViewConfig.setTableWordList(tableWordList);
		} else {
			tableViewConfig.setTableWordList(null);
		}

		// The pending cell edit is accepted before the rows are read.
		fieldTable.acceptText();
		// A fresh list is built in the current row order, including moves made by rowUp and
		// rowDown, and it replaces the previous list entirely.
		List<FieldViewConfig> fvcList = new ArrayList<FieldViewConfig>();
		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			FieldViewConfig fvc = new FieldViewConfig();
			FieldView fv = new FieldView();
			fv.setTableName(tableName);
			Object tmp = fieldTable.data.getValueAt(i, colId);
			fv.setId(GMDql.trimName(tmp));
			tmp = fieldTable.data.getValueAt(i, colExp);
			fv.setExpString(tmp == null ? null : (String) tmp);
			tmp = fieldTable.data.getValueAt(i, colDataType);
			// The data type cell is cast to Integer. addRow stores an Integer there, and
			// setFieldViewConfig stores the value from getDataType.
			fv.setDataType((Integer) tmp);
			tmp = fieldTable.data.getValueAt(i, colMeasure);
			fv.setMeasureWordName(tmp == null ? null : (String) tmp);
			tmp = fieldTable.data.getValueAt(i, colOldId);

			fvc.setFieldView(fv);
			// The field-word text is split on commas the same way as the table words. Each
			// resulting FieldWord is linked to the id of its own row.
			tmp = fieldTable.data.getValueAt(i, colFieldWord);
			if (StringUtils.isValidString(tmp)) {
				List<FieldWord> fieldWordList = new ArrayList<FieldWord>();
				String[] fwNames = ((String) tmp).split(",");
				for (String fwn : fwNames) {
					FieldWord fw = new FieldWord();
					fw.setName(GMDql.trimName(fwn));
					fw.setFieldViewID(fv.getId());
					fieldWordList.add(fw);
				}
				fvc.setFieldWordList(fieldWordList);
			} else {
				fvc.setFieldWordList(null);
			}
			// The display flag is set only when the cell holds a Boolean; otherwise the
			// FieldViewConfig keeps its default.
			tmp = fieldTable.data.getValueAt(i, colDisplay);
			if (tmp != null && tmp instanceof Boolean) {
				fvc.setDisplayField(((Boolean) tmp).booleanValue());
			}

			fvcList.add(fvc);
		}
		tableViewConfig.setFieldViewConfigList(fvcList);
		// The field clusters come from the bottom panel as it currently stands.
		List<FieldClusterConfig> fccl = fieldCluster.getFieldClusterConfigList();
		tableViewConfig.setFieldClusterConfigList(fccl);
		return true;
	}

	/**
	 * 添加一行
	 * 
	 * @return true/false
	 */
	public boolean addRow() {
		// A new row starts with a null id, the default data type and the display box checked.
		// getFieldViewIds skips the null id, so the cluster panel sees no new id until one is
		// entered.
		int row = fieldTable.addRow();
		String newName = null;
		fieldTable.data.setValueAt(newName, row, colId);
		fieldTable.data.setValueAt(new Integer(Lexicon.DATATYPE_DEFAULT), row,
				colDataType);
		fieldTable.data.setValueAt(Boolean.TRUE, row, colDisplay);
		fieldTable.selectRow(row);

		GMDql.scrollTableRowToVisible(fieldTable, row);
		refreshFieldViewIds();
		return true;
	}

	/**
	 * 删除一行
	 * 
	 * @return true/false
	 */
	public boolean removeRow() {
		// Any answer other than Yes, including closing the dialog, returns false without deleting
		// anything.
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, messages
				.getMessage("panelfieldviewconfig.querydelete"), messages
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		// The id list is pushed to the cluster panel only when rows were actually removed, with no
		// rename pair.
		boolean isDeleted = fieldTable.deleteSelectedRows();
		if (isDeleted) {
			refreshFieldViewIds();
		}
		return isDeleted;
	}

	/**
	 * 向上移动
	 * 
	 * @return true/false
	 */
	public boolean rowUp() {
		// A return of -1 from shiftUp counts as no move.
		return fieldTable.shiftUp() > -1;
	}

	/**
	 * 向下移动
	 * 
	 * @return true/false
	 */
	public boolean rowDown() {
		return fieldTable.shiftDown() > -1;
	}

	/**
	 * 选中字段
	 * 
	 * @param field
	 *            字段
	 */
	public void selectFieldView(FieldView field) {
		// The first row whose id equals the field's id exactly is selected. A null field or blank
		// id does nothing.
		if (field == null) {
			return;
		}
		String id = field.getId();
		if (!StringUtils.isValidString(id)) {
			return;
		}
		int rc = fieldTable.getRowCount();
		for (int r = 0; r < rc; r++) {
			Object tmp = fieldTable.data.getValueAt(r, colId);
			if (id.equals(tmp)) {
				fieldTable.selectRow(r);
				break;
			}
		}
	}

	/**
	 * 检测数据是否合法
	 * 
	 * @return true/false
	 */
	public boolean isValidData() {
		// The checks run in this order: table name present and not already used, table words, at
		// least one row, id and expression columns, each row's field words, then the cluster
		// panel. The first failure shows its message and returns false.
		String tableName = tableNameField.getText();
		if (!StringUtils.isValidString(tableName)) {
			JOptionPane.showMessageDialog(GVDql.appFrame,
					messages.getMessage("paneltableword.emptytable"));
			return false;
		} else if (existTableNames.contains(tableName)) {
			JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage(
					"panelfieldview.existtable", tableName));
			return false;
		}

		String tableWordName = tableWordField.getText();
		if (StringUtils.isValidString(tableWordName)) {
			String err = GMDql.checkWordName(tableWordName, messages
					.getMessage("paneltableword.tablewordname"));
			if (StringUtils.isValidString(err)) {
				JOptionPane.showMessageDialog(GVDql.appFrame, err);
				return false;
			}
		}

		if (fieldTable.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GVDql.appFrame, messages
					.getMessage("panelfieldview.emptyfieldview"));
			return false;
		} else if (!fieldTable.verifyColumnData(colId, idTitle, true)) {
			return false;
		} else if (!fieldTable.verifyColumnData(colExp, expTitle, true)) {
			return false;
		} else {
			// The first row whose field-word text gets an error from checkWordName is selected and
			// scrolled into view before the message is shown.
			for (int r = 0; r < fieldTable.getRowCount(); r++) {
				Object tmp = fieldTable.data.getValueAt(r, colFieldWord);
				if (StringUtils.isValidString(tmp)) {
					String err = GMDql.checkWordName((String) tmp,
							fieldWordTitle);
					if (StringUtils.isValidString(err)) {
						fieldTable.selectRow(r);
						GMDql.scrollTableRowToVisible(fieldTable, r);
						JOptionPane.showMessageDialog(GVDql.appFrame, err);
						return false;
					}
				}
			}
		}

		if (!fieldCluster.isValidData()) {
			return false;
		}
		return true;
	}

	/**
	 * 选中词组
	 * 
	 * @param word
	 *            词组
	 */
	public void selectWord(Word word) {
		if (word == null) {
			return;
		}
		// A FieldWord selects the row whose id equals its field view id. A ClusterWord goes to the
		// cluster panel, and any other Word type is ignored.
		if (word instanceof FieldWord) {
			for (int i = 0; i < fieldTable.getRowCount(); i++) {
				String id = (String) fieldTable.data.getValueAt(i, colId);
				if (id != null && id.equals(((FieldWord) word).getFieldViewID())) {
					fieldTable.selectRow(i);
					GMDql
							.scrollTableRowToVisible(fieldTable,
									i);
					return;
				}
			}
		} else if (word instanceof ClusterWord) {
			fieldCluster.selectWord((ClusterWord) word);
		}
	}

	/**
	 * 根据当前表名更新字段名列表缓存
	 */
	private void updateFieldNames() {
		String tableName = tableNameField.getText();
		// With no metadata, a blank name or no matching table, the cache becomes null. The id
		// column reverts to the default editor only if a drop-down was set before.
		if (logicMetaData == null || !StringUtils.isValidString(tableName)) {
			if (fieldNames != null) {
				fieldTable.setColumnDefaultEditor(colId);
			}
			fieldNames = null;
			return;
		}
		Table table = logicMetaData.getTableByName(tableName);
		if (table == null) {
			if (fieldNames != null) {
				fieldTable.setColumnDefaultEditor(colId);
			}
			fieldNames = null;
			return;
		}
		// For a table "orders" with fields id and amount, this builds "orders.id" and
		// "orders.amount".
		fieldNames = new Vector<String>();
		FieldList fl = table.getFieldList();
		for (int i = 0; i < fl.size(); i++) {
			Field f = fl.getField(i);
			fieldNames.add(tableName + "." + f.getName());
		}

		fieldTable.setColumnDropDown(colId, fieldNames, fieldNames, true);
	}

	/**
	 * 刷新字段标识列表
	 */
	private void refreshFieldViewIds() {
		refreshFieldViewIds(null, null);
	}

	/**
	 * 刷新字段标识列表
	 * 
	 * @param oldName
	 *            原字段名
	 * @param newName
	 *            新字段名
	 */
	private void refreshFieldViewIds(String oldName, String newName) {
		// The cluster panel receives the full current id list. A null old/new pair means no
		// rename.
		fieldCluster.setFieldViewIDs(getFieldViewIds(), oldName, newName);
	}

	/**
	 * 获取字段标识列表
	 * 
	 * @return Vector，字段标识列表
	 */
	private Vector<String> getFieldViewIds() {
		// Null or blank ids are left out, so unfinished rows are not offered to the cluster panel.
		Vector<String> ids = new Vector<String>();
		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			Object tmp = fieldTable.data.getValueAt(i, colId);
			if (StringUtils.isValidString(tmp)) {
				ids.add((String) tmp);
			}
		}
		return ids;
	}

	/**
	 * 触发数据变更事件
	 */
	private void fireDataChanged() {
		// Dialog edits made during a load are not reported.
		if (loading) {
			return;
		}
		dataChanged();
	}

	/**
	 * 初始化面板控件
	 */
	private void initComponents() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// The divider sits at 40 percent of the application frame height, so a 1000-pixel frame
		// gives 400. The frame must already exist when the panel is built.
		int split_pos = new Double(0.4 * GVDql.appFrame.getHeight())
				.intValue();
		setDividerLocation(split_pos);
		JPanel panelTop = new JPanel(new GridBagLayout());
		add(panelTop, JSplitPane.TOP);
		add(fieldCluster, JSplitPane.BOTTOM);

		JPanel panelTable = new JPanel(new GridBagLayout());

		panelTop.add(tableNameLabel, GMDql.getGBC(0, 1));
		panelTop.add(tableNameField, GMDql.getGBC(0, 2, true));

		panelTop.add(tableWordLabel, GMDql.getGBC(0, 3));
		panelTop.add(tableWordField, GMDql.getGBC(0, 4, true));

		GridBagConstraints gbc = GMDql.getGBC(1, 1, true);
		gbc.insets = new Insets(0, 0, 0, 8);
		panelTable.add(new JLabel(GCDql.TITLE_FIELD_VIEW), gbc);

		gbc = GMDql.getGBC(2, 1, true);
		gbc.gridwidth = 4;
		panelTop.add(panelTable, gbc);

		JScrollPane jSPField = new JScrollPane(fieldTable);
		gbc = GMDql.getGBC(3, 1, true, true);
		gbc.gridwidth = 4;
		panelTop.add(jSPField, gbc);
		Dimension d = new Dimension(1, 100);
		jSPField.setMinimumSize(d);
		jSPField.setPreferredSize(d);

		// The grid setup runs before the old-id column is hidden by its title and the data-type
		// column gets its code/display drop-down.
		GMDql.initTable(fieldTable);
		fieldTable.setColumnVisible(oldIdTitle, false);

		fieldTable.setColumnDropDown(GCDql.TITLE_DATA_TYPE, GMDql
				.getCodeSearchDataTypes(), GMDql.getDispSearchDataTypes());

		tableWordField.setToolTipText(GCDql.TOOL_TIP_WORD);

		// Typing a table name reports a change and rebuilds the field names. A name that matches a
		// metadata table turns the id column into a drop-down.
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

			private void tableNameChanged() {
				if (loading) {
					return;
				}
				fireDataChanged();
				updateFieldNames();
			}
		});
		// Edits to the table words only report a change.
		tableWordField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				tableWordChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				tableWordChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				tableWordChanged();
			}

			private void tableWordChanged() {
				if (loading) {
					return;
				}
				fireDataChanged();
			}
		});
	}
}
