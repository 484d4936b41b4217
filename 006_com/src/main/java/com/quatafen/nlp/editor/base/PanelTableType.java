/*
 * A Swing editor for a list of table types, where each type holds a list of fields and each field
 * holds a list of word names, shown as three linked master–detail tables. The left table lists the
 * types and stores each type's field list in a hidden column. The upper right table shows the
 * selected type's fields and stores each field's names in a hidden column. The lower right table
 * shows the selected field's names. When row focus moves in a parent table, the child rows are
 * written back into the old row and the new row's children are loaded. The shared preventChange
 * flag keeps programmatic updates from re-entering that cycle or reporting edits.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.TableField;
import com.quatafen.nlp.config.TableType;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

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
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public abstract class PanelTableType extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	/**
	 * Set around programmatic table updates. While it is true, the setValueAt overrides skip
	 * dataChanged and the rowfocusChanged overrides skip the save/show cycle.
	 */
	private boolean preventChange = false;

	private MessageManager mm = IdeMessage.get();
	/**
	 * Model column indexes into tableType; column 0 is the index column, matching the titles array
	 * order.
	 */
	private final int COL_ID = 1;
	/**
	 * This column holds the row's List<TableField>. It is hidden in init and is read and written
	 * only through data.getValueAt and data.setValueAt.
	 */
	private final int COL_FIELD_LIST = 2;
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_ID = "标识";
	private final String TITLE_FIELD_LIST = "TITLE_FIELD_LIST";
	/**
	 * The type table. Each user edit passes through setValueAt, which stores the value only when
	 * isItemDataChanged reports a difference, so re-entering the same text causes no write and no
	 * dataChanged call.
	 */
	JTableEx tableType = new JTableEx(new String[] { TITLE_INDEX, TITLE_ID, TITLE_FIELD_LIST }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;

			super.setValueAt(aValue, row, column);
			if (preventChange)
				return;

			dataChanged();
		}

		// Only the ID column opens the text dialog. dataChanged runs only when the dialog reports
		// an edit.
		public void doubleClicked(int xpos, int ypos, final int row, final int col, MouseEvent e) {
			switch (col) {
			case COL_ID:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col)) {
					dataChanged();
				}
				break;
			}
		}

		// Before focus leaves oldRow, the field table is saved into that row. If the save fails,
		// because the row has no fields or a field name fails validation, the focus change is
		// undone. The restore is queued with invokeLater so it runs after Swing finishes the
		// current selection change, and preventChange keeps that restore from calling this method
		// again. An oldRow of -1 means nothing was selected, so there is nothing to restore.
		public void rowfocusChanged(int oldRow, final int newRow) {
			if (preventChange) {
				return;
			}

			if (!saveItemList(oldRow)) {
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								preventChange = true;
								tableType.acceptText();
								tableType.setRowSelectionInterval(oldRow, oldRow);
								tableType.setEditingRow(oldRow);
							} finally {
								preventChange = false;
							}
						}
					});
				}
				return;
			}
			showItemList(newRow);
		}
	};
	/**
	 * These four buttons act on the field table; init wires them to add, delete, move up and move
	 * down, and enableButtons enables them only while a type row is selected.
	 */
	private JButton jBAddItem = GMQuery.getIconButton((byte) 1);
	private JButton jBDeleteItem = GMQuery.getIconButton((byte) 2);
	private JButton jBUpItem = GMQuery.getIconButton((byte) 3);
	private JButton jBDownItem = GMQuery.getIconButton((byte) 4);
	/**
	 * Model column indexes into tableItem. COL_NAME_LIST is hidden and holds the field's
	 * List<String> of word names.
	 */
	private final int COL_FIELD_ID = 1;
	private final int COL_FIELD_IDEN = 2;
	private final int COL_FIELD_TYPE_ID = 3;
	private final int COL_OMIT_NAME = 4;
	private final int COL_OMIT_VALUE = 5;
	private final int COL_NAME_LIST = 6;
	private final String TITLE_FIELD_ID = "字段名";
	private final String TITLE_FIELD_IDEN = "英文字段名";
	private final String TITLE_FIELD_TYPE_ID = "字段类型标识";
	private final String TITLE_OMIT_NAME = "可省略字段名";
	private final String TITLE_OMIT_VALUE = "可省略字段值";
	private final String TITLE_NAME_LIST = "NAME_LIST";
	/**
	 * The field table. It follows the same pattern as tableType, one level down: a change of row
	 * focus writes the word table into the old field row and then loads the new field's words.
	 */
	private JTableEx tableItem = new JTableEx(
			new String[] { TITLE_INDEX, TITLE_FIELD_ID, TITLE_FIELD_IDEN, TITLE_FIELD_TYPE_ID, TITLE_OMIT_NAME,
					TITLE_OMIT_VALUE, TITLE_NAME_LIST }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;

			super.setValueAt(aValue, row, column);
			if (preventChange)
				return;

			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, final int row, final int col, MouseEvent e) {
			switch (col) {
			case COL_FIELD_ID:
			case COL_FIELD_IDEN:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col)) {
					dataChanged();
				}
				break;
			}
		}

		public void rowfocusChanged(int oldRow, final int newRow) {
			if (preventChange) {
				return;
			}

			if (!saveWordList(oldRow)) {
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								preventChange = true;
								tableItem.acceptText();
								tableItem.setRowSelectionInterval(oldRow, oldRow);
								tableItem.setEditingRow(oldRow);
							} finally {
								preventChange = false;
							}
						}
					});
				}
				return;
			}

			showWordList(newRow);
		}
	};
	/**
	 * These buttons act on the word table and are enabled only while a field row is selected.
	 */
	private JButton jBAddWord = GMQuery.getIconButton((byte) 1);
	private JButton jBDeleteWord = GMQuery.getIconButton((byte) 2);
	private JButton jBUpWord = GMQuery.getIconButton((byte) 3);
	private JButton jBDownWord = GMQuery.getIconButton((byte) 4);
	private final int COL_WORD_NAME = 1;
	private final String TITLE_WORD_NAME = "字段词名";
	/**
	 * The word table is the leaf level, so it has no row-focus handling; its rows are collected by
	 * saveWordList.
	 */
	private JTableEx tableWord = new JTableEx(new String[] { TITLE_INDEX, TITLE_WORD_NAME }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue))
				return;

			super.setValueAt(aValue, row, column);
			if (preventChange)
				return;

			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, final int row, final int col, MouseEvent e) {
			switch (col) {
			case COL_WORD_NAME:
				GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col);
				break;
			}
		}
	};

	/**
	 * Implemented by subclasses; the panel calls it after user edits, additions, deletions and
	 * moves in any of the three tables.
	 */
	public abstract void dataChanged();

	/**
	 * GridLayout(1, 2) gives the type table and the right-hand split pane equal halves. Building
	 * the tables under preventChange keeps setup writes from calling dataChanged.
	 */
	public PanelTableType() {
		super(new GridLayout(1, 2));
		try {
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Replaces every row, writing through tableType.data so the overridden setValueAt is bypassed.
	 * Because preventChange is set, selectRow(0) does not trigger rowfocusChanged, so showItemList
	 * is called explicitly. With an empty or null list the selection stays cleared, getSelectedRow
	 * gives -1, and the right side is emptied. typeIDs must not be null, because Vector.addAll
	 * throws NullPointerException on a null argument.
	 */
	public void setTableTypeList(List<TableType> list, Vector<String> typeIDs) {
		try {
			preventChange = true;
			tableType.acceptText();
			tableType.removeAllRows();
			tableType.clearSelection();
			if (list != null) {
				for (TableType tt : list) {
					int r = tableType.addRow();
					tableType.data.setValueAt(tt.getId(), r, COL_ID);
					tableType.data.setValueAt(tt.getFieldList(), r, COL_FIELD_LIST);
				}
			}
			if (tableType.getRowCount() > 0) {
				tableType.selectRow(0);
			}
			showItemList(tableType.getSelectedRow());

			Vector<String> valueTypes = GMQuery.getValueTypes();
			valueTypes.addAll(typeIDs);
			// The dropdown uses the same vector for values and display text. For example, 3
			// built-in types plus 2 typeIDs give 5 choices.
			tableItem.setColumnDropDown(COL_FIELD_TYPE_ID, valueTypes, valueTypes, true);
			enableButtons();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Pending edits are flushed from the inside out. First the selected field row gets its words,
	 * then the selected type row gets its fields. The result of saveItemList is not checked here,
	 * so when the selected type has no fields, the message is shown and that row keeps its
	 * previously stored list.
	 */
	public List<TableType> getTableTypeList() {
		int itemRow = tableItem.getSelectedRow();
		saveWordList(itemRow);
		int typeRow = tableType.getSelectedRow();
		saveItemList(typeRow);
		tableWord.acceptText();
		tableType.acceptText();

		List<TableType> list = new ArrayList<TableType>();
		for (int i = 0; i < tableType.getRowCount(); i++) {
			TableType tt = new TableType();
			Object tmp = tableType.data.getValueAt(i, COL_ID);
			tt.setId(GMQuery.trimName(tmp));
			tmp = tableType.data.getValueAt(i, COL_FIELD_LIST);
			// The cast is unchecked; the hidden column only ever receives lists built by
			// saveItemList or loaded from TableType.getFieldList.
			tt.setFieldList(tmp == null ? null : (List<TableField>) tmp);

			list.add(tt);
		}
		return list;
	}

	/**
	 * Refuses to add a type while the current type's fields cannot be saved, so the user cannot
	 * leave a type with an empty or invalid field list. The new row starts with a null field list,
	 * which showItemList displays as an empty field table. dataChanged is called after
	 * preventChange is reset.
	 */
	public boolean addRow() {
		if (!saveItemList(tableType.getSelectedRow())) {
			return false;
		}
		try {
			preventChange = true;
			int row = tableType.addRow();
			tableType.data.setValueAt(null, row, COL_FIELD_LIST);
			GMQuery.scrollTableRowToVisible(tableType, row);

			showItemList(row);
			enableButtons();
		} finally {
			preventChange = false;
		}
		dataChanged();
		return true;
	}

	/**
	 * With no selection this returns true, because there is nothing to delete. It returns false
	 * when the user declines. The deletion runs with preventChange set, so no save or show happens
	 * midway. The detail tables are then refreshed explicitly for whichever row is selected
	 * afterwards.
	 */
	public boolean removeRow() {
		if (tableType.getSelectedRow() < 0) {
			return true;
		}
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除序表类型吗？",
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
				null);
		if (option != JOptionPane.OK_OPTION) {
			return false;
		}

		preventChange = true;
		boolean removed = tableType.deleteSelectedRows();
		preventChange = false;
		if (removed) {
			if (tableType.getRowCount() == 0) {
				tableType.clearSelection();
			}
			showItemList(tableType.getSelectedRow());
			enableButtons();
			dataChanged();
		}
		return removed;
	}

	/**
	 * preventChange stops the move's selection change from running the save/show cycle. The row's
	 * field list travels with it in the hidden column. An index of -1 means no move happened, so
	 * no change is reported.
	 */
	public boolean rowUp() {
		if (tableType.getSelectedRow() < 0) {
			return true;
		}
		try {
			preventChange = true;
			int index = tableType.shiftRowUp(-1);
			boolean isUp = index > -1;
			if (isUp) {
				dataChanged();
			}
			return isUp;
		} finally {
			preventChange = false;
		}
	}

	public boolean rowDown() {
		if (tableType.getSelectedRow() < 0) {
			return true;
		}
		try {
			preventChange = true;
			int index = tableType.shiftRowDown(-1);
			boolean isDown = index > -1;
			if (isDown) {
				dataChanged();
			}
			return isDown;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Saving the current type's fields first also validates them: the list must be non-empty and
	 * the field names must pass verifyColumnData. After that, the ID column is checked, and on
	 * failure the message is shown and false is returned.
	 */
	public boolean isValidData() {
		if (!saveItemList(tableType.getSelectedRow())) {
			return false;
		}
		String message = tableType.getVerifyColumnMessage(COL_ID, "标识", true);
		if (message != null) {
			tableType.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * Both child tables are always cleared first, so a negative row leaves them empty. After
	 * loading the fields, the words of the last field are shown. For example, with 3 fields row 2
	 * is shown; with an empty list the index is -1 and the word table stays empty.
	 */
	private void showItemList(int row) {
		tableItem.acceptText();
		tableItem.removeAllRows();
		tableItem.clearSelection();
		tableWord.acceptText();
		tableWord.removeAllRows();
		tableWord.clearSelection();
		if (row < 0) {
			return;
		}

		List<TableField> fieldList = (List<TableField>) tableType.data.getValueAt(row, COL_FIELD_LIST);
		if (fieldList != null) {
			preventChange = true;
			for (int i = 0; i < fieldList.size(); i++) {
				int r = tableItem.addRow();
				TableField tf = fieldList.get(i);
				tableItem.data.setValueAt(tf.getId(), r, COL_FIELD_ID);
				tableItem.data.setValueAt(tf.getIdEN(), r, COL_FIELD_IDEN);
				tableItem.data.setValueAt(tf.getTypeID(), r, COL_FIELD_TYPE_ID);
				tableItem.data.setValueAt(tf.canOmitParamName(), r, COL_OMIT_NAME);
				tableItem.data.setValueAt(tf.canOmitParamValue(), r, COL_OMIT_VALUE);
				tableItem.data.setValueAt(tf.getNameList(), r, COL_NAME_LIST);
			}
			preventChange = false;

			showWordList(fieldList.size() - 1);
		}
	}

	/**
	 * Builds a new TableField list from every field-table row and stores it in the type row's
	 * hidden column. It returns false with a message when the table has no rows, or when
	 * verifyColumnData rejects the field-name column. The selected field's words are saved first
	 * so that its name list is current when the rows are read.
	 */
	private boolean saveItemList(int row) {
		if (row < 0) {
			return true;
		}
		tableItem.acceptText();
		int count = tableItem.getRowCount();
		if (count == 0) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "字段列表不能为空。");
			return false;
		}
		if (!tableItem.verifyColumnData(COL_FIELD_ID, "字段名", false)) {
			return false;
		}
		int itemRow = tableItem.getSelectedRow();
		saveWordList(itemRow);

		List<TableField> fieldList = new ArrayList<TableField>();
		for (int i = 0; i < count; i++) {
			TableField tf = new TableField();
			String id = (String) tableItem.data.getValueAt(i, COL_FIELD_ID);
			tf.setId(GMQuery.trimName(id));
			String idEN = (String) tableItem.data.getValueAt(i, COL_FIELD_IDEN);
			tf.setIdEN(GMQuery.trimName(idEN));
			String type = (String) tableItem.data.getValueAt(i, COL_FIELD_TYPE_ID);
			// A null type is stored as an empty string, and null checkbox cells are stored as
			// false.
			tf.setTypeID(type == null ? "" : type);
			Object tmp = tableItem.data.getValueAt(i, COL_OMIT_NAME);
			boolean omitName = tmp == null ? Boolean.FALSE : (Boolean) tmp;
			tf.setCanOmitParamName(omitName);
			tmp = tableItem.data.getValueAt(i, COL_OMIT_VALUE);
			boolean omitValue = tmp == null ? Boolean.FALSE : (Boolean) tmp;
			tf.setCanOmitParamValue(omitValue);
			tmp = tableItem.data.getValueAt(i, COL_NAME_LIST);
			List<String> nameList = (List<String>) tmp;
			tf.setNameList(nameList);
			fieldList.add(tf);
		}
		tableType.data.setValueAt(fieldList, row, COL_FIELD_LIST);
		return true;
	}

	private void showWordList(int row) {
		tableWord.acceptText();
		tableWord.removeAllRows();
		tableWord.clearSelection();
		if (row < 0) {
			return;
		}

		List<String> nameList = (List<String>) tableItem.data.getValueAt(row, COL_NAME_LIST);
		if (nameList != null) {
			for (int i = 0; i < nameList.size(); i++) {
				int r = tableWord.addRow();
				String name = nameList.get(i);
				tableWord.data.setValueAt(name, r, COL_WORD_NAME);
			}
		}
	}

	/**
	 * An empty word table is stored as null rather than an empty list; showWordList treats null as
	 * no rows. Blank word cells are kept as null entries. In the shown code this always returns
	 * true.
	 */
	private boolean saveWordList(int row) {
		if (row < 0) {
			return true;
		}
		tableWord.acceptText();
		int count = tableWord.getRowCount();

		List<String> nameList = null;
		if (count > 0) {
			nameList = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String name = (String) tableWord.data.getValueAt(i, COL_WORD_NAME);
				nameList.add(name);
			}
		}
		tableItem.data.setValueAt(nameList, row, COL_NAME_LIST);
		return true;
	}

	/**
	 * The field buttons depend on the type selection, and the word buttons depend on the field
	 * selection.
	 */
	private void enableButtons() {
		int row = tableType.getSelectedRow();
		boolean enabled = row > -1;
		jBAddItem.setEnabled(enabled);
		jBDeleteItem.setEnabled(enabled);
		jBUpItem.setEnabled(enabled);
		jBDownItem.setEnabled(enabled);

		row = tableItem.getSelectedRow();
		enabled = row > -1;
		jBAddWord.setEnabled(enabled);
		jBDeleteWord.setEnabled(enabled);
		jBUpWord.setEnabled(enabled);
		jBDownWord.setEnabled(enabled);
	}

	/**
	 * Collects every token that ArgumentTokenizer yields for str split at delim, in order.
	 */
	private List<String> splitString(String str, char delim) {
		ArgumentTokenizer rows = new ArgumentTokenizer(str, delim);
		List<String> list = new ArrayList<String>();
		while (rows.hasMoreTokens()) {
			list.add(rows.nextToken());
		}
		return list;
	}

	/**
	 * The left side holds a label over the type table. The right side is a vertical split with the
	 * field panel on top and the word panel below, with the divider placed 500 pixels down.
	 */
	private void init() {
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelLeftTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelLeftTop.add(new JLabel("序表类型"));
		panelLeft.add(panelLeftTop, GMQuery.getGBC(1, 1, true, false, 5, 1));
		GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(tableType), gbc);

		JPanel panelItem = new JPanel(new GridBagLayout());
		panelItem.add(new JLabel(""), GMQuery.getGBC(0, 0, true));
		gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelItem.add(jBAddItem, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelItem.add(jBDeleteItem, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelItem.add(jBUpItem, gbc);
		gbc = GMQuery.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelItem.add(jBDownItem, gbc);
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelItem.add(new JScrollPane(tableItem), gbc);

		JPanel panelWord = new JPanel(new GridBagLayout());
		panelWord.add(new JLabel("字段词名"), GMQuery.getGBC(0, 0, true));
		gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelWord.add(jBAddWord, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelWord.add(jBDeleteWord, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelWord.add(jBUpWord, gbc);
		gbc = GMQuery.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelWord.add(jBDownWord, gbc);
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelWord.add(new JScrollPane(tableWord), gbc);

		JSplitPane splitRight = new JSplitPane();
		splitRight.setOneTouchExpandable(true);
		splitRight.setDividerSize(8);
		splitRight.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitRight.add(panelItem, JSplitPane.TOP);
		splitRight.setDividerLocation(500);
		splitRight.add(panelWord, JSplitPane.BOTTOM);

		add(panelLeft);
		add(splitRight);

		GMQuery.initTable(tableType);
		GMQuery.initTable(tableItem);
		GMQuery.initTable(tableWord);

		// The hidden columns keep the nested lists out of view; the code reads and writes them by
		// model index through data.
		tableType.setColumnVisible(TITLE_FIELD_LIST, false);
		tableItem.setColumnCheckBox(TITLE_OMIT_NAME);
		tableItem.setColumnCheckBox(TITLE_OMIT_VALUE);
		tableItem.setColumnVisible(TITLE_NAME_LIST, false);

		// A new field row starts with a default type value and is scrolled into view. It starts
		// with no word names until words are added and saved.
		jBAddItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableItem.requestFocusInWindow();
				int row = tableItem.addRow();
				tableItem.data.setValueAt("字符串", row, COL_FIELD_TYPE_ID);
				GMQuery.scrollTableRowToVisible(tableItem, row);
				dataChanged();
				enableButtons();
			}
		});
		// Deletes the selected field rows only after the user confirms; dataChanged runs only when
		// rows were actually removed.
		jBDeleteItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除序表类型配置吗？",
						mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
						null, null);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
				tableItem.requestFocusInWindow();
				if (tableItem.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		jBUpItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableItem.requestFocusInWindow();
				if (tableItem.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		jBDownItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableItem.requestFocusInWindow();
				if (tableItem.shiftDown() > -1) {
					dataChanged();
				}
			}
		});

		// A new word row starts empty and is collected by saveWordList when focus leaves the field
		// row.
		jBAddWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableWord.requestFocusInWindow();
				int row = tableWord.addRow();
				GMQuery.scrollTableRowToVisible(tableWord, row);
				dataChanged();
			}
		});
		jBDeleteWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除字段词名吗？",
						mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
						null, null);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
				tableWord.requestFocusInWindow();
				if (tableWord.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		jBUpWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableWord.requestFocusInWindow();
				if (tableWord.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		jBDownWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableWord.requestFocusInWindow();
				if (tableWord.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
		// Run once after wiring so that every button starts disabled while no rows are selected.
		enableButtons();
	}
}
