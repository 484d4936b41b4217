/*
 * A two-table Swing editor for enumeration types that subclasses finish by implementing
 * dataChanged. The left table holds one row per type, and a hidden column in that row carries the
 * type's list of items. The right table shows the items of the selected type: showItemList copies
 * the hidden list into it, and saveItemList writes it back. saveItemList refuses an empty or
 * invalid list, and row focus changes, add, move, selectWord and isValidData all call it first, so
 * a user cannot leave a type whose items are invalid. The shared preventChange flag silences
 * dataChanged while the code itself fills or reorders the tables.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.ConstWord;
import com.quatafen.nlp.config.EnumItem;
import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;
import com.quatafen.util.Variant;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * 处理枚举类型
 */
public abstract class PanelEnumType extends JPanel implements IPanelQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public PanelEnumType() {
		// The two halves of a one-row, two-column grid hold the type table and the item table. The
		// field initializers have already run at this point, so the tables and buttons exist when
		// init uses them.
		super(new GridLayout(1, 2));

		try {
			// Raised so that any cell writes made during setup do not fire dataChanged before a
			// subclass is ready.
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
	 * 禁用改变事件标识
	 */
	private boolean preventChange = false;
	/**
	 * Declared before TITLE_INDEX because field initializers run in text order, and TITLE_INDEX
	 * reads its message through this field.
	 */
	private MessageManager mm = IdeMessage.get();

	/**
	 * 设置枚举类型列表
	 *
	 * @param list
	 */
	public void setEnumTypeList(List<EnumType> list) {
		// preventChange stays raised for the whole reload so that filling the table fires no
		// dataChanged, and it is reset in finally even if filling throws.
		try {
			preventChange = true;
			tableEnum.acceptText();
			tableEnum.removeAllRows();
			tableEnum.clearSelection();
			if (list != null) {
				for (EnumType t : list) {
					int r = tableEnum.addRow();
					tableEnum.data.setValueAt(t.getId(), r, COL_ID);
					tableEnum.data.setValueAt(t.getPattern(), r, COL_PATTERN);
					tableEnum.data.setValueAt(t.getValueTypeID(), r,
							COL_VALUE_TYPE_ID);
					tableEnum.data
							.setValueAt(t.getItemList(), r, COL_ITEM_LIST);
				}
			}
			// The value-type dropdown is rebuilt on each load, with the same vector used for both
			// the shown and the stored values.
			Vector<String> valueTypes = GMQuery.getValueTypes();
			tableEnum.setColumnDropDown(COL_VALUE_TYPE_ID, valueTypes,
					valueTypes, true);
			if (tableEnum.getRowCount() > 0) {
				tableEnum.selectRow(0);
			}
			// Shows the items of the first type, or clears the item table when the list is empty,
			// because getSelectedRow is then negative.
			showItemList(tableEnum.getSelectedRow());
			enableButtons();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 获取枚举类型列表
	 *
	 * @return
	 */
	public List<EnumType> getEnumTypeList() {
		// Item lists are read from the hidden column, so edits still in the right-hand table
		// appear here only after saveItemList has run for that row, for example through
		// isValidData or a change of row.
		tableEnum.acceptText();
		List<EnumType> list = new ArrayList<EnumType>();
		for (int i = 0; i < tableEnum.getRowCount(); i++) {
			EnumType item = new EnumType();
			Object s = tableEnum.data.getValueAt(i, COL_ID);
			item.setId(GMQuery.trimName(s));
			s = tableEnum.data.getValueAt(i, COL_PATTERN);
			item.setPattern(GMQuery.trimName(s));
			s = tableEnum.data.getValueAt(i, COL_VALUE_TYPE_ID);
			item.setValueTypeID(GMQuery.trimName(s));
			s = tableEnum.data.getValueAt(i, COL_ITEM_LIST);
			// The hidden column holds whatever list saveItemList or setEnumTypeList last stored,
			// and it may be null for a type added but not yet saved.
			item.setItemList((List<EnumItem>) s);
			list.add(item);
		}
		return list;
	}

	/**
	 * tableEnum列定义
	 */
	private final int COL_ID = 1;
	private final int COL_PATTERN = 2;
	private final int COL_VALUE_TYPE_ID = 3;
	private final int COL_ITEM_LIST = 4;

	/**
	 * tableEnum列标题定义
	 */
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_ID = "标识";
	private final String TITLE_PATTERN = "模式";
	private final String TITLE_VALUE_TYPE_ID = "值类型标识";
	/**
	 * This title is also the key that init uses to hide the column.
	 */
	private final String TITLE_ITEM_LIST = "TITLE_ITEM_LIST"; // 不可见列，可用于获取表格枚举值数据

	/**
	 * 枚举类型表格
	 */
	JTableEx tableEnum = new JTableEx(new String[] { TITLE_INDEX, TITLE_ID,
			TITLE_PATTERN, TITLE_VALUE_TYPE_ID, TITLE_ITEM_LIST }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// Writes that leave the value unchanged stop here, so no spurious dataChanged is
			// fired.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}

			super.setValueAt(aValue, row, column);

			// The value is still stored while preventChange is raised; only the notification is
			// skipped.
			if (preventChange) {
				return;
			}

			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_ID:
			case COL_PATTERN:
				// Only the id and pattern columns open the text dialog, and a change is reported
				// only when the dialog says the text was edited.
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row,
						col)) {
					dataChanged();
				}
				break;
			}
		}

		public void rowfocusChanged(int oldRow, final int newRow) {
			if (preventChange) {
				return;
			}

			// Before the selection moves, the items of the row being left are saved; if they are
			// invalid, the old row is reselected.
			if (!saveItemList(oldRow)) {
				if (oldRow > -1) {
					// Reselection is deferred so that the selection change already in progress
					// finishes before it is reverted. preventChange keeps this handler from
					// running again on the reverted change.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								preventChange = true;
								tableEnum.acceptText();
								tableEnum.setRowSelectionInterval(oldRow,
										oldRow);
								tableEnum.setEditingRow(oldRow);
							} finally {
								preventChange = false;
							}
						}
					});
				}
				return;
			}

			// Reached only when the old row saved cleanly, so the new row's items replace the old
			// ones in the right-hand table.
			showItemList(newRow);
		}
	};

	/**
	 * 枚举项相关按钮
	 */
	private JButton jBCopy = GMQuery.getIconButton((byte) 5);
	private JButton jBPaste = GMQuery.getIconButton((byte) 6);
	private JButton jBAddItem = GMQuery.getIconButton((byte) 1);
	private JButton jBDeleteItem = GMQuery.getIconButton((byte) 2);
	private JButton jBUpItem = GMQuery.getIconButton((byte) 3);
	private JButton jBDownItem = GMQuery.getIconButton((byte) 4);

	/**
	 * tableItem列定义
	 */
	private final int COL_IDEN = 2;
	private final int COL_VALUE = 3;
	private final int COL_CONST_WORD_NAME = 4;

	/**
	 * tableItem列标题定义
	 */
	private final String TITLE_IDEN = "英文标识";
	private final String TITLE_VALUE = "值";
	private final String TITLE_CONST_WROD_NAME = "常数词名称";

	/**
	 * 枚举项表格
	 */
	private JTableEx tableItem = new JTableEx(new String[] { TITLE_INDEX,
			TITLE_ID, TITLE_IDEN, TITLE_VALUE, TITLE_CONST_WROD_NAME }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}

			super.setValueAt(aValue, row, column);

			if (preventChange) {
				return;
			}

			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_ID:
			case COL_IDEN:
			case COL_VALUE:
			case COL_CONST_WORD_NAME:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row,
						col)) {
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * 选中指定词
	 *
	 * @param word
	 */
	public void selectWord(Word word) {
		if (word == null) {
			return;
		}

		// Only constant words are located. The search stops at the first type row whose trimmed id
		// equals the word's enum type id, whether or not a matching item is found.
		if (word instanceof ConstWord) {
			ConstWord cw = (ConstWord) word;
			for (int i = 0; i < tableEnum.getRowCount(); i++) {
				Object temp = tableEnum.data.getValueAt(i, COL_ID);
				if (StringUtils.isValidString(temp)) {
					String enumTypeId = GMQuery.trimName(temp);
					if (cw.getEnumTypeID().equals(enumTypeId)) {
						// The current type's items are saved first; if they are invalid, the
						// selection stays where it is.
						if (!saveItemList(tableEnum.getSelectedRow())) { // 数据无效则不允许切换
							return;
						}
						tableEnum.selectRow(i); // 选中所属枚举类型
						GMQuery.scrollTableRowToVisible(tableEnum, i);
						showItemList(i);
						for (int j = 0; j < tableItem.getRowCount(); j++) {
							temp = tableItem.data.getValueAt(j,
									COL_CONST_WORD_NAME);
							if (StringUtils.isValidString(temp)) {
								// A const-word-name cell can list several names. For example, if
								// splitWordNames turns the cell into two names and the word's name
								// equals the second, that item row is selected.
								String[] constWordNames = LexiconConfig
										.splitWordNames((String) temp);
								for (String name : constWordNames) {
									if (cw.getName().equals(name)) {
										tableItem.selectRow(j); // 选中枚举项
										GMQuery.scrollTableRowToVisible(
												tableItem, j);
										return;
									}
								}
							}
						}
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean addRow() {
		// The item list of the type being left is saved first.
		if (!saveItemList(tableEnum.getSelectedRow())) { // 数据无效则不允许新增
			return false;
		}

		try {
			preventChange = true;
			int row = tableEnum.addRow();
			// A new type starts with the value type "字符串" and no item list. saveItemList will
			// refuse to leave it until it has at least one item.
			tableEnum.data.setValueAt("字符串", row, COL_VALUE_TYPE_ID);
			GMQuery.scrollTableRowToVisible(tableEnum, row);
			showItemList(row);
			enableButtons();
		} finally {
			preventChange = false;
		}

		// Fired outside the guarded block, so subclasses are notified exactly once for the new
		// row.
		dataChanged();
		return true;
	}

	@Override
	public boolean removeRow() {
		if (tableEnum.getSelectedRow() < 0) {
			// Having nothing selected counts as success, with nothing to delete. The selected
			// row's items are not saved, since that row is being removed.
			return true;
		}

		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				"确定要删除枚举类型吗？", mm.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		preventChange = true;
		boolean removed = tableEnum.deleteSelectedRows();
		preventChange = false;
		if (removed) {
			// When the last row has gone, any stale selection is cleared so that showItemList gets
			// -1 and empties the item table.
			if (tableEnum.getRowCount() == 0) {
				tableEnum.clearSelection();
			}
			int row = tableEnum.getSelectedRow();
			showItemList(row);
			enableButtons();
			dataChanged();
		}
		return removed;
	}

	@Override
	public boolean rowUp() {
		if (!saveItemList(tableEnum.getSelectedRow())) { // 数据无效则不允许上移
			return false;
		}

		// With no selection, nothing moves, but the call still reports success.
		if (tableEnum.getSelectedRow() < 0) {
			return true;
		}

		try {
			preventChange = true;
			// The item list lives in the hidden column of the same row, so it moves together with
			// the row. An index of -1 means the row did not move.
			int index = tableEnum.shiftRowUp(-1);
			boolean isUp = index > -1;
			if (isUp) {
				dataChanged();
			}
			return isUp;
		} finally {
			preventChange = false;
		}
	}

	@Override
	public boolean rowDown() {
		if (!saveItemList(tableEnum.getSelectedRow())) { // 数据无效则不允许下移
			return false;
		}

		if (tableEnum.getSelectedRow() < 0) {
			return true;
		}

		try {
			preventChange = true;
			// This mirrors rowUp. preventChange hides the intermediate cell writes, and
			// dataChanged is then called once, only if the row moved.
			int index = tableEnum.shiftRowDown(-1);
			boolean isDown = index > -1;
			if (isDown) {
				dataChanged();
			}
			return isDown;
		} finally {
			preventChange = false;
		}
	}

	@Override
	public boolean isValidData() {
		// The open item list is checked and stored first, and then the type ids are checked.
		if (!saveItemList(tableEnum.getSelectedRow())) { // 列表数据不允许非法
			return false;
		}

		String message = tableEnum.getVerifyColumnMessage(COL_ID, TITLE_ID,
				true);
		if (message != null) {
			tableEnum.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * 显示枚举项
	 *
	 * @param row
	 *            枚举类型索引
	 */
	private void showItemList(int row) {
		// Pending cell edits are committed and the table is cleared before the early return, so a
		// negative row leaves an empty item table.
		tableItem.acceptText();
		tableItem.removeAllRows();
		tableItem.clearSelection();

		if (row < 0) {
			return;
		}

		List<EnumItem> itemList = (List<EnumItem>) tableEnum.data.getValueAt(
				row, COL_ITEM_LIST);
		if (itemList != null) {
			for (EnumItem item : itemList) {
				int r = tableItem.addRow();
				tableItem.data.setValueAt(item.getId(), r, COL_ID);
				tableItem.data.setValueAt(item.getIdEN(), r, COL_IDEN);
				tableItem.data.setValueAt(item.getValue(), r, COL_VALUE);
				tableItem.data.setValueAt(item.getConstWordName(), r,
						COL_CONST_WORD_NAME);
			}
		}
	}

	/**
	 * 保存枚举项
	 *
	 * @param row
	 *            枚举类型索引
	 * @return
	 */
	private boolean saveItemList(int row) {
		// With no type selected, there is nothing to save, and callers may proceed.
		if (row < 0) {
			return true;
		}

		tableItem.acceptText();
		int count = tableItem.getRowCount();
		// Every type must have at least one item. Returning false here is what blocks row changes,
		// adds and moves.
		if (count == 0) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "请定义枚举项。");
			return false;
		}

		if (!tableItem.verifyColumnData(COL_ID, TITLE_ID, true)) {
			return false;
		}

		List<EnumItem> itemList = new ArrayList<EnumItem>();
		for (int i = 0; i < count; i++) {
			EnumItem item = new EnumItem();
			Object s = tableItem.data.getValueAt(i, COL_ID);
			item.setId(GMQuery.trimName(s));
			s = tableItem.data.getValueAt(i, COL_IDEN);
			item.setIdEN(GMQuery.trimName(s));
			s = tableItem.data.getValueAt(i, COL_VALUE);
			// The value keeps its exact text, while id, English id and const-word name go through
			// trimName.
			item.setValue((s == null) ? null : s.toString());
			s = tableItem.data.getValueAt(i, COL_CONST_WORD_NAME);
			item.setConstWordName(GMQuery.trimName(s));
			itemList.add(item);
		}

		// A fresh list replaces the stored one each time, so the items in the table become the
		// type's only record.
		tableEnum.data.setValueAt(itemList, row, COL_ITEM_LIST);
		return true;
	}

	/**
	 * 启用/禁用相关按钮
	 */
	private void enableButtons() {
		int row = tableEnum.getSelectedRow();
		// Copy and paste are left enabled; only the item-editing buttons follow the type
		// selection.
		boolean enabled = row > -1;
		jBAddItem.setEnabled(enabled);
		jBDeleteItem.setEnabled(enabled);
		jBUpItem.setEnabled(enabled);
		jBDownItem.setEnabled(enabled);
	}

	/**
	 * 分割字符串
	 *
	 * @param str
	 * @param delim
	 * @return
	 */
	private List<String> splitString(String str, char delim) {
		// Splits on one delimiter character. Paste uses it first for lines and then for
		// tab-separated cells.
		ArgumentTokenizer rows = new ArgumentTokenizer(str, delim);
		List<String> list = new ArrayList<String>();
		while (rows.hasMoreTokens()) {
			list.add(rows.nextToken());
		}
		return list;
	}

	/**
	 * 组件初始化
	 */
	private void init() {
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelLeftTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelLeftTop.add(new JLabel(GCQuery.TITLE_ENUM_TYPE));
		panelLeft.add(panelLeftTop, GMQuery.getGBC(1, 1, true, false, 5, 1));
		GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(tableEnum), gbc);

		JPanel panelRight = new JPanel(new GridBagLayout());
		panelRight
				.add(new JLabel(GCQuery.TITLE_ENUM_ITEM), GMQuery.getGBC(0, 0,
						true));

		gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(jBCopy, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(jBPaste, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(jBAddItem, gbc);
		gbc = GMQuery.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(jBDeleteItem, gbc);
		gbc = GMQuery.getGBC(0, 5);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(jBUpItem, gbc);
		gbc = GMQuery.getGBC(0, 6);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelRight.add(jBDownItem, gbc);

		gbc = GMQuery.getGBC(2, 0, true, true);
		gbc.gridwidth = 7;
		panelRight.add(new JScrollPane(tableItem), gbc);

		this.add(panelLeft);
		this.add(panelRight);

		GMQuery.initTable(tableEnum);
		GMQuery.initTable(tableItem);
		// The item-list column stays in the model but is hidden from view.
		tableEnum.setColumnVisible(TITLE_ITEM_LIST, false);
		tableItem.setToolTipText(GCQuery.TOOL_TIP_WORD);

		jBCopy.setToolTipText(mm.getMessage("paneldimword.copytip"));
		jBPaste.setToolTipText(mm.getMessage("paneldimword.pastetip"));
		jBCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItem.acceptText();
				int rc = tableItem.getRowCount();
				int[] selectedRows = tableItem.getSelectedRows();
				// When zero or one row is selected, the whole column is copied. For example, with
				// 3 items and one row selected, all 3 values are joined by newlines.
				if (selectedRows == null || selectedRows.length <= 1) {
					selectedRows = new int[rc];
					for (int i = 0; i < rc; i++) {
						selectedRows[i] = i;
					}
				}

				int col = tableItem.getSelectedColumn();
				// The English id column cannot be copied or pasted; only the id, value and
				// const-word-name columns can.
				if (col != COL_ID && col != COL_VALUE
						&& col != COL_CONST_WORD_NAME) { // 限制可复制到剪贴板的列
					JOptionPane.showMessageDialog(GVQuery.appFrame,
							mm.getMessage("paneldimword.emptycopycol"));
					return;
				}

				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < selectedRows.length; i++) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					Object obj = tableItem.data
							.getValueAt(selectedRows[i], col);
					if (obj != null) {
						// Name-like columns are trimmed, while values are converted with
						// Variant.toString. A null cell adds an empty line so that rows stay
						// aligned.
						if (col == COL_CONST_WORD_NAME || col == COL_ID) {
							buf.append(GMQuery.trimName(obj));
						} else {
							buf.append(Variant.toString(obj));
						}
					}
				}
				GMQuery.clipBoard(buf.toString());

				// The copied range is reselected and scrolled into view.
				int startRow = selectedRows[0];
				int endRow = selectedRows[selectedRows.length - 1];
				tableItem.requestFocusInWindow();
				tableItem.selectRow(endRow);
				tableItem.setRowSelectionInterval(startRow, endRow);
				GMQuery.scrollTableRowToVisible(tableItem, endRow);
			}
		});

		jBPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItem.acceptText();
				String str = GMQuery.clipBoard();
				if (!StringUtils.isValidString(str)) {
					return;
				}

				int row = tableItem.getSelectedRow();
				int col = tableItem.getSelectedColumn();
				if (row < 0 || (col != COL_ID && col != COL_VALUE && col != COL_CONST_WORD_NAME)) { // 限制可粘贴的列
					JOptionPane.showMessageDialog(GVQuery.appFrame,
							mm.getMessage("paneldimword.emptypastecol"));
					return;
				}

				// Windows and old Mac line endings are normalized, and leading and trailing blank
				// lines are dropped, so "a\r\nb\r\n" becomes the two lines "a" and "b".
				str = str.replaceAll("\r\n", "\n");
				str = str.replaceAll("\r", "\n");
				str = str.replaceAll("^\n+|\n+$", "");
				List<String> list = splitString(str, '\n');

				Object[][] data = null;
				for (int i = 0; i < list.size(); i++) {
					String line = list.get(i);
					List<String> rowData = splitString(line, '\t');
					if (i == 0) {
						// The array is sized by the first line, but each row is then replaced by
						// its own split, so rows may have different widths.
						data = new Object[list.size()][rowData.size()];
					}
					data[i] = rowData.toArray(new String[rowData.size()]);
				}

				int rc = tableItem.getRowCount();
				int cc = tableItem.getColumnCount();
				// The block is pasted from the selected cell, and rows are appended as needed. For
				// example, pasting "a\tb\nc\td" at row 1, column 1 of a 2-row table fills columns
				// 1 and 2 of row 1, adds row 2, and fills it with c and d.
				for (int i = 0; i < data.length; i++) {
					if (row + i >= rc) {
						tableItem.addRow();
					}
					for (int j = 0; j < data[i].length; j++) {
						// Cells that would fall past the last column are dropped.
						if (col + j < cc) {
							tableItem.data.setValueAt(data[i][j], row + i, col + j);
						}
					}
				}
				dataChanged();

				tableItem.requestFocusInWindow();
				// The pasted rows stay selected, and the last one is scrolled into view.
				int endRow = row + data.length - 1;
				tableItem.selectRow(endRow);
				tableItem.setRowSelectionInterval(row, endRow);
				GMQuery.scrollTableRowToVisible(tableItem, endRow);
			}
		});

		jBAddItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItem.requestFocusInWindow();
				int row = tableItem.addRow();
				GMQuery.scrollTableRowToVisible(tableItem, row);
				dataChanged();
			}
		});
		jBDeleteItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						"确定要删除枚举项吗？", mm.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}

				tableItem.requestFocusInWindow();
				// dataChanged fires only if rows were actually deleted.
				if (tableItem.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		jBUpItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItem.requestFocusInWindow();
				// shiftUp returns -1 when nothing moved, and in that case no change is reported.
				if (tableItem.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		jBDownItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tableItem.requestFocusInWindow();
				if (tableItem.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
		// Buttons are set for the initial state, which has no type selected, so the item buttons
		// start disabled.
		enableButtons();
	}
}
