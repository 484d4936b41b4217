/*
 * Builds an abstract Swing panel that edits macro words in a table with name, value and a checkbox
 * "dynamic" column, converting between the table and lists of MacroWord objects. setMacroWordList
 * fills the table and getMacroWordList builds new MacroWord objects from it; selectWord highlights
 * the row holding a given word's name, and isValidData checks names and duplicates. Subclasses
 * implement dataChanged(), fired by the table on cell writes and by the panel after row moves,
 * while a preventChange flag suppresses it during loads and internal changes. The panel has no
 * buttons; addRow, removeRow, rowUp and rowDown are public and bound to no control here.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.MacroWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelMacroWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	/**
	 * Column 0 is the index; the byte constants also serve as case labels in doubleClicked.
	 */
	private final byte COL_NAME = 1;
	private final byte COL_VALUE = 2;
	private final byte COL_DYNAMIC = 3;

	private MessageManager mm = IdeMessage.get();

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_WORD_NAME = mm.getMessage("panelmacroword.wordname");
	private final String TITLE_VALUE = mm.getMessage("panelmacroword.value");
	private final String TITLE_DYNAMIC = "是动态宏";

	/**
	 * 宏词表
	 */
	private JTableEx tableMacro = new JTableEx(
			new String[] { TITLE_INDEX, TITLE_WORD_NAME, TITLE_VALUE, TITLE_DYNAMIC }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			// The flag is read when an edit happens, not when the table is built, so its
			// declaration further down does not matter.
			if (PanelMacroWord.this.preventChange)
				return;
			PanelMacroWord.this.dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_NAME:
			case COL_VALUE:
				// Only the name and value cells open the text dialog; every other column, the
				// checkbox column included, is ignored here.
				GMQuery.dialogEditTableText(GVQuery.appFrame, tableMacro, row, col);
				break;
			default:
				break;

			}
		}

	};

	/**
	 * 是否阻止数据发生变化
	 */
	private boolean preventChange = false;

	public PanelMacroWord() {
		// The BorderLayout is set before init() adds the content to its CENTER.
		super(new BorderLayout());
		try {
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 通知指标内容发生变化
	 */
	public abstract void dataChanged();

	/**
	 * 设置宏词列表
	 * 
	 * @param list
	 */
	public void setMacroWordList(List<MacroWord> list) {
		try {
			preventChange = true;
			tableMacro.acceptText();
			tableMacro.clearSelection();
			tableMacro.removeAllRows();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					MacroWord mw = list.get(i);
					int row = tableMacro.addRow();
					// One row per element in list order, written straight to tableMacro.data;
					// elements must be non-null, and a null list leaves the table empty.
					tableMacro.data.setValueAt(mw.getName(), row, COL_NAME);
					tableMacro.data.setValueAt(mw.getValue(), row, COL_VALUE);
					tableMacro.data.setValueAt(mw.isDynamic(), row, COL_DYNAMIC);
				}
			}
			if (tableMacro.getRowCount() > 0) {
				tableMacro.selectRow(0);
			}
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 获得宏词列表
	 * 
	 * @return
	 */
	public List<MacroWord> getMacroWordList() {
		tableMacro.acceptText();
		int count = tableMacro.getRowCount();

		// An empty table yields null rather than an empty list, so callers must handle null.
		if (count == 0)
			return null;

		List<MacroWord> rwList = new ArrayList<MacroWord>();
		for (int i = 0; i < count; i++) {
			MacroWord rw = new MacroWord();
			Object tmp = tableMacro.data.getValueAt(i, COL_NAME);
			rw.setName(GMQuery.trimName(tmp));
			tmp = tableMacro.data.getValueAt(i, COL_VALUE);
			// The value column is stored through toString(), and a null cell stays null.
			rw.setValue(tmp == null ? null : tmp.toString());
			tmp = tableMacro.data.getValueAt(i, COL_DYNAMIC);
			// Example: a cell holding Boolean.TRUE gives dynamic true, while null or any
			// non-Boolean value such as the String "true" gives false.
			if (tmp != null && (tmp instanceof Boolean)) {
				rw.setDynamic((Boolean) tmp);
			} else {
				rw.setDynamic(false);
			}
			rwList.add(rw);
		}
		return rwList;
	}

	public boolean addRow() {
		final int row = tableMacro.addRow();
		// The new name comes from GMQuery.getTableUniqueName, built from the trimmed
		// GCQuery.TITLE_MACRO_WORD and checked against the name column; it is written through data
		// and the method always returns true.
		String newName = GMQuery.getTableUniqueName(tableMacro, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_MACRO_WORD));
		tableMacro.data.setValueAt(newName, row, COL_NAME);
		GMQuery.scrollTableRowToVisible(tableMacro, row);
		return true;
	}

	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				mm.getMessage("panelmacroword.querydelete"), mm.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

		// Declining returns false and leaves the table as is; otherwise the result of
		// deleteSelectedRows is returned.
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		preventChange = true;
		boolean removed = tableMacro.deleteSelectedRows();
		preventChange = false;

		if (removed) {
			// The selection is cleared once the last row is gone.
			if (tableMacro.getRowCount() == 0)
				tableMacro.clearSelection();
		}
		return removed;
	}

	public boolean rowUp() {
		int index;
		try {
			preventChange = true;
			// dataChanged() is called directly while preventChange is set, since the flag only
			// blocks the table's setValueAt path; true is returned only for an index of 0 or more.
			index = tableMacro.shiftRowUp(-1);
			if (index > -1) {
				dataChanged();
			}
		} finally {
			preventChange = false;
		}
		return index > -1;
	}

	public boolean rowDown() {
		int index;
		try {
			preventChange = true;
			// Mirrors rowUp: a negative index means no move, no notification and a false result.
			index = tableMacro.shiftRowDown(-1);
			if (index > -1) {
				dataChanged();
			}
		} finally {
			preventChange = false;
		}
		return index > -1;
	}

	public void selectWord(Word word) {
		// Null and non-MacroWord words are ignored, leaving the selection unchanged.
		if (word == null || !(word instanceof MacroWord))
			return;
		MacroWord rw = (MacroWord) word;
		for (int i = 0; i < tableMacro.getRowCount(); i++) {
			Object temp = tableMacro.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(temp)) {
				// One cell may hold several names. Matching is case-insensitive, and the first
				// matching row is selected.
				String[] wordNames = LexiconConfig.splitWordNames((String) temp);
				for (String wn : wordNames) {
					if (rw.getName().equalsIgnoreCase(wn)) {
						// Selecting and scrolling run under preventChange so that they do not
						// report a change.
						preventChange = true;
						tableMacro.selectRow(i);
						GMQuery.scrollTableRowToVisible(tableMacro, i);
						preventChange = false;
						return;
					}
				}
			}
		}
	}

	/**
	 * 验证数据是合法
	 * 
	 * @return
	 */
	public boolean isValidData() {
		// Three checks run in order and the first failure stops validation: the column
		// verification message, then GMQuery.checkWordName on each row, then the duplicate check
		// over the name and dynamic columns.
		String message = tableMacro.getVerifyColumnMessage(COL_NAME, TITLE_WORD_NAME, false);
		if (message != null) {
			tableMacro.showErrorMessage(message);
			return false;
		}

		for (int i = 0; i < tableMacro.getRowCount(); i++) {
			String name = (String) tableMacro.data.getValueAt(i, COL_NAME);
			String error = GMQuery.checkWordName(name, TITLE_WORD_NAME);
			if (error != null) {
				// The failing row is selected and scrolled into view before its error is shown.
				tableMacro.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableMacro, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}

		/**
		 * 检查重复词
		 */
		preventChange = true;
		// preventChange covers the duplicate check so that any cell write it makes through the
		// table's setValueAt does not fire dataChanged().
		String err = tableMacro.checkRepeatRow(COL_NAME, COL_DYNAMIC);
		preventChange = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	/**
	 * 初始化界面
	 */
	private void init() {

		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JScrollPane(tableMacro), GMQuery.getGBC(2, 1, true, true));
		add(panelLeft, BorderLayout.CENTER);

		GMQuery.initTable(tableMacro);
		// The dynamic column shows as checkboxes, matching the Boolean values that
		// setMacroWordList writes into it.
		tableMacro.setColumnCheckBox(COL_DYNAMIC);
		tableMacro.setToolTipText(mm.getMessage("panelrelationword.tooltipexp", GCQuery.TOOL_TIP_WORD));
	}
}
