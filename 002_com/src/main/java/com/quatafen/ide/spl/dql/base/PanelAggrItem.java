/*
 * An editable four-column table (row number, name, mode, alias) with add, delete, up and down
 * buttons above it. setAggrItemList fills the table while the loading flag is set, so filling
 * reports no change. Cell edits and button actions call the abstract isDataChanged.
 * getAggrItemList reads the rows back into new AggrItem objects, and isValidData checks only the
 * name column. Subclasses supply the data item name that new rows are named after.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.AggrItem;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The aggregations of a data item: each has the name shown for the aggregated value, the way it
 * aggregates and its aliases.
 */
public abstract class PanelAggrItem extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_NAME = 1, COL_MODE = 2, COL_ALIAS = 3;

	private final String nameTitle = mm.getMessage("panelaggritem.name");

	/**
	 * Ways of aggregating, as AggrItem.getMode gives them.
	 */
	private static final int[] MODES = new int[] { 0, 1, 2, 3, 4, 5 };

	/**
	 * A change is reported only when a write outside loading really alters the cell: null to null,
	 * or an equal value, reports nothing.
	 */
	private JTableEx table = new JTableEx(new String[] { mm.getMessage("panelaggritem.index"), nameTitle,
			mm.getMessage("panelaggritem.mode"), mm.getMessage("panelaggritem.alias") }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				isDataChanged();
			}
		}
	};

	private JButton addButton = GMDql.getIconButton((byte) 1);

	private JButton deleteButton = GMDql.getIconButton((byte) 2);

	private JButton upButton = GMDql.getIconButton((byte) 3);

	private JButton downButton = GMDql.getIconButton((byte) 4);

	/**
	 * Set while the code itself writes cells, so the overridden setValueAt does not call
	 * isDataChanged for those writes.
	 */
	private boolean loading = false;

	private LogicMetaData lmd;

	public PanelAggrItem() {
		setLayout(new BorderLayout());
		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.add(new JLabel(mm.getMessage("panelaggritem.title")), BorderLayout.CENTER);
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		panelButtons.add(addButton);
		panelButtons.add(deleteButton);
		panelButtons.add(upButton);
		panelButtons.add(downButton);
		panelTop.add(panelButtons, BorderLayout.EAST);
		add(panelTop, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
		Vector<Integer> codes = new Vector<Integer>();
		Vector<String> disps = new Vector<String>();
		// The codes and their display texts are built in step, so code 3, for example, shows the
		// message under key panelaggritem.mode3.
		for (int i = 0; i < MODES.length; i++) {
			codes.add(new Integer(MODES[i]));
			disps.add(mm.getMessage("panelaggritem.mode" + MODES[i]));
		}
		table.setColumnDropDown(COL_MODE, codes, disps);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every action starts with acceptText, so any text still in a cell editor is taken
				// before rows are added, removed or moved.
				table.acceptText();
				int row = table.addRow();
				// loading is set only around the default values and cleared in finally; one
				// isDataChanged call follows for the whole new row.
				loading = true;
				try {
					// The default name is the data item name plus the mode-0 text with blanks
					// trimmed, made unique within the name column. The mode starts at code 0.
					String prefix = getDataName() + GMDql.trimNameBlank(mm.getMessage("panelaggritem.mode0"));
					table.data.setValueAt(GMDql.getTableUniqueName(table, COL_NAME, prefix), row, COL_NAME);
					table.data.setValueAt(new Integer(0), row, COL_MODE);
				} finally {
					loading = false;
				}
				GMDql.scrollTableRowToVisible(table, row);
				isDataChanged();
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.acceptText();
				// A change is reported only when rows were really deleted.
				if (table.deleteSelectedRows()) {
					isDataChanged();
				}
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.acceptText();
				// shiftUp and shiftDown give -1 when no row moved, and then no change is reported.
				if (table.shiftUp() > -1) {
					isDataChanged();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.acceptText();
				if (table.shiftDown() > -1) {
					isDataChanged();
				}
			}
		});
	}

	/**
	 * The aggregations were edited.
	 */
	public abstract void isDataChanged();

	/**
	 * Name of the data item whose aggregations are shown.
	 */
	public abstract String getDataName();

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public void setAggrItemList(List<AggrItem> list) {
		// The flag is raised before the rows are cleared, so neither the clearing nor the refill
		// reports a change. The finally block resets it even if reading an item throws.
		loading = true;
		try {
			table.acceptText();
			table.removeAllRows();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					AggrItem ai = list.get(i);
					int row = table.addRow();
					table.data.setValueAt(ai.getName(), row, COL_NAME);
					// The mode is stored as an Integer to match the Integer codes of the
					// drop-down.
					table.data.setValueAt(new Integer(ai.getMode()), row, COL_MODE);
					table.data.setValueAt(ai.getAlias(), row, COL_ALIAS);
				}
			}
		} finally {
			loading = false;
		}
	}

	/**
	 * The aggregations as edited; null when there are none.
	 */
	public List<AggrItem> getAggrItemList() {
		table.acceptText();
		// An empty table gives null, not an empty list.
		if (table.getRowCount() == 0) {
			return null;
		}
		List<AggrItem> list = new ArrayList<AggrItem>();
		for (int i = 0; i < table.getRowCount(); i++) {
			AggrItem ai = new AggrItem();
			ai.setName(GMDql.trimName(table.data.getValueAt(i, COL_NAME)));
			Object mode = table.data.getValueAt(i, COL_MODE);
			// A mode cell that holds no Number becomes 0. An empty alias is stored as null.
			ai.setMode(mode instanceof Number ? ((Number) mode).intValue() : 0);
			Object alias = table.data.getValueAt(i, COL_ALIAS);
			ai.setAlias(alias == null || alias.toString().length() == 0 ? null : alias.toString());
			list.add(ai);
		}
		return list;
	}

	/**
	 * Names must be given and differ.
	 */
	public boolean isValidData() {
		// A null message means the name column passed the check.
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * The buttons work only while a data item is chosen.
	 */
	public void enableButton(boolean enabled) {
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
		// The table is disabled along with the buttons, so no cell can be edited while no data
		// item is chosen.
		table.setEnabled(enabled);
	}
}
