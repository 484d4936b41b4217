/*
 * Swing panel that edits a list of words as a two-column table, with the row index in column 0 and
 * the word in column 1. setUselessWordList loads words into the table, and getUselessWordList
 * reads them back as new UselessWord objects with trimmed names. The add, remove and move methods
 * change rows, and each successful change calls the abstract dataChanged. The shared updating flag
 * keeps loads made by code from being reported as user edits, and isValidData is the check to run
 * before reading the list back.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.search.UselessWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelUselessWord extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;
	private final byte type = 1;
	private MessageManager messages = IdeDqlMessage.get();
	private final String indexColumnName = messages.getMessage("tableselectname.index");
	private final String wordColumnName = messages.getMessage("paneluselessword.wordname");

	private JTableEx table = new JTableEx(new String[] { indexColumnName,
			wordColumnName }) {
		private static final long serialVersionUID = 1L;

		// A write that leaves the cell unchanged returns early. A changed value is stored, but
		// dataChanged is called only when updating is false, so filling the table from code does
		// not fire a change notification.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) {
				return;
			}
			dataChanged();
		}

		// Only the word column opens the text-edit dialog on double click; the index column
		// ignores it.
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case 1: {
				GMDql.dialogEditTableText(GV.appFrame, table, row, col);
				break;
			}
			}
		}
	};

	/**
	 * Set to true only inside the constructor and setUselessWordList, and reset in finally blocks
	 * so a thrown exception cannot leave notifications switched off.
	 */
	private boolean updating = false;

	public PanelUselessWord() {
		try {
			updating = true;
			initLayout();
		} finally {
			updating = false;
		}
	}

	public abstract void dataChanged();

	/**
	 * Replaces every row. A null list leaves the table empty. Names are written straight into
	 * column 1 of the data model.
	 */
	public void setUselessWordList(List<UselessWord> list) {
		try {
			updating = true;
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();
			if (list != null) {
				for (UselessWord uw : list) {
					int row = table.addRow();
					table.data.setValueAt(uw.getName(), row, 1);
				}
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * Returns null rather than an empty list when there are no rows. Each name is passed through
	 * GMDql.trimName, so stored names may differ from what the cells display.
	 */
	public List<UselessWord> getUselessWordList() {
		table.acceptText();
		int count = table.getRowCount();
		if (count == 0) {
			return null;
		}
		List<UselessWord> uwList = new ArrayList<UselessWord>();
		for (int i = 0; i < count; i++) {
			UselessWord uw = new UselessWord();

			Object tmp = table.data.getValueAt(i, 1);
			uw.setName(GMDql.trimName(tmp));

			uwList.add(uw);
		}
		return uwList;
	}

	/**
	 * The new row gets a name made unique within column 1, based on the useless-word title, and is
	 * scrolled into view. This method always returns true.
	 */
	public boolean addRow() {
		int row = table.addRow();
		String newName = GMDql.getTableUniqueName(table, 1,
				GMDql.trimNameBlank(GCDql.TITLE_USELESS_WORD));
		table.data.setValueAt(newName, row, 1);
		GMDql.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	/**
	 * Returns false both when the user declines the confirmation and when no selected rows were
	 * deleted; dataChanged fires only after an actual deletion.
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, messages
				.getMessage("paneluselessword.querydelete"), messages
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * shiftUp returns -1 when nothing moved, and then no change is reported.
	 */
	public boolean rowUp() {
		if (table.shiftUp() > -1) {
			dataChanged();
			return true;
		}
		return false;
	}

	public boolean rowDown() {
		if (table.shiftDown() > -1) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * Matching ignores case, and cells that are not valid strings are skipped. Only the first
	 * matching row is selected and scrolled to.
	 */
	public void selectWord(Word word) {
		if (word == null) {
			return;
		}
		String name = word.getName();
		for (int i = 0; i < table.getRowCount(); i++) {
			Object temp = table.data.getValueAt(i, 1);
			if (StringUtils.isValidString(temp)
					&& name.equalsIgnoreCase((String) temp)) {
				table.selectRow(i);
				GMDql.scrollTableRowToVisible(table, i);
				break;
			}
		}
	}

	/**
	 * Runs two checks in order: the table's own check of the word column, then
	 * GMDql.isValidWordName on each row. It stops at the first bad row, selects that row and shows
	 * its name in the message.
	 */
	public boolean isValidData() {
		String message = table.getVerifyColumnMessage(1, wordColumnName, true);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}

		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, 1);
			if (!GMDql.isValidWordName(name)) {
				table.selectRow(i);
				GMDql.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVDql.appFrame,
						messages.getMessage("public.invalidwordname",
								wordColumnName, name));
				return false;
			}
		}
		return true;
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table));
		GMDql.initTable(table);
	}

}
