/*
 * Provides an editing panel for an ordered list of OperatorWord entries, each shown as a table row
 * with a name and an expression. setList fills the table while notification is muted, and getList
 * turns the rows back into new OperatorWord objects. After that, any user edit, add, delete or
 * move reaches the abstract dataChanged hook. isValidData checks names and duplicates before
 * saving; the expression column is not validated.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.config.OperatorWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 【操作符】面板
 * 
 */
public abstract class PanelOperatorWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	/**
	 * 词名列号
	 */
	private final byte COL_NAME = 1;

	/**
	 * 表达式列号
	 */
	private final byte COL_EXPRESSION = 2;

	/**
	 * mm must be initialized before the title fields that read from it, and those titles before
	 * the table that uses them, because field initializers run top to bottom.
	 */
	private MessageManager mm = IdeMessage.get();

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");

	private final String TITLE_NAME = "名称";

	private final String TITLE_EXPRESSION = "表达式";

	/**
	 * 【操作符】表
	 */
	private JTableEx table = new JTableEx(new String[] { TITLE_INDEX, TITLE_NAME, TITLE_EXPRESSION }) {
		private static final long serialVersionUID = 1L;

		// The outer preventChange flag decides whether a real cell change is reported; values
		// equal to the current one are dropped first.
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			if (preventChange) {
				return;
			}
			dataChanged();
		}

		/**
		 * 双击单元格
		 * 
		 * @param xpos
		 *            鼠标位置(相对表格)
		 * @param ypos
		 *            鼠标位置
		 * @param row
		 *            行索引
		 * @param col
		 *            列索引
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			// Only the name column opens the edit dialog on a double-click; the expression column
			// is edited in place.
			case COL_NAME:
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
			default:
				break;
			}
		}
	};

	/**
	 * 是否阻止处理改变事件的标志
	 */
	private boolean preventChange = false;

	/**
	 * 实例化一个【操作符】面板
	 */
	public PanelOperatorWord() {
		// Building the controls with the flag set keeps table setup from sending dataChanged to a
		// subclass that is not yet fully constructed.
		try {
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 数据改变事件
	 */
	public abstract void dataChanged();

	/**
	 * 设置【操作符】列表
	 * 
	 * @param list
	 *            {@link List}
	 */
	public void setList(List<OperatorWord> list) {
		try {
			// The flag stays set for the whole reload and is cleared in finally, even when the
			// list is null and the method returns early.
			preventChange = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (list == null) {
				return;
			}

			for (int i = 0; i < list.size(); i++) {
				OperatorWord word = list.get(i);
				int row = table.addRow();
				table.data.setValueAt(word.getName(), row, COL_NAME);
				// A row holds only name and expression; the index column is left to the table.
				table.data.setValueAt(word.getExpression(), row, COL_EXPRESSION);
			}
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 取得【操作符】列表
	 * 
	 * @return List
	 */
	public List<OperatorWord> getList() {
		table.acceptText();
		int count = table.getRowCount();
		// No rows means null rather than an empty list.
		if (count == 0)
			return null;
		List<OperatorWord> rwList = new ArrayList<OperatorWord>();
		for (int i = 0; i < count; i++) {
			// Cells are cast to String, so anything else placed in these columns would fail here.
			String tmp = (String) table.data.getValueAt(i, COL_NAME);
			OperatorWord word = new OperatorWord(GMQuery.trimName(tmp));
			tmp = (String) table.data.getValueAt(i, COL_EXPRESSION);
			// An expression is copied only when isValidString accepts it; otherwise the new
			// OperatorWord keeps whatever expression its constructor gave it.
			if (StringUtils.isValidString(tmp)) {
				word.setExpression(tmp);
			}
			rwList.add(word);
		}
		return rwList;
	}

	/**
	 * 向上增加一行
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean addRow() {
		int row = table.addRow();
		// The new row gets a name unique within the name column, built from the default operator
		// base name; its expression cell starts unset.
		String newName = GMQuery.getTableUniqueName(table, COL_NAME,
				GMQuery.trimNameBlank("操作符"));
		table.data.setValueAt(newName, row, COL_NAME);
		GMQuery.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	/**
	 * 删除选中行
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean removeRow() {
		// The rows are deleted only after the user confirms with Yes; a declined or closed dialog
		// returns false.
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除操作符词吗？",
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
				null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 选中行上移
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean rowUp() {
		// Notification happens only when shiftUp reports a valid index, that is, when a row really
		// moved.
		if (table.shiftUp() > -1) {
			dataChanged();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 选中行下移
	 * 
	 * @return true：成功，false：失败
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
	 * 设置选中词
	 * 
	 * @param word
	 *            Word
	 */
	public void selectWord(Word word) {
		if (word == null || !(word instanceof OperatorWord))
			return;
	}

	/**
	 * 判断数据是否正确。正确则返回true，否则返回false
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean isValidData() {
		// The name column must pass the table's own verification before each name is checked
		// individually; the first failing row is selected, scrolled into view and reported.
		String message = table.getVerifyColumnMessage(COL_NAME, TITLE_NAME, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}

		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, COL_NAME);
			String error = GMQuery.checkWordName(name, TITLE_NAME);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		// Duplicate detection runs with notification off, so any writes it performs are not
		// treated as user edits.
		preventChange = true;
		String err = table.checkRepeatRow();
		preventChange = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	/**
	 * 创建控件
	 */
	private void init() {
		// The table sits in a scroll pane at the center of the BorderLayout, with the shared word
		// tooltip.
		this.setLayout(new BorderLayout());
		this.add(new JScrollPane(table));
		GMQuery.initTable(table);
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
	}
}
