/*
 * Edits one table of the logic metadata in a Swing panel. The top of a vertical split holds the
 * table name, a source pseudo-table combo and time-key and sequence-key check boxes. The bottom
 * holds tabs for fields, foreign keys, master-detail and alias fields. setTable loads a Table and
 * its LogicMetaData into the widgets while the loading flag mutes listeners. Later edits reach the
 * abstract dataChanged through fireDataChanged. isValidData checks the name and then each
 * sub-panel, and save writes the widgets back into the table. Row commands go to whichever tab
 * panel is selected.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.SheetMetaData;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class PanelTable extends JPanel implements IPanelDql {

	private static final long serialVersionUID = 1L;

	private MessageManager messageManager = IdeDqlMessage.get();

	private JTabbedPane tabbedPane = new JTabbedPane();
	private JLabel tableNameLabel = new JLabel();
	private JTextField tableNameField = new JTextField();
	private JLabel sourceLabel = new JLabel();
	private JComboBoxEx sourceCombo = new JComboBoxEx();

	// 标签页的标序标识
	public byte TAB_FIELD = 0, TAB_FK = 1, TAB_MD = 2, TAB_ALIAS = 3;

	/**
	 * Split between the table options on top and the tabs below; its divider position is
	 * remembered separately for real and pseudo tables.
	 */
	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	private final String normalTabTitle = messageManager
			.getMessage("paneltable.normal");
	private final String fkTabTitle = messageManager
			.getMessage("paneltable.fk");
	private final String detailTabTitle = messageManager
			.getMessage("paneltable.detailtable");
	private final String aliasTabTitle = messageManager
			.getMessage("paneltable.alias");

	/**
	 * Field tab callbacks; fieldChanged writes the edited list into the table at once, before the
	 * subclass is told through nodeChanged.
	 */
	private PanelField fieldPanel = new PanelField() {

		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			fireDataChanged();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			PanelTable.this.tabbedPane.setSelectedIndex(PanelTable.this.TAB_FIELD);
		}

		public void fieldChanged(FieldList fieldList, int selectIndex) {
			PanelTable.this.table.setFieldList(fieldList);
			PanelTable.this.nodeChanged(fieldList, selectIndex);
		}
	};

	/**
	 * Alias choices come from the field panel's edit-time names, so fields not yet saved are
	 * offered too.
	 */
	private PanelAliasField aliasPanel = new PanelAliasField() {

		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			fireDataChanged();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			PanelTable.this.tabbedPane.setSelectedIndex(PanelTable.this.TAB_ALIAS);
		}

		public Vector<String> getFieldNames() {
			Vector<String> fieldNames = new Vector<String>();
			fieldNames.addAll(fieldPanel.getEditFieldNames());
			return fieldNames;
		}

	};

	/**
	 * Foreign-key tab callbacks; getFieldNames builds a Section from the field panel's current
	 * fields, and a null field list gives an empty Section.
	 */
	private PanelFK fkPanel = new PanelFK() {

		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			fireDataChanged();
		}

		public void selectActiveTab() {
			PanelTable.this.selectTab();
			PanelTable.this.tabbedPane.setSelectedIndex(PanelTable.this.TAB_FK);
		}

		public Section getFieldNames() {
			Section fieldNames = new Section();
			List<Field> fl = fieldPanel.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					fieldNames.addSection(fl.get(i).getName());
				}
			}

			return fieldNames;
		}

		public Vector getTotalTableNames() {
			return PanelTable.this.getTableNames();
		}
	};

	private JCheckBox hasTimeKeyBox = new JCheckBox(
			messageManager.getMessage("paneltable.hastimekey"));
	// 序号分区
	private JCheckBox seqKeyBox = new JCheckBox(
			messageManager.getMessage("paneltable.isseqkey"));

	private PanelMasterDetail masterDetailPanel = new PanelMasterDetail();

	/**
	 * While true, every listener in this panel returns early, so loading widgets in code neither
	 * reports a change nor overwrites the saved divider positions.
	 */
	private boolean loading = false;
	/**
	 * Names of every other table in the metadata, filled by setTable and used for the
	 * case-insensitive duplicate-name check.
	 */
	private ArrayList<String> otherTableNames = new ArrayList<String>();

	public abstract Vector getTableNames();

	public abstract void dataChanged();

	public abstract boolean changeTableName();

	public abstract void selectTab();

	public abstract void nodeChanged(FieldList fieldList, int index);

	/**
	 * initLayout registers the listeners, so loading is raised around it; finally clears it even
	 * if layout fails.
	 */
	public PanelTable() {

		try {
			loading = true;
			initLayout();
			setMinimumSize(new Dimension(0, 0));
		} finally {
			loading = false;
		}
	}

	private Table table;

	/**
	 * Name the table had when setTable ran; typing in the name field does not change it, and
	 * updateAutoDimName relies on that.
	 */
	private String oldTableName;

	private LogicMetaData logicMetaData;

	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	/**
	 * Table type 1 (pseudo) disables the foreign-key, master-detail and alias tabs, and only type
	 * 0 (real) shows source and key options. A type of 2 would keep those tabs enabled but hide
	 * the source and key options.
	 */
	public void setTable(Table t, LogicMetaData lmd, int index) {
		table = t;
		isModified = false;

		try {
			loading = true;

			oldTableName = t.getName();
			otherTableNames.clear();

			// 设定可用的标签（类型1为伪表）
			boolean pseudType = table.getType() == 1;
			tabbedPane.setEnabledAt(TAB_FK, !pseudType);
			tabbedPane.setEnabledAt(TAB_MD, !pseudType);
			tabbedPane.setEnabledAt(TAB_ALIAS, !pseudType);
			// A disabled tab can still be the selected one, so after switching to a pseudo table
			// the selection falls back to the field tab.
			if (!tabbedPane.isEnabledAt(tabbedPane.getSelectedIndex())) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}

			// ** 处理伪表与实体表的差异（类型0为实体表）
			// 数据源及时间键只有实体表有
			boolean isRealTable = table.getType() == 0;
			sourceLabel.setVisible(isRealTable);
			sourceCombo.setVisible(isRealTable);
			hasTimeKeyBox.setVisible(isRealTable);
			// 序列键只有实体表有
			seqKeyBox.setVisible(isRealTable);
			if (isRealTable) {
				Vector<String> pnames = new Vector<String>();
				List<PseudoTable> list = lmd.getPseudoTableList();
				if (list != null) {
					for (PseudoTable pt : list)
						pnames.add(pt.getName());
				}
				sourceCombo.x_setData(pnames, pnames);
				sourceCombo.setSelectedItem(t.getSource());
				hasTimeKeyBox.setSelected(table.isHasTimeKey());
				seqKeyBox.setSelected(table.isSeqKey());
				// Restores the divider position last dragged for this kind of table.
				splitPane.setDividerLocation(realTableDividerLocation);
				// Reads the pseudo table through the logicMetaData field, not the lmd argument, so
				// setLogicMetaData must already hold the matching metadata.
				updateFieldDropDown();
			} else {
				splitPane.setDividerLocation(pseudoTableDividerLocation);
			}

			tableNameField.setText(t.getName());

			// 字段
			fieldPanel.setFieldList(t, index);

			// 外键和别名字段只实体才有
			if (!pseudType) {
				// Pseudo tables skip these loads and keep whatever the disabled tabs showed
				// before.
				fkPanel.setForeignKeyList(t, lmd);
				masterDetailPanel.setMasterDetailList(t);
				aliasPanel.setAliasFieldList(t.getAliasFieldList());
			}

			if (tabbedPane.getSelectedIndex() >= tabbedPane.getTabCount()) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}

			List<Table> list = lmd.getTableList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					Table tmp = list.get(i);
					// Compared by identity, so another table that happens to share this name is
					// still listed and will be reported as a duplicate.
					if (tmp != t) {
						otherTableNames.add(tmp.getName());
					}
				}
			}
		} finally {
			// Runs in finally so the add and remove row menus are enabled even if loading fails.
			enableMenus();
			loading = false;
		}
	}

	public String getOldTableName() {
		return oldTableName;
	}

	/**
	 * 若一个度量存在维，并且度量名及维名均是默认名(维名是建议的表名+字段名)，
	 * 则当表名修改后，修改度量的默认维名
	 */
	public void updateAutoDimName() {
		// Example: table "sales" with field "cust" whose dim is "sales_cust", renamed to "orders",
		// gets dim "orders_cust". A dim the user renamed is left alone. Entry i of
		// oldFieldNameList must belong to field i of the table.
		String tableName = table.getName();
		List<Field> fl = table.getFieldList();
		List<String> oldFieldNameList = fieldPanel.getOldFieldNameList();

		for (int i = 0; i < fl.size(); i++) {
			Field f = fl.get(i);
			// 字段标记为主键但不在表的主键中时，其可能为度量
			if (isPrimaryNotInPK(table, f)) {
				String dimName = f.getDim().getName();
				if (StringUtils.isValidString(dimName)) {
					// 若维名等于默认的维名，并且该默认维必须存在
					String defOldName = getDefaultDimName(oldTableName,
							oldFieldNameList.get(i));
					// 若非自动增长维，则不自动更新维名
					if (dimName.equals(defOldName)) {
						String defNewName = getDefaultDimName(tableName,
								f.getName());
						f.getDim().setName(defNewName);
					}
				}
			}
		}
	}

	/**
	 * Static, so a divider position dragged in one PanelTable applies to the next table of that
	 * kind in any instance.
	 */
	private static int realTableDividerLocation = 110,
			pseudoTableDividerLocation = 35;

	/**
	 * 增加分隔符（下划线）
	 */
	private static String nameSeparator = "_";

	/**
	 * Example: ("t", "id") gives "t_id", ("t", "t") gives "t", and either name null gives null.
	 */
	public static String getDefaultDimName(String tableName, String fieldName) {
		if (tableName == null || fieldName == null) {
			return null;
		}
		if (tableName.equals(fieldName)) {
			return tableName;
		}
		return tableName + nameSeparator + fieldName;
	}

	/**
	 * 该字段是主键并且不属于主键 返回true则为度量。
	 */
	private boolean isPrimaryNotInPK(Table t, Field f) {
		// A table with no PK list never counts a field as a measure.
		if (f.isPrimary() && t.getPK() != null
				&& !t.getPK().contains(f.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the source combo from the current pseudo tables and reselects the previous item.
	 * loading is raised around it so the combo's action listener does not report a change.
	 */
	public synchronized void resetEnv() {
		Vector<String> pnames = new Vector<String>();

		List<PseudoTable> list = logicMetaData.getPseudoTableList();
		if (list != null) {
			for (PseudoTable pt : list)
				pnames.add(pt.getName());
		}
		// 更新伪表下拉框
		Object oldVal = sourceCombo.getSelectedItem();
		loading = true;
		sourceCombo.x_setData(pnames, pnames);
		sourceCombo.setSelectedItem(oldVal);
		loading = false;
		// 更新外键中的主表下拉框
		fkPanel.resetEnv();
		masterDetailPanel.resetEnv();
	}

	public void selectField(String fieldName) {
		fieldPanel.selectField(fieldName);
	}

	public boolean save() {
		// 表基本信息 ----------------------
		String tn = GMDql.trimName(tableNameField.getText());
		if (!StringUtils.isValidString(tn)) {
			GMDql.showException(GV.appFrame, IdeDqlMessage.get()
					.getMessage("paneltable.emptytablename"));
			return false;
		}
		// Name and fields are written for every table type, while source, foreign keys, aliases
		// and key flags are written only for real tables (type 0).
		table.setName(tn);
		// 字段信息 ------------------------
		FieldList fl = fieldPanel.getFieldList();
		table.setFieldList(fl);

		if (table.getType() == 0) {
			Object pname = sourceCombo.getSelectedItem();
			// The combo items are the pseudo-table name strings, so the cast holds; no selection
			// stores a null source.
			table.setSource(pname == null ? null : (String) pname);
			table.setForeignKeyList(fkPanel.getForeignKeyList());
			table.setAliasFieldList(aliasPanel.getAliasFieldList());
			table.setHasTimeKey(hasTimeKeyBox.isSelected());
			// 序列键分区
			table.setSeqKey(seqKeyBox.isSelected());
		}
		List<String> newPks = fieldPanel.getPks();
		// The primary key list is taken from the field panel last, after the field list is set.
		table.setPK(newPks);

		return true;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * 场景，拖拽时错误 拖拽外键时错误 错误定位
	 */
	public void switch2ErrorData(ErrorData ed) {
		// Type 0 only brings up the field tab, type 2 opens the foreign-key tab and lets that
		// panel locate the error, and other types are ignored.
		switch (ed.getType()) {
		case 0:
			if (tabbedPane.getSelectedIndex() != TAB_FIELD) {
				tabbedPane.setSelectedIndex(TAB_FIELD);
			}
			// 表错误时，暂不作任何处理,主要提示报错,可在属性面板中修改
			break;
		case 2:
			if (tabbedPane.getSelectedIndex() != TAB_FK) {
				tabbedPane.setSelectedIndex(TAB_FK);
			}
			fkPanel.switch2ErrorData(ed);
			break;
		default:
			break;
		}
	}

	public boolean addRow() {
		// These four row commands act on the panel of the selected tab, as chosen by
		// currentTabPanel.
		return currentTabPanel().addRow();
	}

	public boolean removeRow() {
		return currentTabPanel().removeRow();
	}

	public boolean rowUp() {
		return currentTabPanel().rowUp();
	}

	public boolean rowDown() {
		return currentTabPanel().rowDown();
	}

	/**
	 * 数据是否合法
	 */
	public boolean isValidData() {
		// 检验表名是否为空
		String name = tableNameField.getText();
		if (!StringUtils.isValidString(name)) {
			selectTab();
			JOptionPane.showMessageDialog(GVDql.appFrame,
					messageManager.getMessage("paneltable.emptytablename"));
			return false;
		}
		// Example: a trimmed name of "Sales" with another table named "sales" returns "sales", and
		// the dialog names the existing table.
		String existName = findOtherTableName(GMDql.trimName(name));
		if (existName != null) {
			selectTab();
			JOptionPane.showMessageDialog(GVDql.appFrame, messageManager
					.getMessage("paneltable.existtablename", existName));
			return false;
		}

		if (!fieldPanel.isValidData()) {
			return false;
		}
		// Foreign keys are validated only for real tables, while the alias check runs for every
		// type.
		if (table.getType() == 0 && !fkPanel.isValidData()) {
			return false;
		}
		if (!aliasPanel.isValidData()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断其它表中是否存在该表名
	 * 
	 * @param name
	 *            新的表名(未定的表名，可能存在)
	 * @return 已存在的表名，不存在时返回null
	 */
	private String findOtherTableName(String name) {
		if (otherTableNames == null || name == null) {
			return null;
		}
		for (String n : otherTableNames) {
			if (name.equalsIgnoreCase(n)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * 当前所在标签页对应的面板
	 */
	private IPanelDql currentTabPanel() {
		// Maps the selected index to its panel through the TAB_ constants, which must match the
		// order tabs are added in initLayout; any other index gives null.
		int index = tabbedPane.getSelectedIndex();
		if (TAB_FIELD == index) {
			return fieldPanel;
		} else if (TAB_FK == index) {
			return fkPanel;
		} else if (TAB_ALIAS == index) {
			return aliasPanel;
		} else if (TAB_MD == index) {
			return masterDetailPanel;
		} else {
			return null;
		}
	}

	public boolean isModified = false;

	private void fireDataChanged() {
		// Changes made while loading are not reported to the subclass.
		if (loading) {
			return;
		}
		// 改变后的一般处理
		dataChanged();
	}

	/**
	 * 根据数据源更新字段面板的下拉框
	 */
	private void updateFieldDropDown() {
		// Only a non-empty source name that resolves to a pseudo table updates the field
		// drop-down; otherwise it keeps its previous choices.
		Object pseudoName = sourceCombo.getSelectedItem();
		if (StringUtils.isValidString(pseudoName)) {
			PseudoTable pt = logicMetaData
					.getPseudoTable((String) pseudoName);
			if (pt != null) {
				fieldPanel.setFieldDropDown(pt.getSourceObject());
			}
		}
	}

	private void initLayout() {
		tableNameLabel.setText(GCDql.TITLE_TABLE_NAME);
		sourceLabel.setText(messageManager.getMessage("paneltable.tablesource"));

		setLayout(new BorderLayout());

		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(8);
		// Starts at the real-table position; setTable moves it to the position saved for the
		// loaded table's kind.
		splitPane.setDividerLocation(realTableDividerLocation);
		add(splitPane, BorderLayout.CENTER);

		// 上面板
		JPanel panelTop = new JPanel();
		panelTop.setLayout(new GridBagLayout());
		panelTop.add(tableNameLabel, GMDql.getGBC(1, 1));
		GridBagConstraints gbc = GMDql.getGBC(1, 2, true);
		panelTop.add(tableNameField, gbc);

		panelTop.add(sourceLabel, GMDql.getGBC(2, 1));
		gbc = GMDql.getGBC(2, 2, true);
		panelTop.add(sourceCombo, gbc);

		JPanel jPTableOpt = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jPTableOpt.add(hasTimeKeyBox);
		// 序列分区
		jPTableOpt.add(seqKeyBox);
		gbc = GMDql.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelTop.add(jPTableOpt, gbc);

		panelTop.add(new JPanel(), GMDql.getGBC(4, 1, false, true));

		splitPane.setTopComponent(panelTop);

		// 下面板
		splitPane.setBottomComponent(tabbedPane);
		// Every divider move by the user is stored for the current table's kind, so the next table
		// of that kind opens at the same split.
		splitPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (loading) {
					// 防止对dividerLocation造成影响
					return;
				}
				int dl = splitPane.getDividerLocation();
				if (table != null) {
					if (table.getType() == 0) {
						realTableDividerLocation = dl;
					} else {
						pseudoTableDividerLocation = dl;
					}
				}
			}
		});

		fieldPanel.setLogicMetaData(logicMetaData);

		// 标签页
		tabbedPane.add(fieldPanel, normalTabTitle);
		tabbedPane.add(fkPanel, fkTabTitle);
		tabbedPane.add(masterDetailPanel, detailTabTitle);
		tabbedPane.add(aliasPanel, aliasTabTitle);

		tableNameField.getDocument().addDocumentListener(
				new DocumentListener() {
					public void insertUpdate(DocumentEvent e) {
						nameChanged();
					}

					public void removeUpdate(DocumentEvent e) {
						nameChanged();
					}

					public void changedUpdate(DocumentEvent e) {
						nameChanged();
					}

					private void nameChanged() {
						if (loading) {
							return;
						}
						// The table name is written through on every keystroke, while oldTableName
						// keeps the name set by setTable, so updateAutoDimName compares against
						// the name before the rename.
						table.setName(tableNameField.getText());
						changeTableName();
						fireDataChanged();
					}
				});
		// Picking a new source refreshes the field drop-down from that pseudo table before the
		// change is reported.
		sourceCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (loading) {
					return;
				}
				updateFieldDropDown();
				fireDataChanged();
			}
		});
		// Both key check boxes only report a change here; their values reach the table in save.
		hasTimeKeyBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (loading) {
					return;
				}
				fireDataChanged();
			}
		});
		// 序列分区
		seqKeyBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (loading) {
					return;
				}
				fireDataChanged();
			}
		});
		// Each tab switch re-enables the row menus, and opening the foreign-key tab passes it the
		// field panel's current field list so fields edited but not saved can be chosen.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				enableMenus();
				int index = tabbedPane.getSelectedIndex();
				if (index == TAB_FK) {
					fkPanel.resetFieldList(fieldPanel.getFieldList());
				}
			}
		});
	}

	/**
	 * Enables the add and remove row menu items no matter which tab is shown.
	 */
	private void enableMenus() {
		// 启用增加字段与删除字段的菜单项
		short[] ids = new short[] { GCDql.iADD_ROW, GCDql.iREMOVE_ROW };
		SheetMetaData.enableMenus(ids, true);
	}
}
