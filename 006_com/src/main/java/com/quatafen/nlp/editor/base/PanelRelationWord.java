/*
 * Provides an editing panel for RelationWord entries in a six-column table: index, name,
 * expression, position style, SQL expression and type id. When data is loaded, any position style
 * outside the allowed list is replaced with the first allowed code, and the owner is told through
 * dataChanged. Position style and type id are chosen from drop-downs. Adding a row and cell edits
 * go through the table, which reports real edits to dataChanged. Deleting or moving rows runs with
 * notification muted. selectWord finds the row that matches a given word by name, expression and
 * position, and isValidData treats a row as a duplicate only when its name and position are both
 * repeated.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.RelationWord;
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
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 【关系词】面板
 * 
 */
public abstract class PanelRelationWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	/**
	 * 词名列号
	 */
	private final byte COL_NAME = 1;

	/**
	 * 表达式列号
	 */
	private final byte COL_EXP = 2;

	/**
	 * 位置号列号
	 */
	private final byte COL_PS = 3;

	/**
	 * SQL表达式列号
	 */
	private final byte COL_EXPSQL = 4;

	/**
	 * TypeID列号
	 */
	private final byte COL_TYPEID = 5;

	/**
	 * Field order matters: mm feeds the message-based titles, and all titles must exist before
	 * tableRelation's initializer builds its header.
	 */
	private MessageManager mm = IdeMessage.get();

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");

	/**
	 * 词名标题
	 */
	private final String TITLE_WORD_NAME = mm.getMessage("panelrelationword.wordname");

	/**
	 * 表达式标题
	 */
	private final String TITLE_EXP = mm.getMessage("panelrelationword.exp");

	/**
	 * SQL表达式标题
	 */
	private final String TITLE_EXPSQL = "SQL表达式";

	/**
	 * 参数类型标识标题
	 */
	private final String TITLE_TYPEID = "参数类型标识";

	/**
	 * 【关系词】表
	 */
	@SuppressWarnings("serial")
	private JTableEx tableRelation = new JTableEx(
			new String[] { TITLE_INDEX, TITLE_WORD_NAME, TITLE_EXP, GCQuery.TITLE_PS, TITLE_EXPSQL, TITLE_TYPEID }) {
		private static final long serialVersionUID = 1L;

		// Only real changes are stored; a user edit is reported unless a bulk operation has set
		// preventChange.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			if (preventChange)
				return;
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
			// The name, expression and SQL columns open a text dialog on double-click; the
			// position and type columns use drop-downs instead.
			case COL_NAME:
			case COL_EXP:
			case COL_EXPSQL:
				GMQuery.dialogEditTableText(GVQuery.appFrame, tableRelation, row, col);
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
	 * 实例化一个【关系词】面板
	 */
	public PanelRelationWord() {
		// The BorderLayout is set here because init adds its content with BorderLayout.CENTER.
		super(new BorderLayout());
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
	 * 取得数据类型列表
	 * 
	 * @return Vector<String>
	 */
	public static Vector<String> getValueTypes() {
		// A new Vector is built on every call, so callers such as setRelationWordList can insert
		// into it without affecting anyone else.
		Vector<String> valueTypes = new Vector<String>();
		valueTypes.add("数值");
		valueTypes.add("字符串");
		valueTypes.add("布尔值");
		valueTypes.add("日期");
		return valueTypes;
	}

	/**
	 * 设置【关系词】列表
	 * 
	 * @param list
	 *            {@link List}
	 */
	public void setRelationWordList(List<RelationWord> list) {
		try {
			preventChange = true;
			tableRelation.acceptText();
			tableRelation.clearSelection();
			tableRelation.removeAllRows();

			Vector<String> valueTypes = getValueTypes();
			// An empty string is put in front of the type choices so a row can have no type id,
			// and the same vector serves as both codes and display text.
			valueTypes.insertElementAt("", 0);
			tableRelation.setColumnDropDown(COL_TYPEID, valueTypes, valueTypes, true);

			if (list == null)
				return;
			// A position style not in this list is replaced by its first entry. For example, with
			// allowed codes {1, 2} and a stored style of 5, the row shows 1 and the data is marked
			// changed. The list must not be empty for get(0) to succeed.
			Vector<Integer> posStyles = GMQuery.getRelationCodePositionStyles();
			boolean isDataChanged = false;
			for (int i = 0; i < list.size(); i++) {
				RelationWord rw = list.get(i);
				int row = tableRelation.addRow();
				tableRelation.data.setValueAt(rw.getName(), row, COL_NAME);
				tableRelation.data.setValueAt(rw.getExpression(), row, COL_EXP);
				int ps = rw.getPositionStyle();
				if (!posStyles.contains(ps)) {
					ps = posStyles.get(0);
					isDataChanged = true;
				}
				tableRelation.data.setValueAt(new Integer(ps), row, COL_PS);
				tableRelation.data.setValueAt(rw.getSQL(), row, COL_EXPSQL);
				tableRelation.data.setValueAt(rw.getTypeID(), row, COL_TYPEID);
			}
			// This call is made directly because preventChange only silences the table's cell
			// writes; it tells the owner that the loaded data was altered by the normalization.
			if (isDataChanged) {
				dataChanged();
			}
			// The first row is selected after a load, so the table never starts with no selection
			// when it has data.
			if (tableRelation.getRowCount() > 0)
				tableRelation.selectRow(0);
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 取得【关系词】列表
	 * 
	 * @return List
	 */
	public List<RelationWord> getRelationWordList() {
		tableRelation.acceptText();
		int count = tableRelation.getRowCount();
		// An empty table gives null instead of an empty list.
		if (count == 0)
			return null;
		List<RelationWord> rwList = new ArrayList<RelationWord>();
		for (int i = 0; i < count; i++) {
			RelationWord rw = new RelationWord();
			Object tmp = tableRelation.data.getValueAt(i, COL_NAME);
			rw.setName(GMQuery.trimName(tmp));
			tmp = tableRelation.data.getValueAt(i, COL_EXP);
			rw.setExpression((String) tmp);
			// Position must be an Integer, as written by setRelationWordList and addRow, and the
			// other cells must be Strings, or these casts fail.
			Integer position = (Integer) tableRelation.data.getValueAt(i, COL_PS);
			rw.setPositionStyle(position);
			tmp = tableRelation.data.getValueAt(i, COL_EXPSQL);
			rw.setSQL((String) tmp);
			tmp = tableRelation.data.getValueAt(i, COL_TYPEID);
			rw.setTypeID((String) tmp);
			rwList.add(rw);
		}
		return rwList;
	}

	/**
	 * 向上增加一行
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean addRow() {
		int row = tableRelation.addRow();
		// The name is made unique in the name column, and position style 1 is preset, but
		// dataChanged is not called here.
		String newName = GMQuery.getTableUniqueName(tableRelation, COL_NAME,
				GMQuery.trimNameBlank(GCQuery.TITLE_RELATION_WORD));
		tableRelation.data.setValueAt(newName, row, COL_NAME);
		tableRelation.data.setValueAt(new Integer(1), row, COL_PS);
		GMQuery.scrollTableRowToVisible(tableRelation, row);
		return true;
	}

	/**
	 * 删除选中行
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				mm.getMessage("panelrelationword.querydelete"), mm.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		// Deletion runs with notification muted, so removing rows does not call dataChanged; the
		// result is only returned to the caller.
		preventChange = true;
		boolean removed = tableRelation.deleteSelectedRows();
		preventChange = false;
		// Once the last row is gone, the selection is explicitly cleared.
		if (removed && (tableRelation.getRowCount() == 0)) {
			tableRelation.clearSelection();
		}
		return removed;
	}

	/**
	 * 选中行上移
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean rowUp() {
		try {
			preventChange = true;
			// Moves run muted as well, and the method reports success only when a valid new index
			// comes back.
			int index = tableRelation.shiftRowUp(-1);
			return index > -1;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 选中行下移
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean rowDown() {
		try {
			preventChange = true;
			int index = tableRelation.shiftRowDown(-1);
			return index > -1;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 设置选中词
	 * 
	 * @param word
	 *            Word
	 */
	public void selectWord(Word word) {
		if (word == null || !(word instanceof RelationWord))
			return;

		// A row matches when any name in its name cell, split by splitWordNames, equals the word's
		// name ignoring case, its expression equals the word's expression ignoring case, and its
		// position style is the same.
		RelationWord rw = (RelationWord) word;
		for (int i = 0; i < tableRelation.getRowCount(); i++) {
			Object temp = tableRelation.data.getValueAt(i, COL_NAME);
			if (!StringUtils.isValidString(temp)) {
				continue;
			}
			String[] wordNames = LexiconConfig.splitWordNames((String) temp);
			for (String wn : wordNames) {
				// The word's name must not be null, since equalsIgnoreCase is called on it.
				if (rw.getName().equalsIgnoreCase(wn)) {
					temp = tableRelation.data.getValueAt(i, COL_EXP);
					if (rw.getExpression() != null && StringUtils.isValidString(temp)) {
						if (rw.getExpression().equalsIgnoreCase((String) temp)) {
							int ps = ((Integer) tableRelation.data.getValueAt(i, COL_PS)).intValue();
							if (rw.getPositionStyle() == ps) {
								preventChange = true;
								tableRelation.selectRow(i);
								GMQuery.scrollTableRowToVisible(tableRelation, i);
								preventChange = false;
								return;
							}
						}
					}
					// After the first name match in a row, the rest of that row's names are
					// skipped, and the search goes on with the next row.
					break;
				}
			}
		}
	}

	/**
	 * 判断数据是否正确。正确则返回true，否则返回false
	 * 
	 * @return true：成功，false：失败
	 */
	public boolean isValidData() {
		// Both the name column and the expression column must pass the table's verification before
		// names are checked row by row.
		String message = tableRelation.getVerifyColumnMessage(COL_NAME, TITLE_WORD_NAME, false);
		if (message != null) {
			tableRelation.showErrorMessage(message);
			return false;
		}

		message = tableRelation.getVerifyColumnMessage(COL_EXP, TITLE_EXP, false);
		if (message != null) {
			tableRelation.showErrorMessage(message);
			return false;
		}

		for (int i = 0; i < tableRelation.getRowCount(); i++) {
			String name = (String) tableRelation.data.getValueAt(i, COL_NAME);
			String error = GMQuery.checkWordName(name, TITLE_WORD_NAME);
			if (error != null) {
				tableRelation.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableRelation, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		preventChange = true;
		String err = tableRelation.checkRepeatRow(COL_NAME, COL_PS); // 词名与位置同时相同才算重复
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

		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JScrollPane(tableRelation), GMQuery.getGBC(2, 1, true, true));

		this.add(panelLeft, BorderLayout.CENTER);

		GMQuery.initTable(tableRelation);
		// The position column stores the codes from getRelationCodePositionStyles and shows the
		// matching entries from getRelationDispPositionStyles.
		tableRelation.setColumnDropDown(COL_PS, GMQuery.getRelationCodePositionStyles(),
				GMQuery.getRelationDispPositionStyles());
		tableRelation.setToolTipText(mm.getMessage("panelrelationword.tooltipexp", GCQuery.TOOL_TIP_WORD));
	}
}
