/*
 * Shows illegal words as editable table rows with an index column, a name column and a message
 * column, and converts between those rows and a list of IllegalWord objects. Cell edits go through
 * the table's overridden setValueAt, which reports them through the abstract dataChanged hook
 * unless the updatingTable flag is raised. The constructor and setIllegalWordList raise that flag
 * while they fill the table. Adding, deleting and moving rows call dataChanged themselves once
 * they succeed. isValidData shows the first bad row in a dialog and returns false.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.IllegalWord;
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
 * 非法词表格面板
 */
public abstract class PanelIllegalWord extends JPanel implements IPanelQuery {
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
	private final byte COL_MESSAGE = 2;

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
	 * 非法词词名标题
	 */
	private final String nameTitle = messages
			.getMessage("panelillegalword.wordname");

	/**
	 * 消息标题
	 */
	private final String messageTitle = messages
			.getMessage("panelillegalword.message");

	/**
	 * 创建非法词表格面板显示表格
	 */
	private JTableEx table = new JTableEx(new String[] { indexTitle, nameTitle,
			messageTitle }) {
		private static final long serialVersionUID = 1L;

		/**
		 * 表格中单元格发生变化
		 */
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value returns here, so neither the write nor dataChanged happens, and
			// re-entering the same text does not mark the data as changed.
			if (isItemDataChanged(row, column, aValue) == false)
				return; // 值没有发生变化，不继续处理

			super.setValueAt(aValue, row, column);

			// The value is already stored at this point; the flag only suppresses the
			// notification, so while it is raised, writes through this method are kept but not
			// reported.
			if (updatingTable) // 正在更新表格中数据，不继续处理
				return;

			dataChanged(); // 数据发生变化
		}

		/**
		 * 表格中单元格被双击
		 */
		public void doubleClicked(int xpos, int ypos, final int row,
				final int col, MouseEvent e) {
			// Column 0 holds the row index and has no case here, so double-clicking it does
			// nothing; name and message cells open a text-editing dialog on the clicked cell.
			switch (col) {
			case COL_NAME:
			case COL_MESSAGE:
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
	public PanelIllegalWord() {
		// The finally resets the flag even if initLayout throws, so later edits are still
		// reported.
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
	 * 设置非法词列表
	 * 
	 * @param list
	 */
	public void setIllegalWordList(List<IllegalWord> list) {
		try {
			updatingTable = true;
			// Runs before removeAllRows, so it acts on the old rows rather than on the rows about
			// to be loaded.
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();

			// A null list leaves the table empty instead of failing.
			if (list != null) {
				for (IllegalWord word : list) {
					int row = table.addRow();
					table.data.setValueAt(word.getName(), row, COL_NAME);
					table.data.setValueAt(word.getMessage(), row, COL_MESSAGE);
				}
			}
		} finally {
			updatingTable = false;
		}
	}

	/**
	 * 得到非法词列表
	 * 
	 * @return
	 */
	public List<IllegalWord> getIllegalWordList() {
		table.acceptText();
		int count = table.getRowCount();
		// An empty table gives null rather than an empty list, so callers must handle null.
		if (count == 0)
			return null;

		List<IllegalWord> wordList = new ArrayList<IllegalWord>();
		for (int i = 0; i < count; i++) {
			IllegalWord word = new IllegalWord();
			Object tmp = table.data.getValueAt(i, COL_NAME);
			// Names pass through trimName; a null message cell stays null, and any other value is
			// stored as its toString text.
			word.setName(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(i, COL_MESSAGE);
			word.setMessage(tmp == null ? null : tmp.toString());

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
		// illegal-word title, and its message cell is left unset. dataChanged is called directly,
		// and the method always returns true.
		String newName = GMQuery.getTableUniqueName(table, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_ILLEGAL_WORD));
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
		// showOptionDialog returns CLOSED_OPTION when the dialog is closed, so only an explicit
		// Yes goes on to delete. dataChanged runs only when deleteSelectedRows reports that rows
		// were removed.
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, messages
				.getMessage("panelillegalword.querydelete"), messages
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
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
		// A result of -1 from shiftUp means no row moved, so dataChanged is skipped and false is
		// returned; rowDown treats shiftDown the same way.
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
		if (word == null)
			return;

		String name = word.getName();
		for (int i = 0; i < table.getRowCount(); i++) {
			Object temp = table.data.getValueAt(i, COL_NAME);
			// Only cells passing isValidString are cast and compared. The comparison ignores case,
			// and only the first matching row is selected and scrolled into view.
			if (StringUtils.isValidString(temp)
					&& name.equalsIgnoreCase((String) temp)) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				break;
			}
		}
	}

	/**
	 * 检查表格中的数据是否正确
	 */
	public boolean isValidData() {
		// Checks run in order and stop at the first failure. The name column must be filled, the
		// message column may be empty, and then each name must pass isValidWordName. A bad name
		// has its row selected and scrolled into view before the dialog names it.
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle, true);// 词名必须输入
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		message = table.getVerifyColumnMessage(COL_MESSAGE, messageTitle, false);// 值允许不输入
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}

		// 检查词名是否合法
		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, COL_NAME);
			if (GMQuery.isValidWordName(name) == false) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, messages
						.getMessage("public.invalidwordname", nameTitle, name));
				return false;
			}
		}

		return true;
	}

	/**
	 * 初始化界面
	 */
	private void initLayout() {
		this.setLayout(new BorderLayout());
		// BorderLayout places a component added without a constraint in the center, so the scroll
		// pane fills the panel.
		this.add(new JScrollPane(table));

		GMQuery.initTable(table);
	}

}
