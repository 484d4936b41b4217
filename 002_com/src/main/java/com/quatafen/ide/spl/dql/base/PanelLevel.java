/*
 * Edits the levels of one dimension as grid rows of name, destination dimension and formula, and
 * can be built read-only. setLevelList fills the grid under the loading flag and clears
 * isModified. Later edits go through changed, which sets isModified and then calls dataChanged.
 * getLevelList rebuilds LevelFunction objects from the cells, each attached to the metadata stored
 * by setLogicMetaData.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LevelFunctionList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The levels of a dimension: each level has a name, the dimension it leads to and the formula that
 * computes it from the key of this dimension.
 */
public abstract class PanelLevel extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_NAME = 1, COL_DEST = 2, COL_FORMULA = 3;

	private final String nameTitle = mm.getMessage("panellevel.name");

	private JLabel titleLabel = new JLabel();

	private JTableEx levelTable = new JTableEx(new String[] { mm.getMessage("panellevel.index"), nameTitle,
			mm.getMessage("panellevel.desttable"), mm.getMessage("panellevel.formula") }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			// Real value changes outside a load mark the panel modified through changed.
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				changed();
			}
		}

		// A double click on a formula cell opens a text dialog, and the change is reported only
		// when the dialog says the text was changed. Read-only panels and other columns ignore the
		// double click.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (!readOnly && row >= 0 && col == COL_FORMULA) {
				if (GMDql.dialogEditTableText(levelTable, row, col)) {
					changed();
				}
			}
		}
	};

	private boolean loading = false;

	/**
	 * Set once in the constructor; it locks the editable columns and makes every row command
	 * return false.
	 */
	private boolean readOnly;

	/**
	 * Whether the levels were edited since they were set.
	 */
	public boolean isModified = false;

	private LogicMetaData lmd;

	/**
	 * @param readOnly
	 *            shows the levels without editing
	 */
	public PanelLevel(boolean readOnly) {
		this.readOnly = readOnly;
		setLayout(new BorderLayout());
		add(titleLabel, BorderLayout.NORTH);
		add(new JScrollPane(levelTable), BorderLayout.CENTER);
		GMDql.initTable(levelTable);
		levelTable.setIndexCol(COL_INDEX);
		levelTable.setColumnFixedWidth(COL_INDEX, 40);
		// Only the row-number column keeps its default editability in read-only mode.
		if (readOnly) {
			levelTable.setColumnEditable(COL_NAME, false);
			levelTable.setColumnEditable(COL_DEST, false);
			levelTable.setColumnEditable(COL_FORMULA, false);
		}
	}

	public abstract void dataChanged();

	/**
	 * Shows the tab that holds this panel.
	 */
	public abstract void selectTab();

	/**
	 * Name of the dimension whose levels are shown.
	 */
	public abstract String getDimName();

	/**
	 * All edit paths report through here, so isModified and dataChanged stay in step.
	 */
	private void changed() {
		isModified = true;
		dataChanged();
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public LogicMetaData getLogicMetaData() {
		return lmd;
	}

	/**
	 * Shows the levels; the destination column offers the given dimension names.
	 */
	public void setLevelList(LevelFunctionList levelList, Vector<String> dimNames) {
		loading = true;
		try {
			levelTable.acceptText();
			levelTable.removeAllRows();
			// A null list of names gives an empty drop-down. Otherwise the given vector is used as
			// it is, for both values and display texts.
			Vector<String> names = dimNames == null ? new Vector<String>() : dimNames;
			levelTable.setColumnDropDown(COL_DEST, names, names, true);
			if (levelList != null) {
				for (int i = 0; i < levelList.size(); i++) {
					LevelFunction lf = levelList.get(i);
					int row = levelTable.addRow();
					levelTable.data.setValueAt(lf.getName(), row, COL_NAME);
					levelTable.data.setValueAt(lf.getDestTableName(), row, COL_DEST);
					levelTable.data.setValueAt(lf.getFormula(), row, COL_FORMULA);
				}
			}
			String dim = getDimName();
			// With no dimension name, the title is left empty.
			titleLabel.setText(dim == null ? "" : mm.getMessage("panellevel.title", dim));
			// Cleared inside the load, so filling the grid never counts as an edit.
			isModified = false;
		} finally {
			loading = false;
		}
	}

	/**
	 * The levels as edited.
	 */
	public LevelFunctionList getLevelList() {
		levelTable.acceptText();
		LevelFunctionList list = new LevelFunctionList();
		for (int i = 0; i < levelTable.getRowCount(); i++) {
			// Needs setLogicMetaData first, or each level gets a null metadata.
			LevelFunction lf = new LevelFunction(lmd);
			Object name = levelTable.data.getValueAt(i, COL_NAME);
			Object dest = levelTable.data.getValueAt(i, COL_DEST);
			Object formula = levelTable.data.getValueAt(i, COL_FORMULA);
			// Empty cells become "" rather than null, and only the name is trimmed.
			lf.setName(name == null ? "" : GMDql.trimName(name.toString()));
			lf.setDestTableName(dest == null ? "" : dest.toString());
			lf.setFormula(formula == null ? "" : formula.toString());
			list.add(lf);
		}
		return list;
	}

	/**
	 * Level names must be given and differ.
	 */
	public boolean isValidData() {
		String err = levelTable.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (err != null) {
			selectTab();
			JOptionPane.showMessageDialog(GVDql.appFrame, err);
			return false;
		}
		for (int i = 0; i < levelTable.getRowCount(); i++) {
			Object dest = levelTable.data.getValueAt(i, COL_DEST);
			if (dest == null || !StringUtils.isValidString(dest.toString())) {
				selectTab();
				levelTable.selectRow(i);
				// The message gives the row number counting from 1, so the third row reads "3".
				JOptionPane.showMessageDialog(GVDql.appFrame, mm.getMessage("panellevel.nodesttable", String.valueOf(i + 1)));
				return false;
			}
		}
		return true;
	}

	public boolean addRow() {
		if (readOnly) {
			return false;
		}
		// acceptText is not called here before the row is added, unlike the other row commands.
		int row = levelTable.addRow();
		// The default name comes from the name column's title, made unique within the column.
		levelTable.data.setValueAt(GMDql.getTableUniqueName(levelTable, COL_NAME, GMDql.trimNameBlank(nameTitle)), row, COL_NAME);
		GMDql.scrollTableRowToVisible(levelTable, row);
		changed();
		return true;
	}

	public boolean removeRow() {
		// Nothing selected returns false before any pending edit is committed.
		if (readOnly || levelTable.getSelectedRowCount() == 0) {
			return false;
		}
		levelTable.acceptText();
		if (!levelTable.deleteSelectedRows()) {
			return false;
		}
		changed();
		return true;
	}

	public boolean rowUp() {
		if (readOnly || levelTable.getSelectedRow() < 0) {
			return false;
		}
		levelTable.acceptText();
		// A negative result means no row moved, so isModified is left as it was.
		if (levelTable.shiftUp() < 0) {
			return false;
		}
		changed();
		return true;
	}

	public boolean rowDown() {
		if (readOnly || levelTable.getSelectedRow() < 0) {
			return false;
		}
		levelTable.acceptText();
		// As in rowUp, only a real move marks the panel modified.
		if (levelTable.shiftDown() < 0) {
			return false;
		}
		changed();
		return true;
	}
}
