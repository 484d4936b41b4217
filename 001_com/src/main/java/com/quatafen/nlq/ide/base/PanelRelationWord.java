/*
 * Edits a lexicon's relation words as rows of a table with index, name, expression, position style
 * and data type columns. setRelationWordList fills the rows from RelationWord objects, and
 * getRelationWordList builds new objects back from them. A user edit to a cell calls the abstract
 * dataChanged. The updating flag is held true while the panel itself loads, moves, deletes or
 * selects rows, so that those steps do not call dataChanged.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 相关词管理面板
 * 
 */
public abstract class PanelRelationWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	private final byte COL_NAME = 1, COL_EXPRESSION = 2, COL_POSITION_STYLE = 3, COL_DATA_TYPE = 4;
	private MessageManager messages = IdeMessage.get();
	private final String indexTitle = messages.getMessage("tableselectname.index"),//序号
			wordNameTitle = messages.getMessage("panelrelationword.wordname"),//相关词
			expTitle = messages.getMessage("panelrelationword.exp");//表达式
	private JTableEx table = new JTableEx(new String[] { indexTitle,
			wordNameTitle, expTitle, GCQuery.TITLE_PS, GCQuery.TITLE_DATA_TYPE}) {
		private static final long serialVersionUID = 1L;

		// Values equal to what the cell already holds, as judged by isItemDataChanged, are dropped
		// before they are stored or reported.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			if (updating)
				return;
			dataChanged();
		}
		
		/**
		 * 鼠标双击事件，用于编辑相关词名称或表达式
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_NAME:
			case COL_EXPRESSION:
				// Only the name and expression cells open the larger text dialog; other columns
				// keep their normal double click.
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
				break;
			}
		}
	};
	private boolean updating = false;

	public PanelRelationWord() {
		super(new BorderLayout());
		try {
			// Set before initUI so that building the table and its drop downs does not report a
			// change.
			updating = true;
			initUI();
		} finally {
			updating = false;
		}
	}

	public abstract void dataChanged();

	/**
	 * 设置相关词列表
	 * 
	 * @param list
	 */
	public void setRelationWordList(List<RelationWord> list) {
		try {
			updating = true;
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (list != null) {
				Vector<Integer> posStyles = GMQuery.getRelationCodePositionStyles();
				boolean isDataChanged = false;
				for (int i = 0; i < list.size(); i++) {
					RelationWord rw = list.get(i);
					int row = table.addRow();
					table.data.setValueAt(rw.getName(), row, COL_NAME);
					table.data.setValueAt(rw.getExpression(), row, COL_EXPRESSION);
					int ps = rw.getPositionStyle();
					// A stored position style outside PS_LEFT, PS_RIGHT and PS_NONE is replaced by
					// the first of them, PS_LEFT. The lexicon is then reported as changed once,
					// after all rows are loaded, so that the corrected value gets saved.
					if(!posStyles.contains(ps)){
						ps = posStyles.get(0);
						isDataChanged = true;
					}
					table.data.setValueAt(new Integer(ps), row, COL_POSITION_STYLE);
					table.data.setValueAt(new Integer(rw.getDataType()), row,
							COL_DATA_TYPE);
				}
				if(isDataChanged){
					dataChanged();
				}
			}
			if (table.getRowCount() > 0) {
				table.selectRow(0);
			}
		} finally {
			updating = false;
		}
	}
	/**
	 * 获取相关词列表
	 * 
	 * @return
	 */
	public List<RelationWord> getRelationWordList() {
		table.acceptText();
		int count = table.getRowCount();
		// An empty table gives null, not an empty list.
		if (count == 0) {
			return null;
		}
		List<RelationWord> rwList = new ArrayList<RelationWord>();
		for (int i = 0; i < count; i++) {
			RelationWord rw = new RelationWord();			
			Object tmp = table.data.getValueAt(i, COL_NAME);
			// The name is trimmed only when the trim option is on; the expression is kept as
			// typed.
			rw.setName(GMQuery.trimName(tmp));
			rw.setExpression((String) table.data.getValueAt(i, COL_EXPRESSION));
			rw.setPositionStyle((Integer) table.data.getValueAt(i,
					COL_POSITION_STYLE));
			rw.setDataType((Integer) table.data.getValueAt(i, COL_DATA_TYPE));
			rwList.add(rw);
		}
		return rwList;
	}
	
	public boolean addRow() {
		int row = table.addRow();
		// The name is the relation word title with its blanks removed, plus the smallest unused
		// number. If rows already hold prefix1 and prefix2, the new row gets prefix3.
		String newName = GMQuery.getTableUniqueName(table, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_RELATION_WORD));
		table.data.setValueAt(newName, row, COL_NAME);
		table.data.setValueAt(new Integer(1), row, COL_POSITION_STYLE);
		// Data type 0 is the first search type code, shown as the default type.
		table.data.setValueAt(new Integer(0), row, COL_DATA_TYPE);
		GMQuery.scrollTableRowToVisible(table, row);
		return true;
	}

	public boolean removeRow() {
		// 是否确定删除相关词？
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				messages.getMessage("panelrelationword.querydelete"), messages
						.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		updating = true;
		boolean removed = table.deleteSelectedRows();
		updating = false;
		// Clears the selection once the last row is gone, so no stale selection is left behind.
		if (removed && table.getRowCount() == 0) {
			table.clearSelection();
		}
		return removed;
	}

	public boolean rowUp() {
		try {
			updating = true;
			int index = table.shiftUp();
			// shiftUp and shiftDown return -1 when no row moved, for example when the first row is
			// asked to move up.
			return index > -1;
		} finally {
			updating = false;
		}
	}

	public boolean rowDown() {
		try {
			updating = true;
			int index = table.shiftDown();
			return index > -1;
		} finally {
			updating = false;
		}
	}

	public void selectWord(Word word){
		if(word==null || !(word instanceof RelationWord)){
			return;
		}
		RelationWord rw = (RelationWord)word;
		for(int i=0;i<table.getRowCount();i++){
			Object temp = table.data.getValueAt(i, COL_NAME);
			if(!StringUtils.isValidString(temp))continue;
			// A name cell may hold several names separated by commas, and any one of them matches
			// case-insensitively. For a cell "a,b" and a word named "B", the second part matches.
			// The row is selected only if its expression (ignoring case), position style and data
			// type also match. Otherwise break skips the rest of the row's names and the search
			// moves on to the next row.
			String[] wordNames = ((String)temp).split(",");
			for(String wn : wordNames){
				if(rw.getName().equalsIgnoreCase(wn)){
					temp = table.data.getValueAt(i, COL_EXPRESSION);
					if(rw.getExpression()==null
							|| !StringUtils.isValidString(temp)
							|| !rw.getExpression().equalsIgnoreCase((String)temp)){
						break;
					}
					int ps = (Integer)table.data.getValueAt(i, COL_POSITION_STYLE);
					if(rw.getPositionStyle()!=ps){
						break;
					}
					int dt = (Integer)table.data.getValueAt(i, COL_DATA_TYPE);
					if(rw.getDataType()!=dt){
						break;
					}
					updating = true;
					table.selectRow(i);
					GMQuery.scrollTableRowToVisible(table, i);
					updating = false;
					return;	
				}
			}
		}
	}
	public boolean isValidData() {
		// 检查非空
		String message = table.getVerifyColumnMessage(COL_NAME, wordNameTitle, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		message = table.getVerifyColumnMessage(COL_EXPRESSION, expTitle, false);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}

		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, COL_NAME);
			// checkWordName rejects names that contain blanks, quotes or parentheses. The failing
			// row is selected and scrolled into view before its message is shown.
			String error = GMQuery.checkWordName(name, wordNameTitle);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		updating = true;
		// Rows are compared on the name and position style columns, so the same name may appear
		// again with a different position style.
		String err = table.checkRepeatRow(COL_NAME, COL_POSITION_STYLE);
		updating = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	private void initUI() {
		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JScrollPane(table), GMQuery.getGBC(2, 1, true, true));
		add(panelLeft, BorderLayout.CENTER);
		GMQuery.initTable(table);
		// The position style column is found by its index and the data type column by its title.
		// Each is given parallel vectors of stored codes and display texts.
		table.setColumnDropDown(COL_POSITION_STYLE,
				GMQuery.getRelationCodePositionStyles(),
				GMQuery.getRelationDispPositionStyles());
		table.setColumnDropDown(GCQuery.TITLE_DATA_TYPE,
				GMQuery.getCodeSearchDataTypes(),
				GMQuery.getDispSearchDataTypes());
		table.setToolTipText(messages
				.getMessage("panelrelationword.tooltipexp", GCQuery.TOOL_TIP_WORD));
	}
}
