/*
 * Shows an editable table of default-value words with name, value and boolean-type columns, and
 * converts between the table and a List<DefaultValueWord>. setList loads rows and getList rebuilds
 * word objects from them. User edits, row moves, additions and confirmed deletions all report
 * through the abstract dataChanged hook. The preventChange flag keeps that hook silent while the
 * panel writes cells itself. isValidData checks names and duplicates before the list is saved.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.DefaultValueWord;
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
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 默认值词配置
 *
 */
public abstract class PanelDefaultValueWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	// 表格的列，从1开始
	private final byte COL_NAME = 1;
	private final byte COL_VALUE = 2;
	private final byte COL_BOOLTYPE = 3;
	private MessageManager mm = IdeMessage.get();
	private final String TITLE_INDEX = mm
			.getMessage("tableselectname.index");
	private final String TITLE_NAME = "名称";
	private final String TITLE_VALUE = "值";
	private final String TITLE_BOOLTYPE = "布尔类型";
	/**
	 * Column 0 holds the index header, and columns 1 to 3 hold name, value and boolean type.
	 */
	private JTableEx table = new JTableEx(new String[] { TITLE_INDEX,
			TITLE_NAME, TITLE_VALUE, TITLE_BOOLTYPE }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value returns early, so re-entering the same text does not mark the
			// panel dirty.
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			// Writes made while preventChange is set still update the cell but skip dataChanged.
			if (preventChange)
				return;
			dataChanged();
		}

		@Override
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_NAME:
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row,
						col);
				break;
			default:
				break;
			}

		}
	};

	public abstract void dataChanged();

	/**
	 * Raised only inside the constructor, setList and the duplicate check in isValidData.
	 */
	private boolean preventChange = false;;

	public PanelDefaultValueWord() {
		try {
			// The finally block clears the flag even if init throws.
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	public void setList(List<DefaultValueWord> list) {
		try {
			// A null list leaves the table cleared with no rows.
			preventChange = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					DefaultValueWord word = list.get(i);
					int row = table.addRow();
					table.data.setValueAt(word.getName(), row,
							this.COL_NAME);
					table.data.setValueAt(word.getValue(), row,
							this.COL_VALUE);
					// The boolean lands in the check-box column that init configures.
					table.data.setValueAt(word.isBoolType(), row,
							this.COL_BOOLTYPE);
				}
			}
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 获得表格中的数据返回
	 * 
	 * @return List<DefaultValueWord>
	 */
	public List<DefaultValueWord> getList() {
		table.acceptText();
		int count = table.getRowCount();
		// Zero rows return null, not an empty list.
		if (count == 0) {
			return null;
		}
		List<DefaultValueWord> rwList = new ArrayList<DefaultValueWord>();
		for (int i = 0; i < count; i++) {
			DefaultValueWord word = new DefaultValueWord();
			Object tmp = table.data.getValueAt(i, this.COL_NAME);
			word.setName(GMQuery.trimName(tmp));
			// The casts expect a String value and a Boolean flag; a value cell never written by
			// setList or an edit reads as whatever the table holds there.
			word.setValue((String)table.data.getValueAt(i, this.COL_VALUE));
			word.setBoolType((Boolean)table.data.getValueAt(i, this.COL_BOOLTYPE));
			rwList.add(word);
		}
		return rwList;
	}

	/**
	 * 在表格中添加一行数据
	 * 
	 * @return
	 * @see IPanelQuery#addRow()
	 */
	public boolean addRow() {
		int row = table.addRow();
		// The base name passes through trimNameBlank, and getTableUniqueName adjusts it against
		// the names already in the name column.
		String newName = GMQuery.getTableUniqueName(table, this.COL_NAME,
				GMQuery.trimNameBlank("缺省词"));
		table.data.setValueAt(newName, row, this.COL_NAME);
		// The flag defaults to false, but the value cell is not written here.
		table.data.setValueAt(false, row, this.COL_BOOLTYPE);
		GMQuery.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	/**
	 * 在表格中删除一行数据
	 * 
	 * @return
	 * @see IPanelQuery#removeRow()
	 */
	public boolean removeRow() {
		// Only an explicit Yes goes on to delete.
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				"确定要删除缺省词吗？",
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		// dataChanged fires only if deleteSelectedRows reports a removal.
		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		} else
			return false;
	}

	/**
	 * 把选择中的行上移一行
	 * 
	 * @return
	 * @see IPanelQuery#rowUp()
	 */
	public boolean rowUp() {
		// A result of -1 means nothing moved, so no change is reported.
		if (table.shiftUp() > -1) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * 把选择中的行下移一行
	 * 
	 * @return
	 * @see IPanelQuery#rowDown()
	 */
	public boolean rowDown() {
		// As with rowUp, -1 means nothing moved.
		if (table.shiftDown() > -1) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * 在表格中选择一个词提
	 * 
	 * @param word
	 * @see IPanelQuery#selectWord(Word)
	 */
	public void selectWord(Word word) {
		if (word == null || !(word instanceof DefaultValueWord))
			return;
		return;
	}

	/**
	 * 验证表格数据是否正确
	 * 
	 * @see IPanelQuery#isValidData()
	 */
	public boolean isValidData() {
		// Checks stop at the first failure: column verification, then per-row name checks, then
		// duplicates.
		String message = table.getVerifyColumnMessage(this.COL_NAME,
				this.TITLE_NAME, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		for (int i = 0; i < table.getRowCount(); i++) {
			// 检查是否超长
			String name = (String) table.data.getValueAt(i, this.COL_NAME);
			// The failing row is selected and scrolled into view before the error dialog.
			String error = GMQuery.checkWordName(name, TITLE_NAME);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		// The flag keeps any cell writes during checkRepeatRow from calling dataChanged.
		preventChange = true;
		// 检查词是否重复
		String err = table.checkRepeatRow();
		preventChange = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	private void init() {
		setLayout(new BorderLayout());
		this.add(new JScrollPane(table));
	
		GMQuery.initTable(table);
		// codeItems stays empty while dispItems gets three display entries for the value
		// drop-down.
		Vector<String> codeItems = new Vector<String>();
		Vector<String> dispItems = new Vector<String>();
		dispItems.add("空");
		dispItems.add("假");
		dispItems.add("真");
		table.setColumnDropDown(this.COL_VALUE, codeItems, dispItems);
		// The boolean-type column is edited as a check box, which matches the Boolean cast in
		// getList.
		table.setColumnCheckBox(COL_BOOLTYPE);
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
	
	}
}
