/*
 * A Swing panel for editing a table configuration's field clusters: the left table lists cluster
 * ids, and the right name picker shows and edits the fields of the selected row. Each row also
 * keeps two hidden values: its field-name list and the id it was loaded with. Data comes in
 * through setFieldClusterConfigList or setFieldClusterList, which fill the table while settingData
 * is true so that loading raises no change events. User edits reach the abstract setDataChanged.
 * When a row is left, checkFieldNames validates the picker's selection and writes it into that
 * row, and a name already listed by another row is refused. getFieldClusterConfigList rebuilds the
 * configs and uses the loaded ids to carry each cluster's words across renames.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.search.ClusterWord;
import com.quatafen.dm.query.search.FieldCluster;
import com.quatafen.dm.query.search.FieldClusterConfig;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.vdb.commonvdb.GM;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * 字段族管理主界面。
 * 包含：字段族配置表、字段族对应的字段配置框。
 */
public abstract class PanelFieldCluster extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * 资源国际化管理类
	 */
	private MessageManager messageManager = IdeDqlMessage.get();

	/**
	 * setting data const flag.
	 */
	private boolean settingData = false;

	/**
	 * Map<oldFieldClusterId, newFieldClusterId>
	 */
	private Map<String, String> fieldClusterIdChangedMap;

	/**
	 * Vector<String> field name list
	 */
	private Vector<String> fieldViewIDs;

	/**
	 * field cluster label.
	 */
	private JLabel fieldClusterLabel = new JLabel(GCDql.TITLE_FIELD_CLUSTER);

	/**
	 * add field cluster button.
	 */
	private JButton addButton = GMDql.getIconButton((byte) 1);

	/**
	 * delete field cluster button.
	 */
	private JButton deleteButton = GMDql.getIconButton((byte) 2);

	/**
	 * move up button.
	 */
	private JButton upButton = GMDql.getIconButton((byte) 3);

	/**
	 * move down button.
	 */
	private JButton downButton = GMDql.getIconButton((byte) 4);

	// -------------------------------------------------------------------------------

	private final int idColumn = 1;
	/**
	 * Column 0 is the index column; columns 2 and 3 hold a row's List<String> of field names and
	 * its loaded id, and initLayout hides both.
	 */
	private final int fieldListColumn = 2;
	private final int oldIdColumn = 3;
	private final String indexTitle = messageManager.getMessage("tableselectname.index");
	private final String idTitle = messageManager.getMessage("paneltableconfig.id");
	/**
	 * These two titles are not message lookups; initLayout uses them as keys to hide their
	 * columns.
	 */
	private final String fieldListTitle = "TITLE_FIELD_LIST";
	private final String oldIdTitle = "TITLE_OLD_ID";

	/**
	 * field cluster table.
	 */
	private JTableEx fieldClusterTable = new JTableEx(new String[] {
			// 序号
			indexTitle,
			// 编号
			idTitle,
			// 字段列表
			fieldListTitle,
			// 原始编号
			oldIdTitle,
	}) {
		private static final long serialVersionUID = 1L;

		// An unchanged value is dropped, so re-entering the same id does not mark the panel dirty;
		// during loading the value is stored without notifying.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;

			super.setValueAt(aValue, row, column);
			if (settingData)
				return;
			setDataChanged();
		}

		// When the row being left fails isRowValid, which also shows the message, the selection is
		// pushed back to it later through invokeLater because the current selection change is
		// still in progress. settingData stays true during that step so that this handler does not
		// check the row again. A valid old row has already had its picker names stored by
		// isRowValid.
		public void rowfocusChanged(final int oldRow, int newRow) {
			if (settingData)
				return;

			if (!isRowValid(oldRow)) {
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								settingData = true;
								fieldClusterTable.acceptText();
								fieldClusterTable.selectRow(oldRow);
								GMDql.scrollTableRowToVisible(fieldClusterTable, oldRow);
							} finally {
								settingData = false;
							}
						}
					});
				}
				return;
			}
			showRowFieldNames(newRow);
		}
	};

	// -------------------------------------------------------------------------------

	/**
	 * field view label.
	 */
	private JLabel fieldViewLabel = new JLabel(GCDql.TITLE_FIELD_VIEW);

	private final String selectNameTitle = messageManager.getMessage("paneltableconfig.id");
	/**
	 * field view name list.
	 */
	private TableSelectName fieldViewNames = new TableSelectName(selectNameTitle) {
		private static final long serialVersionUID = 1L;

		// Forwards the picker's edits to the panel, except while the panel itself is filling the
		// picker.
		public void setDataChanged() {
			if (settingData)
				return;
			PanelFieldCluster.this.setDataChanged();
		}
	};

	// -------------------------------------------------------------------------------

	/**
	 * constructor.
	 * 
	 */
	public PanelFieldCluster() {
		// Two equal halves: the cluster table on the left and the field picker on the right.
		super(new GridLayout(1, 2));
		initLayout();
	}

	/**
	 * Called after each user edit that changes the clusters, and never while settingData is true.
	 */
	public abstract void setDataChanged();

	// -------------------------------------------------------------------------------

	/**
	 * set field cluster list.
	 * 
	 * @param fcList
	 */
	public void setFieldClusterList(List<FieldCluster> fcList) {
		// settingData is reset in finally, so an exception during loading cannot leave change
		// events switched off.
		try {
			settingData = true;

			// 卸载编辑控件.
			fieldClusterTable.acceptText();

			// 清空数据表
			fieldClusterTable.removeAllRows();
			fieldClusterTable.clearSelection();

			if (fcList != null) {
				for (FieldCluster fc : fcList) {
					// The id and the loaded-id columns start equal, so getFieldClusterList later
					// treats a row as renamed only when its id has been edited.
					int r = fieldClusterTable.addRow();

					// id
					fieldClusterTable.data.setValueAt(fc.getId(), r, idColumn);

					// oldId
					fieldClusterTable.data.setValueAt(fc.getId(), r, oldIdColumn);

					// fieldIds
					fieldClusterTable.data.setValueAt(fc.getFieldIDList(), r, fieldListColumn);
				}
			}

			// Selecting the first row makes the picker show it; with an empty or null list the
			// selected row is -1, which clears the picker and disables it.
			if (fieldClusterTable.getRowCount() > 0) {
				fieldClusterTable.selectRow(0);
			}
			showRowFieldNames(fieldClusterTable.getSelectedRow());
			updateButtonsEnabled();
		} finally {
			settingData = false;
		}
	}

	/**
	 * Reads only what is stored in the table: the selected row's picker choices get there through
	 * checkFieldNames, which isValidData runs, so callers should validate first.
	 */
	public List<FieldCluster> getFieldClusterList() {
		List<FieldCluster> fcList = new ArrayList<FieldCluster>();

		// The rename map is rebuilt on every call, so getFieldClusterIDChangedMap reflects the
		// latest read.
		fieldClusterIdChangedMap = new HashMap<String, String>();

		Object tmp;
		int rc = fieldClusterTable.getRowCount();
		for (int r = 0; r < rc; r++) {
			tmp = fieldClusterTable.data.getValueAt(r, idColumn);
			FieldCluster fc = new FieldCluster();
			fc.setId(GMDql.trimName(tmp));

			tmp = fieldClusterTable.data.getValueAt(r, oldIdColumn);
			// Example: a row loaded as "A" and edited to "B" adds A→B. Added rows have no loaded
			// id and are skipped, and so are unchanged rows.
			if (StringUtils.isValidString(tmp) && !tmp.equals(fc.getId())) {
				fieldClusterIdChangedMap.put((String) tmp, fc.getId());
			}

			tmp = fieldClusterTable.data.getValueAt(r, fieldListColumn);

			@SuppressWarnings("unchecked")
			List<String> fieldNames = (List<String>) tmp;
			fc.setFieldIDList(fieldNames);

			fcList.add(fc);
		}
		return fcList;
	}

	/**
	 * Null until getFieldClusterList has run once.
	 */
	public Map<String, String> getFieldClusterIDChangedMap() {
		return fieldClusterIdChangedMap;
	}

	/**
	 * Table of the clusters shown, from setFieldClusterConfigList.
	 */
	private String tableName;

	/**
	 * The configurations shown; their cluster words are kept for getFieldClusterConfigList.
	 */
	private List<FieldClusterConfig> fieldClusterConfigs;

	/**
	 * Shows the clusters of a table configuration.
	 * 
	 * @param fieldViewIDs
	 *            the field views the clusters are made of
	 */
	public void setFieldClusterConfigList(String tableName, Vector<String> fieldViewIDs,
			List<FieldClusterConfig> list, LexiconConfig lc) {
		// The configs are kept so their cluster words can be found later by the loaded cluster id.
		// Configs with no cluster are not shown.
		this.tableName = tableName;
		this.fieldClusterConfigs = list;
		this.fieldViewIDs = fieldViewIDs;
		List<FieldCluster> fcList = new ArrayList<FieldCluster>();
		if (list != null) {
			for (FieldClusterConfig fcc : list) {
				if (fcc.getFieldCluster() != null) {
					fcList.add(fcc.getFieldCluster());
				}
			}
		}
		setFieldClusterList(fcList);
	}

	/**
	 * Returns the first loaded config whose cluster has this id, or null when nothing is loaded or
	 * nothing matches.
	 */
	private FieldClusterConfig findConfig(String id) {
		if (fieldClusterConfigs == null || id == null) {
			return null;
		}
		for (FieldClusterConfig fcc : fieldClusterConfigs) {
			if (fcc.getFieldCluster() != null && id.equals(fcc.getFieldCluster().getId())) {
				return fcc;
			}
		}
		return null;
	}

	/**
	 * The clusters as edited; a cluster keeps the cluster words it had, also when renamed.
	 */
	public List<FieldClusterConfig> getFieldClusterConfigList() {
		// getFieldClusterList must run first, because it rebuilds the rename map read on the next
		// line.
		List<FieldCluster> fcList = getFieldClusterList();
		Map<String, String> renamed = getFieldClusterIDChangedMap();
		List<FieldClusterConfig> list = new ArrayList<FieldClusterConfig>();
		for (FieldCluster fc : fcList) {
			// Reverse lookup from the current id to the loaded one: a row now named "B" with the
			// entry A→B looks up "A". A row that has no entry looks up its current id.
			String oldId = fc.getId();
			if (renamed != null) {
				for (Map.Entry<String, String> e : renamed.entrySet()) {
					if (e.getValue() != null && e.getValue().equals(fc.getId())) {
						oldId = e.getKey();
					}
				}
			}
			FieldClusterConfig old = findConfig(oldId);
			FieldClusterConfig fcc = new FieldClusterConfig();
			fcc.setTableName(tableName);
			fcc.setFieldCluster(fc);
			// The old config's word list object is reused as it is, and a cluster with no previous
			// config gets an empty list.
			List<ClusterWord> words = old == null ? null : old.getClusterWordList();
			fcc.setClusterWordList(words == null ? new ArrayList<ClusterWord>() : words);
			list.add(fcc);
		}
		return list;
	}

	/**
	 * Selects the cluster that the cluster word names.
	 */
	public void selectWord(ClusterWord word) {
		// Searches the loaded configs for the word, using ClusterWord equality, and then looks for
		// the first matching cluster's loaded id in the table's current id column. If that id is
		// not in the table, later configs are tried.
		if (fieldClusterConfigs == null || word == null) {
			return;
		}
		for (FieldClusterConfig fcc : fieldClusterConfigs) {
			List<ClusterWord> words = fcc.getClusterWordList();
			if (words == null || !words.contains(word) || fcc.getFieldCluster() == null) {
				continue;
			}
			String id = fcc.getFieldCluster().getId();
			for (int r = 0; r < fieldClusterTable.getRowCount(); r++) {
				if (id != null && id.equals(fieldClusterTable.data.getValueAt(r, idColumn))) {
					fieldClusterTable.selectRow(r);
					GMDql.scrollTableRowToVisible(fieldClusterTable, r);
					return;
				}
			}
		}
	}

	/**
	 * The id column is verified first and its message is shown. Then the selected row's picker
	 * selection is checked, with dialogs, and stored when accepted.
	 */
	public boolean isValidData() {
		String message;
		fieldClusterTable.acceptText();

		message = fieldClusterTable.getVerifyColumnMessage(idColumn, idTitle, true);
		if (message != null) {
			fieldClusterTable.showErrorMessage(message);
			return false;
		}
		if (!isRowValid(fieldClusterTable.getSelectedRow()))
			return false;

		return true;
	}

	// -------------------------------------------------------------------------------

	public void setFieldViewIDs(Vector<String> fieldViewIDs, String oldName, String newName) {
		// The new field list is always kept. When the picker is disabled, which means no row is
		// selected, nothing else happens.
		this.fieldViewIDs = fieldViewIDs;
		if (!fieldViewNames.isComEnabled())
			return;
		try {
			settingData = true;

			// showException is false here, so a name held by another row is not reported and the
			// current selection is stored anyway. An empty or invalid picker stores nothing.
			checkFieldNames(fieldClusterTable.getSelectedRow(), false);

			// 重命名字段列表.
			if (oldName != null && newName != null) {
				for (int i = 0; i < fieldClusterTable.getRowCount(); i++) {
					@SuppressWarnings("unchecked")
					List<String> list = (List<String>) fieldClusterTable.data.getValueAt(
							i,
							fieldListColumn);
					// Renames in place across every row. Example: oldName "a", newName "x" turns
					// [a, b] into [x, b].
					if (list != null) {
						String tmp;
						for (int j = 0; j < list.size(); j++) {
							tmp = list.get(j);
							if (oldName.equals(tmp)) {
								list.set(j, newName);
							}
						}
					}
				}
			}
			showRowFieldNames(fieldClusterTable.getSelectedRow());
		} finally {
			settingData = false;
		}
	}

	// -------------------------------------------------------------------------------

	private boolean isRowValid(int row) {
		return checkFieldNames(row, true);
	}

	/**
	 * A negative row has nothing to check and passes. The row's list is replaced only when every
	 * check passes; when showException is false, a name held by another row does not count as a
	 * failure.
	 */
	private boolean checkFieldNames(final int row, boolean showException) {
		if (row < 0)
			return true;

		if (!fieldViewNames.isValidData())
			return false;

		String[] names = fieldViewNames.getSelectedNames();

		if (names == null || names.length == 0) {
			// 不能为空
			if (showException)
				JOptionPane.showMessageDialog(GVDql.appFrame, messageManager
						.getMessage("panelfieldcluster.emptyfieldlist"));
			return false;
		}

		// For each selected name, the first other row that lists it is reported with a dialog and
		// fails the check.
		for (String name : names) {
			String fcName = null;
			for (int i = 0; i < fieldClusterTable.getRowCount(); i++) {
				if (i != row) {
					Object tmp = fieldClusterTable.data.getValueAt(i, fieldListColumn);
					if (tmp != null) {
						@SuppressWarnings("unchecked")
						List<String> fieldNames = (List<String>) tmp;
						if (fieldNames.contains(name)) {
							fcName = (String) fieldClusterTable.data.getValueAt(i, idColumn);
							break;
						}
					}
				}
			}
			if (fcName != null && showException) {
				JOptionPane.showMessageDialog(GVDql.appFrame, messageManager.getMessage(
						"panelfieldcluster.existfvid",
						name,
						fcName));
				return false;
			}
		}

		// The names go into a new list, so the table row does not hold the picker's array.
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		fieldClusterTable.data.setValueAt(list, row, fieldListColumn);

		return true;
	}

	/**
	 * The picker gets this row's names as its own, the names of every other row as already taken,
	 * and then the full field-view list. A negative row clears all three.
	 */
	private void showRowFieldNames(int row) {
		if (row < 0) {
			fieldViewNames.setExistNames(null);
			fieldViewNames.setAlreadySelectedNames(null);
			fieldViewNames.setNames(null, false, false);
			return;
		}

		Vector<String> existNames;

		Object tmp = fieldClusterTable.data.getValueAt(row, fieldListColumn);
		if (tmp != null) {
			existNames = new Vector<String>();
			@SuppressWarnings("unchecked")
			List<String> fieldNames = (List<String>) tmp;
			existNames.addAll(fieldNames);
			fieldViewNames.setExistNames(existNames);
		} else {
			fieldViewNames.setExistNames(null);
		}

		Vector<String> alreadyExistNames = new Vector<String>();

		for (int i = 0; i < fieldClusterTable.getRowCount(); i++) {
			if (i != row) {
				tmp = fieldClusterTable.data.getValueAt(i, fieldListColumn);
				if (tmp != null) {

					@SuppressWarnings("unchecked")
					List<String> fieldNames = (List<String>) tmp;
					alreadyExistNames.addAll(fieldNames);
				}
			}
		}
		fieldViewNames.setAlreadySelectedNames(alreadyExistNames);
		fieldViewNames.setNames(fieldViewIDs, false, true);
	}

	// -------------------------------------------------------------------------------

	/**
	 * update buttons.
	 */
	private void updateButtonsEnabled() {
		boolean enabled;
		// 选中行是否存在
		int row = fieldClusterTable.getSelectedRow();
		// The picker is editable only while a row is selected.
		enabled = row > -1;
		fieldViewNames.setComEnabled(enabled);
	}

	/**
	 * initialize layout
	 */
	private void initLayout() {
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelRight = new JPanel(new GridBagLayout());

		add(panelLeft);
		add(panelRight);

		// left --------------------------

		panelLeft.add(fieldClusterLabel, GM.getGBC(0, 0, true));

		GridBagConstraints gbc;

		gbc = GMDql.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(addButton, gbc);

		gbc = GMDql.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(deleteButton, gbc);

		gbc = GMDql.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(upButton, gbc);

		gbc = GMDql.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelLeft.add(downButton, gbc);

		gbc = GM.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(fieldClusterTable), gbc);

		// right -------------------------
		panelRight.add(fieldViewLabel, GM.getGBC(0, 0, true));

		gbc = GM.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelRight.add(fieldViewNames, gbc);

		// listeners ---------------------

		// oldId & fieldList不显示给用户看
		fieldClusterTable.setColumnVisible(fieldListTitle, false);
		fieldClusterTable.setColumnVisible(oldIdTitle, false);

		// add field cluster button.
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// 检查当前数据有效性
				if (!isRowValid(fieldClusterTable.getSelectedRow()))
					return;

				try {
					settingData = true;

					fieldClusterTable.acceptText();
					fieldClusterTable.requestFocusInWindow();
					int row = fieldClusterTable.addRow();

					// The new id is made unique within the id column, starting from the cluster
					// title with blanks removed.
					String newName = GMDql.getTableUniqueName(
							fieldClusterTable,
							idColumn,
							GMDql.trimNameBlank(GCDql.TITLE_FIELD_CLUSTER));

					// This write goes to the data model, not through the overriding setValueAt, so
					// the change is reported explicitly below.
					fieldClusterTable.data.setValueAt(newName, row, idColumn);

					GMDql.scrollTableRowToVisible(fieldClusterTable, row);

					// The new row has no field list yet, so the picker starts with no names of its
					// own.
					showRowFieldNames(row);
					setDataChanged();
					updateButtonsEnabled();
				} finally {
					settingData = false;
				}
			}
		});

		// delete field cluster button.
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// 删除提示
				int option = JOptionPane.showOptionDialog(
						GVDql.appFrame,
						messageManager.getMessage("panelfieldcluster.querydeletefieldcluster"),
						messageManager.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						null,
						null);
				if (option != JOptionPane.YES_OPTION)
					return;

				// 删除数据
				fieldClusterTable.requestFocusInWindow();
				// The deleted row is not validated. The picker is then refreshed for whichever row
				// the table selects afterward.
				if (fieldClusterTable.deleteSelectedRows())
					setDataChanged();

				// 更新显示列表及按钮状态.
				showRowFieldNames(fieldClusterTable.getSelectedRow());
				updateButtonsEnabled();
			}
		});

		// move up.
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fieldClusterTable.requestFocusInWindow();
				// A change is reported only when the result is above -1.
				if (fieldClusterTable.shiftUp() > -1)
					setDataChanged();
			}
		});

		// move down.
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fieldClusterTable.requestFocusInWindow();
				if (fieldClusterTable.shiftDown() > -1)
					setDataChanged();
			}
		});

		// With the table still empty, the last call here leaves the picker disabled until a row is
		// selected.
		GMDql.initTable(fieldClusterTable);

		updateButtonsEnabled();
	}
}
