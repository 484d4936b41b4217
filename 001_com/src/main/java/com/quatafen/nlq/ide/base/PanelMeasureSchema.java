/*
 * Edits a list of measure schemas in two side-by-side Swing tables. The left table holds one row
 * per schema, with its type and a hidden column that carries that schema's List of Units. The
 * right table shows the units of the selected schema row for editing. Units edits stay only in the
 * right table until checkUnits validates them and writes a new list back into the hidden column,
 * which happens on row-focus change, addRow, selectWord and isValidData. The shared updating flag
 * suppresses dataChanged and the row-focus check while the panel itself rewrites table contents.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MeasureSchema;
import com.quatafen.nlq.lexicon.MeasureWord;
import com.quatafen.nlq.lexicon.Units;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public abstract class PanelMeasureSchema extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	// 设置数据等操作时设为true，避免反复触发执行
	// 如果为true，不执行dataChanged和一些动作
	private boolean updating = false;

	/**
	 * Column indexes into the schema table, where column 0 is the index column. The units table
	 * reuses these two constants as indexes too, because their values 1 and 2 match its units name
	 * and ratio columns.
	 */
	private final int typeColumn = 1;
	private final int unitsListColumn = 2;

	private MessageManager messages = IdeMessage.get();

	private final String indexTitle = messages
			.getMessage("tableselectname.index");
	private final String typeTitle = messages
			.getMessage("panelmeasureword.type");
	/**
	 * Title of the schema column whose cells hold each schema's List of Units; buildUi hides that
	 * column by this title.
	 */
	private final String unitsListTitle = "TITLE_UNITS_LIST";

	JTableEx tableSchema = new JTableEx(new String[] { indexTitle, typeTitle,
			unitsListTitle }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value is dropped, so neither the model nor dataChanged sees a no-op
			// edit.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) {
				return;
			}
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			// Only the type column opens the text dialog, and dataChanged fires only when the
			// dialog reports an edit.
			case typeColumn:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, tableSchema,
						row, col)) {
					dataChanged();
				}
				break;
			}
		}

		public void rowfocusChanged(final int oldRow, final int newRow) {
			if (updating) {
				return;
			}
			// Leaving a row first validates the units shown for oldRow and stores them in its
			// hidden cell, and only then loads the new row's units, so switching rows is what
			// commits units edits.
			if (!checkUnits(oldRow)) {
				if (oldRow > -1) {
					// 单位数据有误时，重新选中原来的行
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Runs later, after the current selection change has finished; the
							// flag keeps this reselection from triggering the check again.
							try {
								updating = true;
								tableSchema.acceptText();
								tableSchema.setRowSelectionInterval(oldRow,
										oldRow);
								tableSchema.setEditingRow(oldRow);
							} finally {
								updating = false;
							}
						}
					});
				}
				return;
			}
			showUnits(newRow);
		}
	};

	/**
	 * These buttons act on the units table, but updateButtons enables them only while a schema row
	 * is selected.
	 */
	private JButton addButton = GMQuery.getIconButton((byte) 1);
	private JButton deleteButton = GMQuery.getIconButton((byte) 2);
	private JButton upButton = GMQuery.getIconButton((byte) 3);
	private JButton downButton = GMQuery.getIconButton((byte) 4);

	/**
	 * Column indexes of the units table, where column 0 is the index column and column 3 holds the
	 * measure word names.
	 */
	private final byte unitsNameColumn = 1;
	private final byte ratioColumn = 2;
	private final byte wordNameColumn = 3;

	private final String unitsNameTitle = messages
			.getMessage("panelmeasureword.unitsname");
	private final String ratioTitle = messages
			.getMessage("panelmeasureword.ratio");
	private final String wordNameTitle = messages
			.getMessage("panelmeasureword.wordname");

	/**
	 * 属性单位明细
	 */
	private JTableEx tableUnits = new JTableEx(new String[] { indexTitle,
			unitsNameTitle, ratioTitle, wordNameTitle }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (updating) {
				return;
			}
			dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			// Column 1 is the units name column here, so only that column opens the text dialog.
			case typeColumn:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, tableUnits,
						row, col)) {
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * key:word name used.<br>
	 * value:word new name.<br>
	 */
	public Map<String, String> wordNameChangedMap = new HashMap<String, String>();

	/**
	 * 构造函数
	 */
	public PanelMeasureSchema() {
		// Two equal cells, schema table on the left and units table on the right; the flag keeps
		// table setup from reporting changes.
		super(new GridLayout(1, 2));
		try {
			updating = true;
			buildUi();
		} finally {
			updating = false;
		}
	}

	/**
	 * Hook for subclasses, invoked after user edits in either table and after a schema row is
	 * added, removed or moved.
	 */
	public abstract void dataChanged();

	/**
	 * 设置二维度列表数据
	 * 
	 * @param list
	 *            属性信息
	 */
	public void setMeasureSchemaList(List<MeasureSchema> list) {
		try {
			updating = true;
			// Commits any pending cell edit before its rows are removed. A null list leaves the
			// table empty; otherwise row 0 is selected and its units shown, while showUnits(-1)
			// only clears the units table.
			tableSchema.acceptText();
			tableSchema.removeAllRows();
			tableSchema.clearSelection();
			if (list != null) {
				for (MeasureSchema ms : list) {
					int r = tableSchema.addRow();
					tableSchema.data.setValueAt(ms.getType(), r, typeColumn);
					tableSchema.data.setValueAt(ms.getUnitsList(), r,
							unitsListColumn);
				}
			}
			if (tableSchema.getRowCount() > 0) {
				tableSchema.selectRow(0);
			}
			showUnits(tableSchema.getSelectedRow());
			updateButtons();
		} finally {
			updating = false;
		}
	}

	/**
	 * 获取设置中的单位数据赋值给属性列表
	 * 
	 * @return 属性列表
	 */
	public ArrayList<MeasureSchema> getMeasureSchemaList() {
		tableSchema.acceptText();
		// The map is replaced by a new empty one on every call. Unit lists are read from the
		// hidden column as stored, so edits still only in the units table appear here only after
		// checkUnits has run.
		wordNameChangedMap = new HashMap<String, String>();
		ArrayList<MeasureSchema> list = new ArrayList<MeasureSchema>();

		for (int i = 0; i < tableSchema.getRowCount(); i++) {
			MeasureSchema ms = new MeasureSchema();

			Object tmp = tableSchema.data.getValueAt(i, typeColumn);
			// The type is trimmed through GMQuery.trimName; the stored units list object is placed
			// into the schema unchanged.
			ms.setType(GMQuery.trimName(tmp));

			tmp = tableSchema.data.getValueAt(i, unitsListColumn);
			@SuppressWarnings("unchecked")
			List<Units> unitsList = (List<Units>) tmp;
			ms.setUnitsList(unitsList);
			list.add(ms);
		}
		return list;
	}

	public Map<String, String> getWordNameChangedMap() {
		return wordNameChangedMap;
	}

	/**
	 * 添加属性项目
	 * 
	 * @return 当前页面数据无误时，返回true，否则为false
	 */
	public boolean addRow() {
		// 如果上一个单位无误，则新添加一条数据
		if (!checkUnits(tableSchema.getSelectedRow())) {
			return false;
		}
		try {
			updating = true;
			// A new schema starts with one Units of ratio 1, so its units table is not empty when
			// first shown.
			int row = tableSchema.addRow();

			// 添加一个Units
			List<Units> unitsList = new ArrayList<Units>();
			Units units = new Units();
			units.setRatio(1);
			unitsList.add(units);
			tableSchema.data.setValueAt(unitsList, row, unitsListColumn);
			GMQuery.scrollTableRowToVisible(tableSchema, row);
			showUnits(row);
			updateButtons();
		} finally {
			updating = false;
		}
		// Reported once for the whole addition, after the flag is cleared.
		dataChanged();
		return true;
	}

	/**
	 * 删除属性
	 * 
	 * @return 当前页面数据无误时，返回true，否则为false
	 */
	public boolean removeRow() {
		// No selection means there is nothing to remove, which counts as success; declining the
		// confirmation returns false.
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, messages
				.getMessage("panelmeasureschema.querydelete"), messages
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		// After deletion the units table follows whichever row is now selected; when no rows are
		// left, the selection is cleared so showUnits gets -1 and empties it.
		updating = true;
		boolean removed = tableSchema.deleteSelectedRows();
		updating = false;
		if (removed) {
			if (tableSchema.getRowCount() == 0) {
				tableSchema.clearSelection();
			}
			showUnits(tableSchema.getSelectedRow());
			updateButtons();
			dataChanged();
		}
		return removed;
	}

	/**
	 * 在属性表格中上移选中的属性
	 * 
	 * @return 没有选中行时返回true，否则返回是否移动了数据
	 */
	public boolean rowUp() {
		// Returns true when no row is selected; otherwise returns true only when shiftRowUp
		// reports an index above -1.
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		try {
			updating = true;
			// 与上一行交换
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
	 * 在属性表格中下移选中的属性
	 * 
	 * @return 没有选中行时返回true，否则返回是否移动了数据
	 */
	public boolean rowDown() {
		// Same contract as rowUp, moving the row down instead.
		if (tableSchema.getSelectedRow() < 0) {
			return true;
		}
		try {
			updating = true;
			// 与下一行交换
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
	 * 查找并选中单词“word”
	 * 
	 * @param word
	 */
	public void selectWord(Word word) {
		// Only MeasureWord instances are looked up. The search walks each Units of each schema row
		// in order and stops at the first whose split word names contain an exact match.
		if (word == null) {
			return;
		}
		if (!(word instanceof MeasureWord)) {
			return;
		}
		String wordName = word.getName();
		for (int i = 0; i < tableSchema.getRowCount(); i++) {
			@SuppressWarnings("unchecked")
			List<Units> unitsList = (List<Units>) tableSchema.data.getValueAt(
					i, unitsListColumn);
			if (unitsList != null) {
				for (int j = 0; j < unitsList.size(); j++) {
					Units units = unitsList.get(j);
					String wnames = units.getMeasureWordNames();
					if (StringUtils.isValidString(wnames)) {
						String[] wordNames = LexiconConfig
								.splitWordNames(wnames);
						for (String wn : wordNames) {
							if (wn.equals(wordName)) {
								// The previously selected row's units are stored first; selecting
								// under the flag then skips the row-focus check before showUnits
								// reloads the table.
								if (!checkUnits(tableSchema.getSelectedRow())) {
									return;
								}
								updating = true;
								tableSchema.selectRow(i);
								updating = false;
								showUnits(i);
								// The match index j is also the units table row, since showUnits
								// adds one row per Units in list order.
								tableUnits.selectRow(j);

								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 判断数据格式是否正确
	 * 
	 * @return 是否通过格式验证
	 */
	public boolean isValidData() {
		// Stores and checks the shown units first, then verifies the schema type column and shows
		// the message if there is one.
		if (!checkUnits(tableSchema.getSelectedRow())) {
			return false;
		}
		String message = tableSchema.getVerifyColumnMessage(typeColumn,
				typeTitle, true);
		if (message != null) {
			tableSchema.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * 显示属性的单位明细
	 * 
	 * @param row
	 *            二维度属性的行索引
	 */
	private void showUnits(int row) {
		// Pending edits are committed and then discarded with the rows, so a caller that wants to
		// keep them must run checkUnits on the old row first. A negative row leaves the table
		// empty.
		tableUnits.acceptText();
		tableUnits.removeAllRows();
		tableUnits.clearSelection();

		if (row < 0) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Units> unitsList = (List<Units>) tableSchema.data.getValueAt(row,
				unitsListColumn);
		if (unitsList != null) {
			for (Units units : unitsList) {
				int r = tableUnits.addRow();
				tableUnits.data.setValueAt(units.getName(), r, typeColumn);
				tableUnits.data
						.setValueAt(units.getRatio(), r, unitsListColumn);
				tableUnits.data.setValueAt(units.getMeasureWordNames(), r, 3);
			}
		}
	}

	/**
	 * 将单位页面的数据设置到二维度列表中
	 * 
	 * @param row
	 *            二维度属性的行索引
	 * @return 单位数据是否无误
	 */
	private boolean checkUnits(int row) {
		// With no schema row selected there is nothing to store. On any failure a message is shown
		// and the hidden list stays unchanged, because the new list is written only after every
		// row passes.
		if (row < 0) {
			return true;
		}

		// 获取单位数据
		tableUnits.acceptText();
		int count = tableUnits.getRowCount();
		if (count == 0) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, IdeMessage.get()
					.getMessage("panelmeasureschema.emptyunits"));
			return false;
		}
		if (!tableUnits.verifyColumnData(typeColumn, unitsNameTitle, true)) {
			return false;
		}
		if (!tableUnits.verifyColumnData(3, wordNameTitle, true)) {
			return false;
		}

		List<Units> unitsList = new ArrayList<Units>();
		for (int i = 0; i < count; i++) {
			Units units = new Units();
			String unitsName = (String) tableUnits.data.getValueAt(i,
					typeColumn);
			units.setName(unitsName);

			Object tmp = tableUnits.data.getValueAt(i, unitsListColumn);
			// Ratio examples: a Number cell holding 2 gives 2.0, and the text "2.5" gives 2.5. The
			// text "abc" shows the invalid-ratio message with the unit name and the trimmed text,
			// then fails. A cell that is neither a Number nor a string passing isValidString
			// defaults to 1.
			if (tmp instanceof Number) {
				double ratio = ((Number) tmp).doubleValue();
				units.setRatio(ratio);

			} else if (StringUtils.isValidString(tmp)) {
				String sratio = (String) tmp;
				sratio = sratio.trim();
				try {
					double ratio = Double.parseDouble((String) tmp);
					units.setRatio(ratio);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(GVQuery.appFrame, messages
							.getMessage("panelmeasureword.invalidratio",
									unitsName, sratio));
					return false;
				}

			} else {
				units.setRatio(1);
			}

			String wordName = (String) tableUnits.data.getValueAt(i, 3);
			// When a word name is rejected, the offending row is selected and scrolled into view
			// before the error is shown.
			String error = GMQuery.checkWordName(wordName, wordNameTitle);
			if (error != null) {
				tableUnits.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableUnits, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
			units.setMeasureWordNames(wordName);

			unitsList.add(units);
		}

		// 设置数据
		tableSchema.data.setValueAt(unitsList, row, unitsListColumn);
		return true;
	}

	/**
	 * 更新按钮状态
	 */
	private void updateButtons() {
		// All four buttons follow one rule: enabled exactly when a schema row is selected, since
		// units belong to a schema.
		int row = tableSchema.getSelectedRow();
		boolean enabled = row > -1;
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}

	/**
	 * 构造页面
	 */
	private void buildUi() {
		/**
		 * 左侧面板元素
		 */
		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JLabel(GCQuery.TITLE_MEASURE_SCHEMA_CONFIG), GMQuery
				.getGBC(1, 1, true));

		GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(tableSchema), gbc);

		/**
		 * 右侧面板元素
		 */
		JPanel panelRight = new JPanel(new GridBagLayout());
		panelRight.add(new JLabel(GCQuery.TITLE_MEASURE_SCHEMA_UNITS), GMQuery
				.getGBC(1, 1, true));

		gbc = GMQuery.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(addButton, gbc);
		gbc = GMQuery.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(deleteButton, gbc);
		gbc = GMQuery.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelRight.add(upButton, gbc);
		gbc = GMQuery.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelRight.add(downButton, gbc);

		gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelRight.add(new JScrollPane(tableUnits), gbc);

		/**
		 * 显示面板
		 */
		add(panelLeft);
		add(panelRight);

		GMQuery.initTable(tableSchema);
		GMQuery.initTable(tableUnits);
		// The units list column stays in the model for storage but is hidden from view.
		tableSchema.setColumnVisible(unitsListTitle, false);
		tableUnits.setToolTipText(GCQuery.TOOL_TIP_WORD);

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableUnits.requestFocusInWindow();
				int row = tableUnits.addRow();
				// 添加预设值，方便修改
				tableUnits.data.setValueAt(1, row, unitsListColumn);
				GMQuery.scrollTableRowToVisible(tableUnits, row);
				dataChanged();
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						messages
								.getMessage("panelmeasureschema.querydeleteunits"),
						messages.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				tableUnits.requestFocusInWindow();
				// dataChanged fires only when rows were actually deleted.
				if (tableUnits.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableUnits.requestFocusInWindow();
				// shiftUp and shiftDown return -1 when nothing moved, so only real moves are
				// reported.
				if (tableUnits.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableUnits.requestFocusInWindow();
				if (tableUnits.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
		updateButtons();
	}
}
