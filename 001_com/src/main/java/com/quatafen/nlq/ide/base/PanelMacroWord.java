/*
 * Shows macro words as editable table rows with an index column, a name column and a value column,
 * and converts between those rows and a list of MacroWord objects. Cell edits go through the
 * overridden setValueAt, which reports them through the abstract dataChanged hook unless the
 * updatingTable flag is raised. Loading a list and building the layout raise that flag, and so
 * does the duplicate-row check in isValidData. Adding, deleting and moving rows call dataChanged
 * themselves once they succeed. selectWord finds a row whose name cell may list several names.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MacroWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 宏词表格面板
 */
public abstract class PanelMacroWord extends JPanel implements IPanelQuery {
	/**
	 * default serial version id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 列号1
	 */
	private final byte COL_NAME = 1;

	/**
	 * 列号2
	 */
	private final byte COL_VALUE = 2;

	/**
	 * 字符串资源
	 */
	private MessageManager messages = IdeMessage.get();

	/**
	 * 序号标题
	 */
	private final String indexTitle = messages
			.getMessage("tableselectname.index");

	/**
	 * 宏词名
	 */
	private final String nameTitle = messages
			.getMessage("panelmacroword.wordname");

	/**
	 * 值
	 */
	private final String valueTitle = messages
			.getMessage("panelmacroword.value");

	/**
	 * 创建宏词表格面板显示表格
	 */
	private JTableEx table = new JTableEx(new String[] { indexTitle, nameTitle,
			valueTitle }) {
		private static final long serialVersionUID = 1L;

		/**
		 * 表格中单元格发生变化
		 */
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value returns here, so re-entering the same text neither writes nor
			// calls dataChanged.
			if (isItemDataChanged(row, column, aValue) == false)
				return; // 值没有发生变化，不继续处理

			super.setValueAt(aValue, row, column);

			// The value is already stored; while the flag is raised, writes through this method
			// are kept but not reported.
			if (updatingTable) // 正在更新表格中数据，不继续处理
				return;

			dataChanged(); // 数据发生变化
		}

		/**
		 * 表格中单元格被双击
		 */
		public void doubleClicked(int xpos, int ypos, final int row,
				final int col, MouseEvent e) {
			// The index column has no case, so only name and value cells open the text-editing
			// dialog.
			switch (col) {
			case COL_NAME:
			case COL_VALUE:
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
				break;
			}
		}
	};

	/**
	 * 是否正在更新表格
	 */
	private boolean updatingTable = false;

	/**
	 * 构造函数
	 */
	public PanelMacroWord() {
		// The finally resets the flag even if initLayout throws.
		try {
			updatingTable = true;
			initLayout();
		} finally {
			updatingTable = false;
		}
	}

	/**
	 * 虚拟函数，当表格中数据发生变化时调用
	 */
	public abstract void dataChanged();

	/**
	 * 设置宏词列表
	 * 
	 * @param list
	 */
	public void setMacroWordList(List<MacroWord> list) {
		try {
			updatingTable = true;
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();

			// A null list leaves the table empty; each word fills one row, with its name in column
			// 1 and its value in column 2.
			if (list != null) {
				for (MacroWord word : list) {
					int row = table.addRow();
					table.data.setValueAt(word.getName(), row, COL_NAME);
					table.data.setValueAt(word.getValue(), row, COL_VALUE);
				}
			}
		} finally {
			updatingTable = false;
		}
	}

	/**
	 * 得到宏词列表
	 * 
	 * @return
	 */
	public List<MacroWord> getMacroWordList() {
		table.acceptText();
		int count = table.getRowCount();
		// An empty table gives null rather than an empty list.
		if (count == 0)
			return null;

		List<MacroWord> wordList = new ArrayList<MacroWord>();
		for (int i = 0; i < count; i++) {
			MacroWord word = new MacroWord();
			Object tmp = table.data.getValueAt(i, COL_NAME);
			word.setName(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(i, COL_VALUE);
			// A value cell that fails isValidString is stored as null rather than as its raw
			// content, so a word's value is either a passing string or null.
			if (StringUtils.isValidString(tmp))
				word.setValue((String) tmp);
			else
				word.setValue(null);

			wordList.add(word);
		}

		return wordList;
	}

	/**
	 * 添加行
	 * 
	 * @return
	 */
	public boolean addRow() {
		int row = table.addRow();
		// The new row's name is made unique within the name column, starting from the trimmed
		// macro-word title; the value cell is left unset, and the method always returns true.
		String newName = GMQuery.getTableUniqueName(table, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_MACRO_WORD));
		table.data.setValueAt(newName, row, COL_NAME);
		GMQuery.scrollTableRowToVisible(table, row);
		dataChanged();

		return true;
	}

	/**
	 * 删除行
	 * 
	 * @return
	 */
	public boolean removeRow() {
		// Only an explicit Yes proceeds, because closing the dialog returns CLOSED_OPTION;
		// dataChanged runs only if deleteSelectedRows removed rows.
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, messages
				.getMessage("panelmacroword.querydelete"),
				messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION)
			return false;

		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 当前行上移
	 * 
	 * @return
	 */
	public boolean rowUp() {
		// A result of -1 from shiftUp or shiftDown means nothing moved, so dataChanged is skipped.
		if (table.shiftUp() > -1) {
			dataChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 当前行下移
	 * 
	 * @return
	 */
	public boolean rowDown() {
		if (table.shiftDown() > -1) {
			dataChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 选择词表中的词对应的行
	 * 
	 * @param word
	 */
	public void selectWord(Word word) {
		// Only MacroWord instances are looked up, since the match also compares values.
		if (word == null || word instanceof MacroWord == false)
			return;

		MacroWord mw = (MacroWord) word;
		for (int i = 0; i < table.getRowCount(); i++) {
			Object temp = table.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(temp)) {
				// A name cell may hold several names, split by LexiconConfig. A row matches when
				// any split name equals the word's name ignoring case, and the values either match
				// ignoring case or both fail isValidString. For example, word abc with a null
				// value matches a row whose names include ABC and whose value cell fails
				// isValidString. Only the first matching row is selected.
				String[] wordNames = LexiconConfig
						.splitWordNames((String) temp);
				for (String wn : wordNames) {
					if (mw.getName().equalsIgnoreCase(wn)) {
						temp = table.data.getValueAt(i, COL_VALUE);
						if ((StringUtils.isValidString(temp)
								&& ((String) temp)
										.equalsIgnoreCase(mw.getValue()))
								|| (!StringUtils.isValidString(temp)
										&& !StringUtils.isValidString(mw.getValue()))) {
							table.selectRow(i);
							GMQuery.scrollTableRowToVisible(table, i);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 检查表格中的数据是否正确
	 */
	public boolean isValidData() {
		// Unlike the name column in the illegal-word panel, this column is verified with the flag
		// false. Each name is then checked by checkWordName, which returns an error text or null;
		// the first failing row is selected and scrolled into view before that text is shown.
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}

		// 检查词名是否合法
		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, COL_NAME);
			String error = GMQuery.checkWordName(name, nameTitle);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}

		// The flag is raised around checkRepeatRow, so any cell writes it makes are not reported
		// through dataChanged; a non-null result is shown as an error and rejects the data.
		updatingTable = true;
		String err = table.checkRepeatRow();
		updatingTable = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}

		return true;
	}

	/**
	 * 初始化界面
	 */
	private void initLayout() {
		// The scroll pane is added with no constraint, so BorderLayout centers it and it fills the
		// panel; the table also gets the shared word tooltip.
		this.setLayout(new BorderLayout());
		this.add(new JScrollPane(table));

		GMQuery.initTable(table);
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
	}

}
