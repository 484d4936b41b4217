/*
 * Shows a list of aggregate word definitions in an editable Swing table, with one row per
 * AggrWord. setAggrWordList fills the table from AggrWord objects, and getAggrWordList builds new
 * AggrWord objects from the rows. addRow, removeRow, rowUp and rowDown change the rows and then
 * call the abstract dataChanged. The updating flag is raised while the panel writes cells itself,
 * so those writes do not count as user changes. isValidData shows the first bad word name or
 * repeated row in a dialog.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.LexiconConfig;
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
 * Panel for aggregate word definitions
 * 字段库面板
 *
 */
public abstract class PanelAggrWord extends JPanel implements IPanelQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexes into table.data, in the same order as the titles passed to JTableEx; column 0 is the
	 * index column.
	 */
	private final byte COL_NAME = 1;
	private final byte COL_POSITION_STYLE = 2;
	private final byte COL_DATA_TYPE = 3;
	private final byte COL_AGGR_NAME = 4;
	private final byte COL_FUNCTION = 5;
	private final byte COL_MATCH = 6;

	private MessageManager messages = IdeMessage.get();
	private final String indexTitle = messages.getMessage("tableselectname.index"); //序号
	private final String wordTitle = messages.getMessage("panelaggrword.wordname"); //词语
	private final String aggrTitle = messages.getMessage("panelaggrword.aggrname"); //字段名
	private final String functionTitle = messages.getMessage("panelaggrword.function");//计算逻辑
	private final String matchTitle = messages.getMessage("panelaggrword.matchfield");//词与字段匹配

	/**
	 * Definition table
	 * 字段定义表格
	 */
	private JTableEx table = new JTableEx(new String[] { indexTitle,
			wordTitle, GCQuery.TITLE_PS,
			GCQuery.TITLE_DATA_TYPE, aggrTitle, functionTitle, matchTitle }) {
		// The function column can be edited only when LexiconConfig says the row's aggregate name
		// is a custom aggregate function; every other column is always editable.
		public boolean isCellEditable(int row, int column) {
			switch (column) {
			case COL_FUNCTION:
				// 只有自定义运算逻辑可以编辑
				Object funcName = table.data.getValueAt(row, COL_AGGR_NAME);
				return LexiconConfig.isCustomAggrFunction(funcName);
			}
			return true;
		}

		public void setValueAt(Object aValue, int row, int column) {
			// A write that leaves the cell unchanged is dropped here, so it never reaches
			// dataChanged.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			// While updating is true the value is still stored, but the owner is not told of the
			// change.
			if (updating)
				return;
			dataChanged();
		}

		/**
		 * Edit the word name or the function text in a dialog
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch(col){
			case COL_NAME:
			case COL_FUNCTION:
				// Uses the same rule as typing, so a double click cannot open the function text of
				// a built-in aggregate.
				if (!isCellEditable(row, col))return;
				GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col);
			}
		}
	};

	/**
	 * Set to true around writes made by the panel; setValueAt reads it to hold back dataChanged.
	 */
	private boolean updating = false;

	public abstract void dataChanged();
	
	/**
	 * Constructor
	 * 构造函数
	 */
	public PanelAggrWord() {
		try {
			// The finally block clears the flag even if initLayout throws.
			updating = true;
			initLayout();
		} finally {
			updating = false;
		}
	}

	/**
	 * Display word definitions
	 * 显示字段库
	 * @param list AggrWord
	 */
	public void setAggrWordList(List<AggrWord> list) {
		try {
			updating = true;
			// Pending edits are accepted and the selection is cleared before all rows are dropped;
			// rows are then added in list order, and a null list leaves the table empty.
			table.acceptText();
			table.clearSelection();
			table.removeAllRows();
			if (list != null) {
				boolean isDataChanged = false;
				for (AggrWord aw : list) {
					int row = table.addRow();
					table.data.setValueAt(aw.getName(), row, COL_NAME);// 词语
					// Numbers and flags are stored boxed; getAggrWordList casts them back to
					// Integer and Boolean.
					table.data.setValueAt(new Integer(aw.getPositionStyle()), row, COL_POSITION_STYLE);// 词语类型
					table.data.setValueAt(new Integer(aw.getDataType()), row, COL_DATA_TYPE);
					table.data.setValueAt(aw.getAggregateName(), row, COL_AGGR_NAME);// 字段名
					table.data.setValueAt(aw.getFunction(), row, COL_FUNCTION);// 计算逻辑
					table.data.setValueAt(new Boolean(aw.isNeedMatch()), row,COL_MATCH);// 词与字段匹配
				}
				if (isDataChanged) {
					dataChanged();
				}
			}
		} finally {
			updating = false;
		}
	}

	/**
	 * Obtain definition
	 * 获得分析对象定义
	 * @return AggrWord列表
	 */
	public List<AggrWord> getAggrWordList() {
		table.acceptText();
		int count = table.getRowCount();
		// An empty table gives null, not an empty list.
		if (count == 0)
			return null;
		List<AggrWord> awList = new ArrayList<AggrWord>();
		Object tmp;
		for (int i = 0; i < count; i++) {
			AggrWord aw = new AggrWord();

			tmp = table.data.getValueAt(i, COL_NAME);
			aw.setName(GMQuery.trimName(tmp));

			aw.setPositionStyle((Integer)table.data.getValueAt(i, COL_POSITION_STYLE));

			aw.setDataType((Integer)table.data.getValueAt(i, COL_DATA_TYPE));
			
			// 字段库只保存有关聚合函数
			aw.setAggregateName((String) table.data.getValueAt(i, COL_AGGR_NAME)); // 字段名

			aw.setNeedMatch((Boolean) table.data.getValueAt(i, COL_MATCH));
			
			tmp = table.data.getValueAt(i, COL_FUNCTION);
			// Function text is copied only when it is a valid string, so a blank cell leaves the
			// new AggrWord's default in place.
			if (StringUtils.isValidString(tmp)) {
				aw.setFunction((String)tmp);
			}
			awList.add(aw);
		}
		return awList;
	}

	/**
	 * Add word definitions
	 * 新增字段
	 */
	public boolean addRow() {
		// Starts from all aggregate display names and drops each one that a row already uses. Rows
		// are matched against LexiconConfig.AGGR_FUNCS case-insensitively, and the lower-case name
		// is removed. For example, with count and sum offered and a row holding COUNT that matches
		// a count entry, sum is left.
		List<String> disps = new ArrayList<String>();
		disps.addAll(aggrTypes);
		for(int i=0;i<table.getRowCount();i++){
			Object funcName = table.data.getValueAt(i, COL_AGGR_NAME);
			for (String  fn : LexiconConfig.AGGR_FUNCS) {
				if(sameValue(funcName,fn)){
					disps.remove(fn.toLowerCase());
					break;
				}
			}
		}

		Object newName,aggrName;
		// With no unused name left, or when the language is not Chinese, the new row gets an empty
		// word and the aggregate count; otherwise the first unused name is used for both.
		if (disps.isEmpty() || !GMQuery.isChineseLanguage()) {
			newName = null;
			//默认新增一个count字段
			aggrName = "count";
		} else {
			newName = disps.get(0);
			aggrName = newName;
		}
		int row = table.addRow();
		table.data.setValueAt(newName, row, COL_NAME);// 词语
		table.data.setValueAt(aggrName, row, COL_AGGR_NAME);// 聚合函数
		// Default codes are written as Integer, the same type setAggrWordList uses.
		table.data.setValueAt(new Integer(2), row, COL_POSITION_STYLE);// 词语类型
		table.data.setValueAt(new Integer(0), row, COL_DATA_TYPE);
		table.data.setValueAt(Boolean.TRUE, row, COL_MATCH);// 词与字段匹配
		GMQuery.scrollTableRowToVisible(table, row);// 显示当前行
		// Cells were written straight into table.data, so this explicit call is the only change
		// notice for the new row.
		dataChanged();
		return true;
	}

	/**
	 * Delete word definitions
	 * 删除所选择的字段
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				messages.getMessage("panelaggrword.querydelete") ,messages.getMessage("public.delete"), //确定要删除所选择的字段
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
		// Any answer other than Yes, including closing the dialog, leaves the rows unchanged.
		if (option != JOptionPane.YES_OPTION)
			return false;
		if (table.deleteSelectedRows()) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * The current row is up
	 * 字段在列表中上移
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
	 * Word definition moves backwards
	 * 字段在列表中下移
	 */
	public boolean rowDown() {
		if (table.shiftDown() > -1) {
			dataChanged();
			return true;
		}
		return false;
	}

	/**
	 * Selected word name
	 * 选择指定字段
	 * @param word 词语
	 */
	public void selectWord(Word word) {
		// The first row is selected when all of these hold: any synonym split from its name cell
		// equals the word's name, ignoring case; the aggregate name matches by sameValue; and the
		// position style and data type are equal. A word that is not an AggrWord is ignored.
		if (word==null || !(word instanceof AggrWord)) return;
		AggrWord aw = (AggrWord)word;
		String[] wordNames;
		for (int i = 0; i < table.getRowCount(); i++) {
			Object temp = table.data.getValueAt(i, COL_NAME);
			if (StringUtils.isValidString(temp)) {
				wordNames = LexiconConfig.splitWordNames((String)temp);
				//比较同义词
				for (String name : wordNames) {
					if (aw.getName().equalsIgnoreCase(name)) {
						Object funcName = table.data.getValueAt(i, COL_AGGR_NAME);
						if (sameValue(aw.getAggregateName(), funcName)) {
							int ps = (Integer)table.data.getValueAt(i, COL_POSITION_STYLE);
							if (aw.getPositionStyle()==ps) {
								int dt = (Integer)table.data.getValueAt(i, COL_DATA_TYPE);
								if (aw.getDataType()==dt) {
									table.selectRow(i);
									GMQuery.scrollTableRowToVisible(table, i);
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Two valid strings are compared ignoring case, and two invalid values count as equal. Sum and
	 * sum give true, while null and sum give false.
	 */
	private boolean sameValue(Object o1, Object o2) {
		if (StringUtils.isValidString(o1)) {
			if (StringUtils.isValidString(o2)) {
				return ((String) o1).equalsIgnoreCase((String) o2);
			} else {
				return false;
			}
		} else {
			if (StringUtils.isValidString(o2)) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	public boolean isValidData() {
		// The name column is checked as a whole first; then each name is checked on its own, and
		// the first failing row is selected and scrolled into view.
		String message = table.getVerifyColumnMessage(COL_NAME,wordTitle,false);
		if (message!=null) {
			table.showErrorMessage(message);
			return false;
		}
		String name;
		for (int i=0;i<table.getRowCount();i++) {
			name = (String)table.data.getValueAt(i, COL_NAME);
			// 单个词语检查
			String error = GMQuery.checkWordName(name, wordTitle);
			if (error!=null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
		}
		
		// The flag is raised around checkRepeatRow so that any cell writes it makes do not call
		// dataChanged.
		updating = true;
		String err = table.checkRepeatRow();
		updating = false;
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}

		return true;
	}

	/**
	 * Display names of aggregate types, loaded in initLayout; they feed the aggregate column's
	 * drop-down and the candidate names in addRow.
	 */
	private Vector<String> aggrTypes;

	/**
	 * Initializes the panel
	 * 初始化面板
	 */
	private void initLayout() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table));
		GMQuery.initTable(table);
		// Has to be loaded before any addRow call, which copies this list.
		aggrTypes = GMQuery.getDispAggrWordTypes();
		table.setColumnDropDown(COL_AGGR_NAME, aggrTypes, aggrTypes, true);
		table.setColumnDropDown(COL_POSITION_STYLE, GMQuery.getAggrCodePositionStyles(), GMQuery.getAggrDispPositionStyles());
		// The data type drop-down is looked up by column title, not by index.
		table.setColumnDropDown(GCQuery.TITLE_DATA_TYPE, GMQuery.getCodeSearchDataTypes(), GMQuery.getDispSearchDataTypes());
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
		table.setColumnCheckBox(COL_MATCH);
	}

}
