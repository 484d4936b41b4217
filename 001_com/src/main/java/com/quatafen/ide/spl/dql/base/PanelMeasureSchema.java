/*
 * Edits a list of measure-schema configurations in two linked tables. The left table has one row
 * per schema with its type and a hidden column holding that schema's MeasureWord list; the right
 * table shows the words of the selected schema row, with name and ratio. When the left selection
 * moves, the right table is first written back into the old row by saveWordList and then filled
 * from the new row by loadWordList; if the save fails, the selection returns to the old row. The
 * updating flag is set around programmatic changes so that setValueAt and rowfocusChanged skip
 * dataChanged and the save/load cycle, and subclasses supply dataChanged.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.search.MeasureSchema;
import com.quatafen.dm.query.search.MeasureSchemaConfig;
import com.quatafen.dm.query.search.MeasureWord;
import com.quatafen.dm.query.search.Word;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

// 词族配置
public abstract class PanelMeasureSchema extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;
	/**
	 * While true, setValueAt in both tables stores values without calling dataChanged, and
	 * rowfocusChanged returns at once; each method that sets it clears it again, mostly in a
	 * finally block.
	 */
	private boolean updating = false;// 正在延迟刷新
	private final int typeColumn = 1;// 类型列 序列
	private final int wordListColumn = 2;// 词列表列 序列
	private MessageManager messages = IdeDqlMessage.get();
	private final String indexTitle = messages
			.getMessage("tableselectname.index");// 序号 标题
	private final String typeTitle = messages
			.getMessage("panelmeasureword.type");// 类型 标题

	/**
	 * A literal column identifier, not a translated message, used in initLayout to hide this
	 * column by title.
	 */
	private final String wordListTitle = "TITLE_WORD_LIST";// 词列表 标题

	/**
	 * Column wordListColumn of each row holds a List<MeasureWord> object rather than text, and it
	 * is filled and read only through the data model.
	 */
	JTableEx tableSchema = new JTableEx(new String[] { indexTitle, typeTitle, wordListTitle }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// Returns early when isItemDataChanged reports no change, so writing the same value
			// again never marks the panel as modified.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) // 延迟刷新期间
				return;
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case typeColumn: // 类型编辑
				// Only the type column opens the text dialog, and dataChanged fires only when the
				// dialog reports an edit.
				if (GMDql.dialogEditTableText(tableSchema, row, col)) {
					dataChanged();
				}
				break;
			default:
				break;
			}
		}

		// Saves the old row's words before showing the new row's; a failed save queues the restore
		// through invokeLater so it runs after the current selection change, with updating held
		// true so the restore does not re-enter this method.
		public void rowfocusChanged(final int oldRow, int newRow) {
			if (updating)
				return;
			if (!saveWordList(oldRow)) {
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								updating = true;
								tableSchema.acceptText();
								tableSchema.selectRow(oldRow);
								GMDql.scrollTableRowToVisible(tableSchema, oldRow);
							} finally {
								updating = false;
							}
						}
					});
				}
				return;
			}
			loadWordList(newRow);
		}
	};
	/**
	 * The four buttons act on the word table; updateButtons enables them according to the schema
	 * table's selection.
	 */
	private JButton addButton = GMDql.getIconButton((byte) 1);// 添加按钮
	private JButton deleteButton = GMDql.getIconButton((byte) 2);// 删除按钮
	private JButton upButton = GMDql.getIconButton((byte) 3);// 上移按钮
	private JButton downButton = GMDql.getIconButton((byte) 4);// 下移按钮

	/**
	 * These indices refer to tableWord and share the values 1 and 2 with typeColumn and
	 * wordListColumn, which refer to tableSchema.
	 */
	private final byte nameColumn = 1;// 名称列 序列
	private final byte ratioColumn = 2;// 权重列 序列
	private final String wordNameTitle = messages.getMessage("panelmeasureword.wordname");// 名称
																							// 标题
	private final String ratioTitle = messages.getMessage("panelmeasureword.ratio");// 权重
																					// 标题

	JTableEx tableWord = new JTableEx(new String[] { indexTitle, wordNameTitle, ratioTitle }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) // 延迟刷新期间
				return;
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case nameColumn: // 名称编辑
			case ratioColumn:
				GMDql.dialogEditTableText(tableWord, row, col);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 修改词名称的Map
	 */
	public Map<String, String> wordNameChangedMap = new HashMap<String, String>();

	/**
	 * 构造函数
	 */
	public PanelMeasureSchema() {
		// One row of two equal cells: the schema panel on the left and the word panel on the
		// right.
		super(new GridLayout(1, 2));
		try {
			updating = true;
			initLayout();
		} finally {
			updating = false;
		}
	}

	/**
	 * 设置词族配置
	 * 
	 * @param list 词族列表
	 */
	public void setMeasureSchemaConfigList(List<MeasureSchemaConfig> list) {
		try {
			// Cells are written through tableSchema.data, bypassing the overridden setValueAt, so
			// loading never calls dataChanged; updating also keeps the selection of row 0 from
			// running rowfocusChanged.
			updating = true;
			tableSchema.acceptText();
			tableSchema.removeAllRows();
			tableSchema.clearSelection();
			// A null list leaves the schema table empty with no selection, so loadWordList(-1)
			// clears the words and updateButtons disables all buttons.
			if (list != null) {
				int r;
				for (MeasureSchemaConfig msc : list) {
					r = tableSchema.addRow();
					tableSchema.data.setValueAt(msc.getType(), r, typeColumn);
					tableSchema.data.setValueAt(msc.getMeasureWordList(), r, wordListColumn);
				}
			}
			if (tableSchema.getRowCount() > 0) {
				tableSchema.selectRow(0);
			}
			loadWordList(tableSchema.getSelectedRow());
			this.updateButtons();
		} finally {
			updating = false;
		}
	}

	/**
	 * 获得词族配置
	 */
	public ArrayList<MeasureSchemaConfig> getMeasureSchemaConfigList() {
		// Reads the hidden column as stored, so the word table must already have been saved into
		// it, for example by isValidData, for its latest edits to appear.
		tableSchema.acceptText();
		this.wordNameChangedMap = new HashMap<String, String>();
		ArrayList<MeasureSchemaConfig> list = new ArrayList<MeasureSchemaConfig>();
		MeasureSchemaConfig msc;
		Object tmp;
		for (int i = 0; i < tableSchema.getRowCount(); i++) {
			msc = new MeasureSchemaConfig();
			// 类型
			tmp = tableSchema.data.getValueAt(i, typeColumn);
			MeasureSchema ms = new MeasureSchema();
			// The type cell value is passed through trimName, and each row gets a new
			// MeasureSchema.
			ms.setType(GMDql.trimName(tmp));
			msc.setMeasureSchema(ms);
			// 词列表
			tmp = tableSchema.data.getValueAt(i, wordListColumn);
			msc.setMeasureWordList((List<MeasureWord>) tmp);
			list.add(msc);
		}
		return list;
	}

	/**
	 * 返回修改词名称Map
	 */
	public Map<String, String> getWordNameChangedMap() {
		return wordNameChangedMap;
	}

	/**
	 * 添加行
	 */
	public boolean addRow() {
		// The current words are saved first; if they fail validation, no row is added and false is
		// returned.
		if (!saveWordList(tableSchema.getSelectedRow())) {
			return false;
		}
		try {
			updating = true;
			int row = tableSchema.addRow();
			GMDql.scrollTableRowToVisible(tableSchema, row);
			loadWordList(row);
			this.updateButtons();
		} finally {
			updating = false;
		}
		dataChanged();
		return true;
	}

	/**
	 * 删除行
	 */
	public boolean removeRow() {
		// With no selection, nothing is deleted and no prompt is shown, yet the result counts as
		// success.
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		int option = JOptionPane.showOptionDialog(GVDql.appFrame,
				messages.getMessage("panelmeasureschema.querydelete"), messages.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION)
			return false;

		// updating is held during deletion so that rowfocusChanged neither saves nor loads while
		// rows are removed; afterwards the words are loaded for whatever row is then selected.
		updating = true;
		boolean b = tableSchema.deleteSelectedRows();
		updating = false;

		if (b) {
			if (tableSchema.getRowCount() == 0) {
				tableSchema.clearSelection();
			}
			loadWordList(tableSchema.getSelectedRow());
			this.updateButtons();
			dataChanged();
		}
		return b;
	}

	/**
	 * 上移一行
	 */
	public boolean rowUp() {
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		try {
			updating = true;
			// shiftRowUp(-1) returns -1 when nothing moved; updating suppresses rowfocusChanged,
			// so the word table is neither saved nor reloaded during the move.
			int index = tableSchema.shiftRowUp(-1);
			boolean isUp = index > -1;
			if (isUp) {
				dataChanged();
			}
			return isUp;
		} finally {
			updating = false;
		}
	}

	/**
	 * 下移一行
	 */
	public boolean rowDown() {
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		try {
			updating = true;
			int index = tableSchema.shiftRowDown(-1);
			boolean isDown = index > -1;
			if (isDown) {
				dataChanged();
			}
			return isDown;
		} finally {
			updating = false;
		}
	}

	/**
	 * 选择指定的词
	 * 
	 * @param word 指定词
	 */
	public void selectWord(Word word) {
		// Only MeasureWord instances are searched, after saving the current words so the search
		// sees them; the first name match in row order, then word order, wins. With row 0 holding
		// [a, b] and row 2 holding [b], selecting b picks row 0, word 1.
		if (word == null) {
			return;
		}
		if (!(word instanceof MeasureWord)) {
			return;
		}
		if (!saveWordList(tableSchema.getSelectedRow())) {
			return;
		}
		String wordName = word.getName();
		int i, j;
		List<MeasureWord> measureWordList;
		MeasureWord mw;
		for (i = 0; i < tableSchema.getRowCount(); i++) {
			measureWordList = (List<MeasureWord>) tableSchema.data.getValueAt(i, wordListColumn);
			if (measureWordList != null) {
				for (j = 0; j < measureWordList.size(); j++) {
					mw = measureWordList.get(j);
					if (mw.getName().equals(wordName)) {
						// 找到该行了
						updating = true;
						tableSchema.selectRow(i);
						updating = false;
						loadWordList(i);

						tableWord.selectRow(j);
						return;
					}
				}
			}
		}
	}

	/**
	 * 检查当前值是否正确
	 */
	public boolean isValidData() {
		// Saving validates word names and ratios; only after that is the type column checked.
		if (!saveWordList(tableSchema.getSelectedRow())) {
			return false;
		}
		String message = tableSchema.getVerifyColumnMessage(typeColumn, typeTitle, true);
		if (message != null) {
			tableSchema.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * 保存当前词保存到词族中
	 * 
	 * @param row 行索引
	 */
	private boolean saveWordList(int row) {
		// With no schema row selected there is nowhere to store words, which counts as success.
		if (row < 0) {
			return true;
		}
		tableWord.acceptText();
		int count = tableWord.getRowCount();
		// An empty word table stores an empty list for that row.
		if (count == 0) {
			tableSchema.data.setValueAt(new ArrayList<MeasureWord>(), row, wordListColumn);
			return true;
		}
		// 校验当前数据的正确性
		if (!tableWord.verifyColumnData(nameColumn, wordNameTitle, true)) {
			return false;
		}
		List<MeasureWord> wordList = new ArrayList<MeasureWord>();
		MeasureWord mw;
		Object tmp;
		String error, wordName;
		for (int i = 0; i < count; i++) {
			mw = new MeasureWord();
			// 名称
			wordName = (String) tableWord.data.getValueAt(i, nameColumn);
			// On the first bad name, that word row is selected and scrolled into view and the
			// message is shown; nothing is written, so the schema row keeps its previous list.
			error = GMDql.checkWordName(wordName, wordNameTitle);
			if (error != null) {
				tableWord.selectRow(i);
				GMDql.scrollTableRowToVisible(tableWord, i);
				JOptionPane.showMessageDialog(GVDql.appFrame, error);
				return false;
			}
			mw.setName(wordName);

			// 权重
			tmp = tableWord.data.getValueAt(i, ratioColumn);
			String sratio;
			// A Number cell is used directly, a string accepted by StringUtils.isValidString is
			// parsed, and anything else gets ratio 1. "2.5" gives 2.5, an empty cell gives 1, and
			// "abc" shows the invalid-ratio message and returns false.
			if (tmp instanceof Number) {
				double ratio = ((Number) tmp).doubleValue();
				mw.setRatio(ratio);
			} else if (StringUtils.isValidString(tmp)) {// 权重 是字符串 则进行转换

				sratio = (String) tmp;
				sratio = sratio.trim();
				try {
					double ratio = Double.parseDouble((String) tmp);
					mw.setRatio(ratio);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GVDql.appFrame,
							messages.getMessage("panelmeasureword.invalidratio", wordName, sratio));
					return false;
				}
			} else {
				mw.setRatio(1);
			}
			wordList.add(mw);
		}
		// The new list replaces the stored one only after every word row has passed.
		tableSchema.data.setValueAt(wordList, row, wordListColumn);
		return true;
	}

	/**
	 * 加载词数据
	 * 
	 * @param row 行索引
	 */
	private void loadWordList(int row) {
		// Any pending edit is committed and then removed along with the rows, so callers save
		// before they load.
		tableWord.acceptText();
		tableWord.removeAllRows();
		tableWord.clearSelection();
		if (row < 0) {
			return;
		}
		List<MeasureWord> wordList = (List<MeasureWord>) tableSchema.data.getValueAt(row, wordListColumn);
		if (wordList != null) {
			int r;
			MeasureWord word;
			for (Iterator<MeasureWord> iter = wordList.iterator(); iter.hasNext();) {
				word = iter.next();
				r = tableWord.addRow();
				tableWord.data.setValueAt(word.getName(), r, nameColumn);
				tableWord.data.setValueAt(word.getRatio(), r, ratioColumn);
			}
		}
	}

	/**
	 * 更新按钮状态
	 */
	private void updateButtons() {
		int row = tableSchema.getSelectedRow();
		// All four buttons, including add, are enabled only while a schema row is selected, since
		// new words need a row to be saved into.
		boolean enabled = row > -1;
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}

	/**
	 * 初始化页面布局
	 */
	private void initLayout() {

		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JLabel(GCDql.TITLE_MEASURE_SCHEMA_CONFIG), GMDql.getGBC(1, 1, true));//词族
		GridBagConstraints gbc = GMDql.getGBC(2, 1, true, true);
		// The table spans five grid columns, matching the label plus the four buttons on the right
		// panel.
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(tableSchema), gbc);

		JPanel panelRight = new JPanel(new GridBagLayout());
		panelRight.add(new JLabel(GCDql.TITLE_MEASURE_WORD), GMDql.getGBC(1, 1, true));
		gbc = GMDql.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(addButton, gbc);
		gbc = GMDql.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(deleteButton, gbc);
		gbc = GMDql.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(upButton, gbc);
		gbc = GMDql.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelRight.add(downButton, gbc);

		gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelRight.add(new JScrollPane(tableWord), gbc);

		this.add(panelLeft);
		this.add(panelRight);
		GMDql.initTable(tableSchema);
		GMDql.initTable(tableWord);
		// 设置词列表列不可见
		tableSchema.setColumnVisible(wordListTitle, false);
		tableWord.setToolTipText(GCDql.TOOL_TIP_WORD);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableWord.requestFocusInWindow();
				// The new word row lives only in tableWord until saveWordList copies the table
				// into the schema row.
				int row = tableWord.addRow();
				GMDql.scrollTableRowToVisible(tableWord, row);
				dataChanged();
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVDql.appFrame,
						messages.getMessage("panelmeasureword.querydelete"), messages.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				tableWord.requestFocusInWindow();
				// dataChanged fires only if rows were actually deleted after the user confirms.
				if (tableWord.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableWord.requestFocusInWindow();
				// shiftUp and shiftDown return -1 when no row moved, in which case dataChanged is
				// skipped.
				if (tableWord.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableWord.requestFocusInWindow();
				if (tableWord.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
		this.updateButtons();
	}

	/**
	 * 数据变化
	 */
	public abstract void dataChanged();
}
