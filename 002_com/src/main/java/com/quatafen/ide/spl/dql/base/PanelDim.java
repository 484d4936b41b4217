package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LevelFunctionList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dimensions of the metadata: tables with one primary key that no foreign key leads on. The
 * levels of the selected dimension are edited in the level panel beside; they are kept on its key
 * field.
 */
public abstract class PanelDim extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_NAME = 1, COL_KEY = 2;

	private JTableEx dimTable = new JTableEx(new String[] { mm.getMessage("paneldim.index"),
			mm.getMessage("paneldim.name"), mm.getMessage("paneldim.key") });

	private LogicMetaData lmd;

	private TableList dimList;

	/**
	 * Row of the dimension whose levels the level panel shows.
	 */
	private int currentRow = -1;

	private boolean loading = false;

	/**
	 * Whether levels were saved into the metadata since the dimensions were set.
	 */
	public boolean isModified = false;

	public PanelDim() {
		setLayout(new BorderLayout());
		add(new JLabel(mm.getMessage("paneldim.title")), BorderLayout.NORTH);
		add(new JScrollPane(dimTable), BorderLayout.CENTER);
		GMDql.initTable(dimTable);
		dimTable.setIndexCol(COL_INDEX);
		dimTable.setColumnFixedWidth(COL_INDEX, 40);
		dimTable.setColumnEditable(COL_NAME, false);
		dimTable.setColumnEditable(COL_KEY, false);
		dimTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dimTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (loading || e.getValueIsAdjusting()) {
					return;
				}
				int row = dimTable.getSelectedRow();
				if (row == currentRow) {
					return;
				}
				// The levels of the dimension left must be valid before another is shown.
				if (currentRow >= 0 && !isValidLevelList()) {
					loading = true;
					try {
						dimTable.selectRow(currentRow);
					} finally {
						loading = false;
					}
					selectActiveTab();
					return;
				}
				save();
				showDim(row);
			}
		});
	}

	public abstract void dataChanged();

	/**
	 * Shows the tab of the dimension and level panels.
	 */
	public abstract void selectActiveTab();

	/**
	 * The levels as edited in the level panel.
	 */
	public abstract LevelFunctionList getLevelList();

	/**
	 * Shows levels in the level panel.
	 */
	public abstract void setLevelList(LevelFunctionList levelList);

	public abstract boolean isValidLevelList();

	/**
	 * The key field of the dimension now shown, null when none.
	 */
	public abstract void setDim(Field dim);

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/**
	 * Lists the dimensions of the metadata; the one shown before stays selected when it is still a
	 * dimension.
	 */
	public void setDimList(LogicMetaData lmd) {
		this.lmd = lmd;
		String oldName = getSelectedDimName();
		loading = true;
		try {
			dimTable.acceptText();
			dimTable.removeAllRows();
			dimList = lmd == null ? null : lmd.getDimList();
			currentRow = -1;
			if (dimList != null) {
				for (int i = 0; i < dimList.size(); i++) {
					Table t = dimList.get(i);
					int row = dimTable.addRow();
					dimTable.data.setValueAt(t.getName(), row, COL_NAME);
					Field key = getKeyField(t);
					dimTable.data.setValueAt(key == null ? null : key.getName(), row, COL_KEY);
				}
			}
		} finally {
			loading = false;
		}
		int row = 0;
		if (oldName != null && dimList != null) {
			for (int i = 0; i < dimList.size(); i++) {
				if (oldName.equals(dimList.get(i).getName())) {
					row = i;
					break;
				}
			}
		}
		if (dimList != null && !dimList.isEmpty()) {
			loading = true;
			try {
				dimTable.selectRow(row);
			} finally {
				loading = false;
			}
			showDim(row);
		} else {
			showDim(-1);
		}
		isModified = false;
	}

	private Field getKeyField(Table t) {
		if (t.getPKFieldList() != null && t.getPKFieldList().size() > 0) {
			return t.getPKFieldList().get(0);
		}
		if (t.getPK() != null && t.getPK().size() > 0) {
			return t.getFieldByName(t.getPK().get(0));
		}
		return null;
	}

	private void showDim(int row) {
		currentRow = row;
		Field key = null;
		if (row >= 0 && dimList != null && row < dimList.size()) {
			key = getKeyField(dimList.get(row));
		}
		setDim(key);
		setLevelList(key == null ? null : key.getLevelFunctionList());
	}

	public String getSelectedDimName() {
		if (dimList == null || currentRow < 0 || currentRow >= dimList.size()) {
			return null;
		}
		return dimList.get(currentRow).getName();
	}

	/**
	 * Names of the dimensions a level can lead to.
	 */
	public Vector<String> getDimFieldNames() {
		Vector<String> names = new Vector<String>();
		if (dimList != null) {
			for (int i = 0; i < dimList.size(); i++) {
				names.add(dimList.get(i).getName());
			}
		}
		return names;
	}

	public void selectDim(String name) {
		if (dimList == null || name == null) {
			return;
		}
		for (int i = 0; i < dimList.size(); i++) {
			if (name.equals(dimList.get(i).getName())) {
				dimTable.selectRow(i);
				GMDql.scrollTableRowToVisible(dimTable, i);
				return;
			}
		}
	}

	public boolean isValidData() {
		return isValidLevelList();
	}

	/**
	 * Puts the levels edited for the dimension shown on its key field.
	 */
	public void save() {
		if (dimList == null || currentRow < 0 || currentRow >= dimList.size()) {
			return;
		}
		Field key = getKeyField(dimList.get(currentRow));
		if (key == null) {
			return;
		}
		LevelFunctionList levels = getLevelList();
		if (!sameLevels(levels, key.getLevelFunctionList())) {
			key.setLevelFunctionList(levels);
			isModified = true;
		}
	}

	private static boolean sameLevels(LevelFunctionList l1, LevelFunctionList l2) {
		int n1 = l1 == null ? 0 : l1.size();
		int n2 = l2 == null ? 0 : l2.size();
		if (n1 != n2) {
			return false;
		}
		for (int i = 0; i < n1; i++) {
			LevelFunction f1 = l1.get(i), f2 = l2.get(i);
			if (!same(f1.getName(), f2.getName()) || !same(f1.getDestTableName(), f2.getDestTableName())
					|| !same(f1.getFormula(), f2.getFormula())) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
