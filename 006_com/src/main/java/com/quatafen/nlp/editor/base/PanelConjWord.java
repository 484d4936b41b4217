/*
 * Shows an editable table of conjunction words, one row per ConjWord, with a name column and a
 * relation column, and converts between the table and a List<ConjWord>. setConjWordList fills the
 * table, and getConjWordList reads it back. The add, remove and move methods and the overridden
 * setValueAt all report edits through the abstract dataChanged hook. The preventChange flag is
 * shared state that keeps that hook silent while the panel itself writes cells. isValidData should
 * pass before getConjWordList is trusted, since it checks names and duplicates first.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.config.ConjWord;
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
 * 关联词配置
 *
 */
public abstract class PanelConjWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	// 表格的列，从1开始
	private final byte COL_NAME = 1;
	private final byte COL_RELATION = 2;
	private MessageManager mm = IdeMessage.get();
	private final String TITLE_INDEX = mm
			.getMessage("tableselectname.index");
	private final String TITLE_WORD_NAME = mm.getMessage("panelconjword.wordname");
	private final String TITLE_RELATION = mm.getMessage("panelrelationword.relation");
	/**
	 * Column 0 carries the index header, so COL_NAME and COL_RELATION address the two data
	 * columns.
	 */
	private JTableEx tableConj = new JTableEx(new String[] { TITLE_INDEX,
			TITLE_WORD_NAME, TITLE_RELATION }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// Returning early when the value is unchanged keeps a no-op edit from marking the
			// panel dirty.
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			// The cell is still written while preventChange is set; only the dataChanged
			// notification is suppressed.
			if (preventChange)
				return;
			dataChanged();
		}

		@Override
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Only the name column opens a text-edit dialog on double click; the relation column
			// falls to default and is left to its drop-down.
			switch (col) {
			case COL_NAME:
				GMQuery.dialogEditTableText(GVQuery.appFrame, tableConj, row,
						col);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Every successful user edit ends here, so subclasses learn that the word list differs from
	 * what was last loaded.
	 */
	public abstract void dataChanged();

	/**
	 * True while the panel fills or checks the table itself, so those writes do not look like user
	 * edits.
	 */
	private boolean preventChange = false;;

	public PanelConjWord() {
		try {
			// init sets up the table with this flag raised, and finally clears it even if init
			// throws.
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	public void setConjWordList(List<ConjWord> list) {
		try {
			preventChange = true;
			tableConj.acceptText();
			tableConj.clearSelection();
			tableConj.removeAllRows();
			// A null list just leaves the table empty.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ConjWord word = list.get(i);
					int row = tableConj.addRow();
					tableConj.data.setValueAt(word.getName(), row,
							this.COL_NAME);
					// Relations are stored as Integer codes so that the drop-down set up in init
					// can map them to the and/or labels.
					tableConj.data.setValueAt(new Integer(word.getRelation()), row,
							this.COL_RELATION);
				}
			}
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 获得表格中的数据返回
	 * 
	 * @return ArrayList<ConjWord>
	 */
	public List<ConjWord> getConjWordList() {
		tableConj.acceptText();
		int count = tableConj.getRowCount();
		// An empty table yields null rather than an empty list, so callers must handle null.
		if (count == 0) {
			return null;
		}
		List<ConjWord> rwList = new ArrayList<ConjWord>();
		for (int i = 0; i < count; i++) {
			ConjWord word = new ConjWord();
			Object tmp = tableConj.data.getValueAt(i, this.COL_NAME);
			word.setName(GMQuery.trimName(tmp));
			// The cast relies on the relation cell holding an Integer, which setConjWordList and
			// addRow both write.
			word.setRelation((Integer) tableConj.data.getValueAt(i, this.COL_RELATION));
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
		int row = tableConj.addRow();
		// The base name comes from GCQuery.TITLE_CONJ_WORD with blanks handled by trimNameBlank,
		// and getTableUniqueName adjusts it against the existing names in the name column.
		String newName = GMQuery.getTableUniqueName(tableConj, this.COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_CONJ_WORD));
		tableConj.data.setValueAt(newName, row, this.COL_NAME);
		// New rows default to relation code 0, the first drop-down entry (the and label).
		tableConj.data.setValueAt(0, row, this.COL_RELATION);
		GMQuery.scrollTableRowToVisible(tableConj, row);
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
		// Nothing is deleted unless the user picks Yes; closing the dialog also returns false.
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				mm.getMessage("panelconjword.querydelete"),
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		// dataChanged fires only when deleteSelectedRows reports that something was removed.
		if (tableConj.deleteSelectedRows()) {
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
		// shiftUp returns -1 when no row moved, for example with no selection or the top row
		// selected.
		if (tableConj.shiftUp() > -1) {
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
		if (tableConj.shiftDown() > -1) {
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
		// Words of any other type are ignored, so a search can be passed to several panels.
		if (word == null || !(word instanceof ConjWord))
			return;
		ConjWord cw = (ConjWord) word;
		for (int i = 0; i < tableConj.getRowCount(); i++) {
			Object temp = tableConj.data.getValueAt(i, this.COL_NAME);
			if (StringUtils.isValidString(temp)) {
				// Names match ignoring case, so a word named "And" finds a row holding "and".
				if (!cw.getName().equalsIgnoreCase((String) temp))
					continue;
				// Both the name and the relation code must match; "and" with code 1 skips a row
				// holding "and" with code 0.
				int rel = (Integer) tableConj.data.getValueAt(i, this.COL_RELATION);
				if (cw.getRelation() != rel)
					continue;
				tableConj.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableConj, i);
				return;
			}
		}
	}

	/**
	 * 验证表格数据是否正确
	 * 
	 * @see IPanelQuery#isValidData()
	 */
	public boolean isValidData() {
		// Checks run in order, and the first failure shows its message and returns false.
		String message = tableConj.getVerifyColumnMessage(this.COL_NAME,
				this.TITLE_WORD_NAME, false);
		if (message != null) {
			tableConj.showErrorMessage(message);
			return false;
		}
		for (int i = 0; i < tableConj.getRowCount(); i++) {
			// 检查是否超长
			String name = (String) tableConj.data.getValueAt(i, this.COL_NAME);
			// Any row whose name fails checkWordName is selected and scrolled into view before its
			// error is shown.
			String error = GMQuery.checkWordName(name, TITLE_WORD_NAME);
			if (error != null) {
				tableConj.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableConj, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		// The flag is raised so that any cell writes made during the duplicate check do not
		// trigger dataChanged.
		preventChange = true;
		// 检查词是否重复
		String err = tableConj.checkRepeatRow();
		preventChange = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	private void init() {
		setLayout(new BorderLayout());
		this.add(new JScrollPane(tableConj));
	
		GMQuery.initTable(tableConj);
	
		// The codes are paired by position with dispItems, so code 0 shows the and message and
		// code 1 shows the or message.
		Vector<Integer> codeItems = new Vector<Integer>();
		codeItems.add(new Integer(0));// 与
		codeItems.add(new Integer(1));// 或
		Vector<String> dispItems = new Vector<String>();
		dispItems.add(mm.getMessage("panelconjword.and"));
		dispItems.add(mm.getMessage("panelconjword.or"));
		tableConj.setColumnDropDown(this.COL_RELATION, codeItems, dispItems);
		tableConj.setToolTipText(GCQuery.TOOL_TIP_WORD);
	
	}
}
