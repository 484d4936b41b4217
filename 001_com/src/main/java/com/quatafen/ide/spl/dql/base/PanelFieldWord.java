/*
 * Edits a list of FieldWord entries in two linked tables: the left one lists word names and keeps
 * each word's field view ID list in a hidden third column, and the right one shows the selected
 * word's list for editing. Data enters through setFieldWordList and leaves through
 * getFieldWordList. saveFieldViews copies the view table back into the hidden column when the
 * selection leaves a word and before add, validation and search; loadFieldViews then fills the
 * view table for the new row. The shared updating flag marks programmatic changes so table
 * callbacks neither report dataChanged nor run the save/load cycle, while user edits reach
 * subclasses through dataChanged. A search bar finds the next word whose name or view IDs match a
 * case-insensitive regular expression, wrapping to the top.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.search.FieldWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 常用字段和常用词页面
 */
public abstract class PanelFieldWord extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager msg = IdeDqlMessage.get();

	/**
	 * 常用字段模式
	 */
	private final int modeField = 1;
	/**
	 * 常用词模式
	 */
	private final int modeWord = 2;

	/**
	 * 序号标题
	 */
	private final String indexTitle = msg.getMessage("tableselectname.index");

	/**
	 * 常用词列表：词名
	 */
	private final String wordTitle = msg.getMessage("panelfieldword.fieldwordname");

	/**
	 * 常用词列表：字段视图ID列表
	 */
	private final String fieldViewListColumn = "TITLE_FIELD_VIEW_LIST";

	/**
	 * 创建一个存储词信息的表格实例：“序号”、“常用词”和“字段视图名列表”列
	 */
	private JTableEx wordTable = new JTableEx(new String[] { indexTitle, wordTitle, fieldViewListColumn }) {
		private static final long serialVersionUID = 1L;

		// Writes that change nothing are dropped before storing, and writes made while updating is
		// set are stored without reporting dataChanged.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			if (updating)
				return;
			dataChanged();
		}

		/**
		 * @param oldRow
		 *            为更改前所选行号
		 * @param newRow
		 *            更改后所选行号
		 */
		public void rowfocusChanged(int oldRow, int newRow) {
			// Selections made under updating skip this handler, so code that selects that way must
			// load the views itself.
			if (updating)
				return;
			// 保存旧词信息
			if (!saveFieldViews(oldRow)) {
				// The save failed, so the selection is moved back to the old word after the
				// current selection change finishes. Updating is held meanwhile so this handler
				// does not run again, and the view table still holds the old word's unsaved views.
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								updating = true;
								wordTable.acceptText();
								wordTable.selectRow(oldRow);
								GMDql.scrollTableRowToVisible(wordTable, oldRow);
							} finally {
								updating = false;
							}
						}
					});
				}
				return;
			}
			// 加载新词信息
			loadFieldViews(newRow);
		}

		/**
		 * 双击编辑文本：双击词名时弹出编辑框
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Only the word name column opens the edit dialog, and dataChanged follows only when
			// the dialog reports a change.
			if (col == 1) {
				if (GMDql.dialogEditTableText(wordTable, row, col))
					dataChanged();
			}
		}
	};

	/**
	 * 增加字段视图按钮
	 */
	private JButton addViewButton = GMDql.getIconButton((byte) 1);
	/**
	 * 删除字段视图按钮
	 */
	private JButton deleteViewButton = GMDql.getIconButton((byte) 2);
	/**
	 * 上移字段视图按钮
	 */
	private JButton upViewButton = GMDql.getIconButton((byte) 3);
	/**
	 * 下移字段视图按钮
	 */
	private JButton downViewButton = GMDql.getIconButton((byte) 4);

	/**
	 * 按钮图标的类型：增加按钮
	 */
	private final byte ICON_TYPE_ADD = 1;

	/**
	 * 字段视图表格：字段视图ID标题
	 */
	private final String fieldViewIdTitle = msg.getMessage("panelfieldword.fieldviewid");
	/**
	 * 字段视图表格：存储字段视图信息的表格实例。“序号”和“字段视图ID”两列
	 */
	private JTableEx fieldViewTable = new JTableEx(new String[] { indexTitle, fieldViewIdTitle }) {
		private static final long serialVersionUID = 1L;

		// Same rule as the word table: writes that change nothing are ignored, and writes during
		// updating are not reported.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			if (updating)
				return;
			dataChanged();
		}

		/**
		 * 双击编辑文本：双击字段视图ID时弹出编辑框
		 */
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case 1:
				GMDql.dialogEditTableText(fieldViewTable, row, col);
				break;
			}
		}
	};

	/**
	 * 表格更新标记。为true表示是刷新表格的过程中而不是用户输入过程中
	 */
	private boolean updating = false;

	/**
	 * 搜索字段
	 */
	private JTextField searchField = new JTextField();
	/**
	 * 搜索按钮
	 */
	private JButton searchButton = new JButton(msg.getMessage("panelfieldword.search"));
	/**
	 * 搜索类型。0为常用字段，1为常用词
	 */
	private JComboBoxEx searchType = new JComboBoxEx();

	public PanelFieldWord() {
		super(new BorderLayout());
		buildLayout();
	}

	/**
	 * 字段词列表有更改
	 */
	public abstract void dataChanged();

	/**
	 * Replaces all words and the view ID choices while updating is held for the whole load, so
	 * neither setValueAt nor rowfocusChanged reacts. A null list leaves the word table empty, and
	 * each word's ID list goes into hidden column 2.
	 */
	public void setFieldWordList(List<FieldWord> list, Vector<String> ids) {
		try {
			updating = true;

			// 加载新词信息
			wordTable.acceptText();
			wordTable.clearSelection();
			wordTable.removeAllRows();
			wordTable.requestFocusInWindow();

			if (list != null) {
				for (FieldWord fw : list) {
					int r = wordTable.addRow();
					wordTable.data.setValueAt(fw.getName(), r, 1);// 第一列为词名
					wordTable.data.setValueAt(fw.getFieldIDList(), r, 2);
				}
			}

			// 为下拉列表显示框中加载字段视图
			if (ids == null || ids.isEmpty()) {
				// With no known IDs the view ID column keeps a plain editor; otherwise it offers
				// ids as a drop-down, using the same vector for values and labels.
				fieldViewTable.setColumnDefaultEditor(1);
			} else {
				fieldViewTable.setColumnDropDown(1, ids, ids, true);
			}

			// 选中第一行，加载字段视图信息
			if (wordTable.getRowCount() > 0) {
				wordTable.selectRow(0);
			}
			// This runs even when the table is empty: row -1 just clears the view table, and
			// updateButtons then disables the view buttons.
			loadFieldViews(wordTable.getSelectedRow());
			updateButtons();
		} finally {
			updating = false;
		}
	}

	/**
	 * Builds new FieldWord objects from the table, trimming names with GMDql.trimName. ID lists
	 * are read from the hidden column as last saved, so pending view edits of the selected word
	 * appear only after saveFieldViews has run, as isValidData does first.
	 */
	public List<FieldWord> getFieldWordList() {
		List<FieldWord> list = new ArrayList<FieldWord>();
		int count = wordTable.getRowCount();
		for (int i = 0; i < count; i++) {
			FieldWord fw = new FieldWord();
			Object tmp = wordTable.data.getValueAt(i, 1);
			fw.setName(GMDql.trimName(tmp));

			tmp = wordTable.data.getValueAt(i, 2);
			fw.setFieldIDList((List<String>) tmp);
			list.add(fw);
		}
		return list;
	}

	/**
	 * Checks run in order: the selected word's views are saved, which rejects an empty or invalid
	 * list; names are checked for blanks; then each name is split on commas and every part must be
	 * unique across all rows, compared case-sensitively. For example, rows "a,b" and "b" fail on
	 * "b" at the second row.
	 */
	public boolean isValidData() {
		// 校验当前常用字段的词信息
		if (!saveFieldViews(wordTable.getSelectedRow())) {
			return false;
		}

		// 校验表格中的词是否有空值
		String message = wordTable.getVerifyColumnMessage(1, wordTitle, true);
		if (message != null) {
			wordTable.showErrorMessage(message);
			return false;
		}

		HashSet<String> hs = new HashSet<String>();
		for (int i = 0; i < wordTable.getRowCount(); i++) {
			// 校验是否有重复值
			String name = (String) wordTable.data.getValueAt(i, 1);
			String err = GMDql.checkWordName(name, wordTitle);
			if (err == null) {
				String[] names = name.split(",");
				for (String n : names) {
					if (hs.contains(n)) {
						err = msg.getMessage("jtableex.repeat", wordTitle, n);
						break;
					}
					hs.add(n);
				}
			}

			if (err != null) {
				// The faulty row is selected under updating so rowfocusChanged does not try to
				// save again, and its views are loaded directly before the message is shown.
				updating = true;
				wordTable.selectRow(i);// 跳转到此行
				loadFieldViews(i);
				GMDql.scrollTableRowToVisible(wordTable, i);
				updating = false;
				JOptionPane.showMessageDialog(GVDql.appFrame, err);
				return false;
			}
		}

		return true;
	};

	/**
	 * Adding is refused while the current word's views cannot be saved. The new row gets a unique
	 * name based on the trimmed TITLE_FIELD_WORD and no ID list, so its view table starts empty,
	 * and leaving that row fails until a view is added.
	 */
	public boolean addRow() {
		// 先校验
		if (!saveFieldViews(wordTable.getSelectedRow())) {
			return false;
		}

		try {
			// 增加一行
			updating = true;
			int row = wordTable.addRow();
			// 生成不重复的词名
			String newName = GMDql.getTableUniqueName(wordTable, 1, GMDql.trimNameBlank(GCDql.TITLE_FIELD_WORD));
			wordTable.data.setValueAt(newName, row, 1);
			FieldWord fw = new FieldWord();
			fw.setName(newName);
			GMDql.scrollTableRowToVisible(wordTable, row);
			loadFieldViews(row);
			updateButtons();
		} finally {
			updating = false;
		}

		return true;
	}

	public boolean removeRow() {
		// 确认删除对话框
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, msg.getMessage("panelfieldword.querydelete"),
				msg.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
				null);

		// JOptionPane.OK_OPTION has the same value as YES_OPTION, so the Yes button goes ahead
		// with the delete.
		if (option != JOptionPane.OK_OPTION) {
			return false;
		}

		wordTable.acceptText();
		// Deleting under updating stops rowfocusChanged from saving views into the removed row;
		// views for whichever row is selected afterwards are loaded explicitly.
		updating = true;
		boolean removed = wordTable.deleteSelectedRows();
		updating = false;
		if (removed) {
			if (wordTable.getRowCount() == 0) {
				wordTable.clearSelection();
			}
			loadFieldViews(wordTable.getSelectedRow());
			updateButtons();
		}
		return removed;
	}

	public boolean rowUp() {
		// A shift result above -1 counts as a successful move.
		return wordTable.shiftUp() > -1;
	}

	public boolean rowDown() {
		return wordTable.shiftDown() > -1;
	}

	/**
	 * 选中常用字段中的一个字段
	 */
	public void selectWord(Word word) {
		// Only FieldWord instances are matched, and the name is compared case-insensitively with
		// the whole name cell, so a cell "a,b" is not matched by "a".
		if (word == null || word.getName() == null)
			return;

		if (word instanceof FieldWord) {
			// 只处理常用字段
			String name = word.getName();
			for (int i = 0; i < wordTable.getRowCount(); i++) {
				Object temp = wordTable.data.getValueAt(i, 1);
				if (StringUtils.isValidString(temp)) {
					// 词名 。选中这个词
					if (name.equalsIgnoreCase((String) temp)) {
						// Selecting with updating set skips rowfocusChanged, so the previously
						// shown views are saved first; the new row's views are
						// loaded directly.
						if (!saveFieldViews(wordTable.getSelectedRow()))
							return;
						updating = true;
						wordTable.selectRow(i);
						updating = false;
						loadFieldViews(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * 保存字段视图列表的更改到常用词中。
	 * 
	 * @param row
	 *            词行号
	 * @return boolean 刷新成功返回true
	 */
	private boolean saveFieldViews(int row) {
		// A negative row means no word is selected, so there is nothing to save and the call
		// counts as success.
		if (row < 0) {
			return true;
		}

		// 校验视图列表
		fieldViewTable.acceptText();
		int count = fieldViewTable.getRowCount();
		if (count == 0) {// 视图列表为空视为不完整
			JOptionPane.showMessageDialog(GVDql.appFrame, msg.getMessage("panelfieldword.emptyfvname"));

			return false;
		}

		// 校验视图ID列表
		if (!fieldViewTable.verifyColumnData(1, fieldViewIdTitle, true)) {
			return false;
		}

		// 校验完成，获取数据并保存更改
		List<String> list = new ArrayList<String>();
		// A new list is built and stored, replacing the object in the hidden column rather than
		// editing it in place.
		for (int i = 0; i < count; i++) {
			String fvID = (String) fieldViewTable.data.getValueAt(i, 1);
			list.add(fvID);
		}
		wordTable.data.setValueAt(list, row, 2);

		return true;
	}

	/**
	 * 刷新字段列表
	 */
	private void loadFieldViews(int row) {
		// 结束字段视图表格的编辑
		fieldViewTable.acceptText();

		// 准备新的字段视图列表
		fieldViewTable.removeAllRows();
		fieldViewTable.clearSelection();
		// With no word selected the view table is left empty; a word whose list is null also loads
		// no rows.
		if (row < 0) {
			return;
		}

		List<String> list = (List<String>) wordTable.data.getValueAt(row, 2);
		if (list != null) {
			for (String id : list) {
				int r = fieldViewTable.addRow();
				fieldViewTable.data.setValueAt(id, r, 1);
			}
		}
	}

	/**
	 * 刷新按钮状态
	 */
	private void updateButtons() {
		// The four view buttons act on the selected word's list, so they are enabled only while a
		// word row is selected.
		int row = wordTable.getSelectedRow();
		boolean enabled = row > -1;
		addViewButton.setEnabled(enabled);
		deleteViewButton.setEnabled(enabled);
		upViewButton.setEnabled(enabled);
		downViewButton.setEnabled(enabled);
	}

	/**
	 * 根据搜索字段查找下一项
	 */
	private void search() {
		// Finds the next matching word after the selection. Current views are saved first so the
		// search reads up-to-date lists, and a failed save cancels the search.
		if (!StringUtils.isValidString(searchField.getText())) {
			GMDql.messageDialog(GVDql.appFrame, msg.getMessage("panelfieldword.nosearchcontent"));
			return;
		}

		wordTable.acceptText();
		fieldViewTable.acceptText();
		if (!saveFieldViews(wordTable.getSelectedRow())) {
			return;
		}
		int rowCount = wordTable.getRowCount();
		int selectRow = wordTable.getSelectedRow();
		// 从下一个位置开始搜索
		selectRow++;

		// After incrementing, a selection on the last row wraps the start to 0;
		// with no selection, -1 becomes 0.
		if (selectRow < 0 || selectRow >= rowCount) {
			selectRow = 0;
		}

		int searchedWordRow = -1;
		int searchedFieldRow = -1;

		// Example with 5 rows and row 1 selected: rows 2 to 4 are scanned first, then rows 0 to 2
		// in the second pass.
		for (int i = selectRow; i < rowCount; i++) {
			int index = findMatch(i);
			if (index > -1) {
				searchedWordRow = i;
				searchedFieldRow = index;
				break;
			}
		}

		// 如果第一循环一个都没有找到，搜索第一个之前的项
		if (searchedWordRow == -1 && selectRow > 0) {
			for (int i = 0; i <= selectRow; i++) {
				int index = findMatch(i);
				if (index > -1) {
					searchedWordRow = i;
					searchedFieldRow = index;
					break;
				}
			}
		}

		if (searchedWordRow == -1) {
			GMDql.messageDialog(GVDql.appFrame, msg.getMessage("panelfieldword.nosearchresult"));
		} else {
			try {
				// In both modes the word row is selected and the view list of the
				// found row is reloaded. The field index returned by findMatch is not used to
				// select a view row.
				boolean searchWord = searchType.getSelectedIndex() == 1;
				// Updating keeps rowfocusChanged from running its own save/load while the found
				// row is selected.
				updating = true;
				wordTable.acceptText();
				wordTable.selectRow(searchedWordRow);
				GMDql.scrollTableRowToVisible(wordTable, searchedWordRow);
				loadFieldViews(wordTable.getSelectedRow());
				updateButtons();
			} finally {
				updating = false;
			}
		}
	}

	/**
	 * 判断指定行搜索项是否符合搜索条件
	 * 
	 * @param row
	 * @return 从0开始的索引号。为-1时不匹配。
	 */
	private int findMatch(int row) {
		// Index 1 of searchType is word mode, the second entry set in buildLayout; any other index
		// searches the field view IDs. Word mode returns the row itself, and field mode returns
		// the position within the row's ID list.
		String searchContent = searchField.getText();
		boolean searchWord = searchType.getSelectedIndex() == 1;

		if (searchWord) {// 搜索常用词
			Object tmp = wordTable.data.getValueAt(row, 1);
			String name = tmp == null ? null : (String) tmp;
			if (matches(searchContent, name))
				return row;
		} else {// 搜索常用字段
			Object tmp = wordTable.data.getValueAt(row, 2);
			if (tmp != null) {
				List<String> fieldList = (List<String>) tmp;
				for (int j = 0; j < fieldList.size(); j++) {
					String name = fieldList.get(j);
					if (matches(searchContent, name))
						return j;
				}
			}
		}
		return -1;
	}

	/**
	 * 判断是否符合正则表达式搜索规则
	 * 
	 * @param name
	 *            列表项的名称
	 * @return boolean 符合字段规则时返回true
	 */
	private boolean matches(String searchContent, String name) {
		// Null or blank names never match. The search text is compiled as a case-insensitive
		// regular expression, and find() accepts a match anywhere, so "^ab" matches "Abc" and
		// "b.d" matches "abcd". A pattern that fails to compile is reported through
		// GMDql.showException and counts as no match.
		if (!StringUtils.isValidString(name))
			return false;

		try {
			Pattern p = Pattern.compile(searchContent, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(name);
			return m.find();
		} catch (Throwable t) {
			GMDql.showException(t);
		}
		return false;
	}

	/**
	 * 布局
	 */
	private void buildLayout() {
		// The window splits into two equal halves, with the word table on the left and, on the
		// right, the label, the four view buttons and the view table spanning five grid columns;
		// the search bar sits along the bottom.
		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JLabel(GCDql.TITLE_FIELD_WORD), GMDql.getGBC(1, 1, true));
		panelLeft.add(new JScrollPane(wordTable), GMDql.getGBC(2, 1, true, true));

		JPanel panelRight = new JPanel(new GridBagLayout());
		panelRight.add(new JLabel(GCDql.TITLE_FIELD_VIEW), GMDql.getGBC(1, 1, true));
		GridBagConstraints gbc = GMDql.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(addViewButton, gbc);
		gbc = GMDql.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(deleteViewButton, gbc);
		gbc = GMDql.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(upViewButton, gbc);
		gbc = GMDql.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelRight.add(downViewButton, gbc);
		gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelRight.add(new JScrollPane(fieldViewTable), gbc);

		JPanel panelCenter = new JPanel(new GridLayout(1, 2));
		panelCenter.add(panelLeft);
		panelCenter.add(panelRight);

		JPanel panelSearch = new JPanel(new GridBagLayout());
		panelSearch.add(searchType, GM.getGBC(0, 0));
		panelSearch.add(searchField, GM.getGBC(0, 1));
		panelSearch.add(searchButton, GM.getGBC(0, 2));
		searchField.setPreferredSize(new Dimension(200, 25));
		panelSearch.add(new JPanel(), GM.getGBC(0, 3, true));

		// Entry order matters: index 0 is field search and index 1 is word search, which is how
		// findMatch reads it.
		searchType.setListData(new Object[] { msg.getMessage("panelfieldword.typefield"),
				msg.getMessage("panelfieldword.typeword") });
		searchType.setSelectedIndex(0);

		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});

		add(panelCenter, BorderLayout.CENTER);
		add(panelSearch, BorderLayout.SOUTH);

		// 初始化表格
		GMDql.initTable(wordTable);
		GMDql.initTable(fieldViewTable);

		// 设置词名注释
		wordTable.setToolTipText(GCDql.TOOL_TIP_WORD);

		// 隐藏不需要显示出来的列
		wordTable.setColumnVisible(fieldViewListColumn, false);

		// Changes made through the view buttons report dataChanged at once, but the list reaches
		// the hidden word column only on the next saveFieldViews.
		addViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fieldViewTable.requestFocusInWindow();
				int row = fieldViewTable.addRow();
				GMDql.scrollTableRowToVisible(fieldViewTable, row);
				dataChanged();
			}
		});
		deleteViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVDql.appFrame,
						msg.getMessage("panelfieldword.querydeletefieldview"), msg.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}

				fieldViewTable.requestFocusInWindow();
				if (fieldViewTable.deleteSelectedRows())
					dataChanged();
			}
		});
		upViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fieldViewTable.requestFocusInWindow();
				if (fieldViewTable.shiftUp() > -1)
					dataChanged();
			}
		});
		downViewButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				fieldViewTable.requestFocusInWindow();
				if (fieldViewTable.shiftDown() > -1)
					dataChanged();
			}
		});

		// No word is selected yet, so the view buttons start disabled.
		updateButtons();
	}

}
