/*
 * A Swing panel for editing a list of ConjWord entries in a three-column table: index, name, and a
 * relation code picked from a drop-down. setConjWordList fills the table and getConjWordList reads
 * it back into new ConjWord objects. Each user edit, added, deleted or moved row calls the
 * abstract dataChanged hook that subclasses supply. The shared loading flag keeps that hook silent
 * while the panel fills or checks the table itself. isValidData checks the names and duplicate
 * rows before the list is read back.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 字词关系管理面板
 * 
 */
public abstract class PanelConjWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	/**
	 * Column 0 holds the index, so the name and relation columns start at 1.
	 */
	private final byte COL_NAME = 1;

	private final byte COL_RELATION = 2;

	private MessageManager messages = IdeMessage.get();

	private final String indexTitle = messages.getMessage("tableselectname.index");
	// 名称
	private final String wordTitle = messages.getMessage("panelconjword.wordname");
	// 关系
	private final String relationTitle =  messages.getMessage("panelrelationword.relation");

	private JTableEx table = new JTableEx(new String[] {indexTitle, wordTitle, relationTitle}) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// An edit that leaves the value unchanged returns early, so it never reports a change.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			// Values written during a load or a duplicate check are stored but do not fire
			// dataChanged.
			if (loading)
				return;
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Only the name column opens the text-edit dialog on double-click.
			switch (col) {
			case COL_NAME:
				GMQuery
						.dialogEditTableText(GVQuery.appFrame, table, row, col);
				break;
			}
		}
	};

	public abstract void dataChanged();

	private boolean loading = false;

	public void setConjWordList(List<ConjWord> list) {
		try {
			// The finally block clears loading again even when the list is null and the method
			// returns early.
			loading = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (list == null)
				return;
			for (int i = 0; i < list.size(); i++) {
				ConjWord word = list.get(i);
				int row = table.addRow();
				table.data.setValueAt(word.getName(), row, COL_NAME);
				// The relation is stored as an Integer code that matches the drop-down codes built
				// in initLayout.
				table.data.setValueAt(new Integer(word.getRelation()), row, COL_RELATION);
			}
		} finally {
			loading = false;
		}
	}

	public List<ConjWord> getConjWordList() {
		table.acceptText();
		int count = table.getRowCount();
		// An empty table yields null rather than an empty list.
		if (count == 0)
			return null;
		List<ConjWord> rwList = new ArrayList<ConjWord>();
		for (int i = 0; i < count; i++) {
			ConjWord word = new ConjWord();
			Object tmp = table.data.getValueAt(i, COL_NAME);
			word.setName(GMQuery.trimName(tmp));
			// The cast relies on the relation column holding the Integer codes written by
			// setConjWordList, addRow or the drop-down.
			word.setRelation(((Integer) (table.data.getValueAt(i, COL_RELATION)))
					.intValue());
			rwList.add(word);
		}
		return rwList;
	}

	public PanelConjWord( ) {
		try {
			loading = true;
			initLayout();
		} finally {
			loading = false;
		}
	}

	public boolean addRow() {
		int row = table.addRow();
		// The default name comes from the conjunction-word title, made unique against the names
		// already in the column.
		String newName = GMQuery.getTableUniqueName(table, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_CONJ_WORD));
		table.data.setValueAt(newName, row, COL_NAME);
		// A new row starts with code 0, the first drop-down entry.
		table.data.setValueAt(new Integer(0), row, COL_RELATION);
		GMQuery.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				messages.getMessage("panelconjword.querydelete"), messages.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, null);
		// Any answer except Yes, including closing the dialog, leaves the rows untouched.
		if (option != JOptionPane.YES_OPTION)
			return false;
		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		}
		return false;
	}

	public boolean rowUp() {
		// A result of -1 means no row moved, so no change is reported.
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

	public void selectWord(Word word) {
		if (word == null)
			return;
		if (word instanceof ConjWord) {
			ConjWord cw = (ConjWord) word;
			for (int i = 0; i < table.getRowCount(); i++) {
				Object temp = table.data.getValueAt(i, COL_NAME);
				// Rows with an empty or invalid name are skipped before the comparison.
				if (!StringUtils.isValidString(temp))
					continue;
				// A row matches only if its name (ignoring case) and its relation code both equal
				// the word's; the first match is selected.
				if (cw.getName().equalsIgnoreCase((String) temp)) {
					int rel = ((Integer) table.data.getValueAt(i, COL_RELATION))
							.intValue();
					if (cw.getRelation() == rel) {
						table.selectRow(i);
						GMQuery.scrollTableRowToVisible(table, i);
						return;
					}
				}
			}
		}
	}

	public boolean isValidData() {
		// Checks run in order (the name column as a whole, then each name, then duplicate rows)
		// and stop at the first failure.
		String message = table.getVerifyColumnMessage(COL_NAME, wordTitle, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, COL_NAME);
			String error = GMQuery.checkWordName(name, wordTitle);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		// Setting loading around the duplicate check keeps any writes it makes from firing
		// dataChanged.
		loading = true;
		String err = table.checkRepeatRow();
		loading = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}

		return true;
	}

	private void initLayout() {
		this.setLayout(new BorderLayout());
		this.add(new JScrollPane(table));
		GMQuery.initTable(table);
		// The code and display vectors are parallel: code 0 shows the first message and code 1 the
		// second.
		Vector<Integer> codeItems = new Vector<Integer>();
		codeItems.add(new Integer(0));
		codeItems.add(new Integer(1));
		Vector<String> dispItems = new Vector<String>();
		dispItems.add(messages.getMessage("panelconjword.and"));
		dispItems.add( messages.getMessage("panelconjword.or"));
		table.setColumnDropDown(COL_RELATION, codeItems, dispItems);
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
	}
}
