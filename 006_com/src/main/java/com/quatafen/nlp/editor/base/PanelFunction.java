/*
 * Edits one Function in a vertical split pane: the top half holds its identifiers, formula, two
 * flags, a parameter table and a table of words for the selected parameter, and the bottom half
 * holds its function words. setFunction copies a Function into the widgets, and save writes the
 * widgets back into that same Function object. Each parameter row keeps its word list in a hidden
 * column. showParamWordList copies that list into the word table, and saveParamWordList checks the
 * word table and copies it back; row-focus changes, adding or moving a parameter row, and
 * isValidData run saveParamWordList first. The shared preventChange flag mutes change
 * notifications while the panel fills its own tables, and subclasses receive the remaining
 * notifications through dataChanged.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Abstract because each user of the panel supplies dataChanged to learn that the edited function
 * has been modified.
 */
public abstract class PanelFunction extends JSplitPane implements IPanelQuery {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeMessage.get();
	private JLabel labelId = new JLabel(GCQuery.TITLE_ID);
	private JTextField tfID = new JTextField();

	private JLabel labelIdEn = new JLabel("英文标识");
	private JTextField tfIDEn = new JTextField();

	private JLabel labelFormula = new JLabel("格式化表达式");
	private JTextField tfFormula = new JTextField();

	private JCheckBox cbExpFormula = new JCheckBox("Formula为表达式");

	private JCheckBox cbObjectParam = new JCheckBox("第一个参数为对象参数");

	/**
	 * Change notifications from the function-word panel go through setChanged, so they are dropped
	 * while preventChange is set.
	 */
	private PanelFunctionWord panelFuncWord = new PanelFunctionWord("功能") {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			PanelFunction.this.setChanged();
		}
	};

	/**
	 * Column indices of tableParam; column 0 is the index column. Column 6 holds each parameter's
	 * word list and is hidden in init.
	 */
	private final byte COL_ID = 1;
	private final byte COL_IDEN = 2;
	private final byte COL_TYPE = 3;
	private final byte COL_CAN_OMIT_PARAM_NAME = 4;
	private final byte COL_CAN_OMIT_PARAM = 5;
	private final byte COL_PARAM_NAME_LIST = 6;

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_ID = GCQuery.TITLE_ID;
	private final String TITLE_IDEN = "英文标识";
	private final String TITLE_TYPE = GCQuery.TITLE_TYPE;

	private final String TITLE_CAN_OMIT_PARAM_NAME = "可以省略参数名";

	private final String TITLE_CAN_OMIT_PARAM = "可以省略参数值";

	/**
	 * Used both as a column header and as the key by which init hides this column.
	 */
	private final String TITLE_PARAM_NAME_LIST = "TITLE_PARAM_WORD_LIST";

	private JTableEx tableParam = new JTableEx(new String[] { TITLE_INDEX,
			TITLE_ID, TITLE_IDEN, TITLE_TYPE, TITLE_CAN_OMIT_PARAM_NAME,
			TITLE_CAN_OMIT_PARAM, TITLE_PARAM_NAME_LIST }) {
		private static final long serialVersionUID = 1L;

		// Unchanged values return early, so re-entering the same text never reports a change;
		// while preventChange is set the value is still stored, and only the notification is
		// skipped.
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (PanelFunction.this.preventChange) {
				return;
			}
			PanelFunction.this.setChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_ID:
			case COL_IDEN:
				GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col);
				break;
			default:
			}
		}

		// The old row's word list is saved before the new row's list is shown. If saving fails,
		// for example because of an invalid word name, the new row's words are not loaded and the
		// old row is reselected.
		public void rowfocusChanged(final int oldRow, int newRow) {
			if (PanelFunction.this.preventChange) {
				return;
			}
			if (!saveParamWordList(oldRow)) {
				if (oldRow > -1) {
					// Keep the previous row selected while its parameter words are invalid
					SwingUtilities.invokeLater(new Runnable() {
						// Runs after the current selection change has finished; preventChange
						// makes any rowfocusChanged fired by this reselection return at once
						// instead of trying to save again.
						public void run() {
							try {
								PanelFunction.this.preventChange = true;
								tableParam.acceptText();
								tableParam.setRowSelectionInterval(oldRow,
										oldRow);
								tableParam.setEditingRow(oldRow);
							} finally {
								PanelFunction.this.preventChange = false;
							}
						}
					});
				}
				return;
			}
			showParamWordList(newRow);
		}
	};

	private JButton jBAddParamWord = GMQuery.getIconButton((byte) 1);
	private JButton jBDeleteParamWord = GMQuery.getIconButton((byte) 2);
	private JButton jBUpParamWord = GMQuery.getIconButton((byte) 3);
	private JButton jBDownParamWord = GMQuery.getIconButton((byte) 4);

	private final int COL_WORD_NAME = 1;

	private final String TITLE_WORD_NAME = "参数词名称";

	/**
	 * Shows only the words of the selected parameter row; edits here reach the hidden column of
	 * tableParam only when saveParamWordList runs.
	 */
	private JTableEx tableParamWord = new JTableEx(new String[] { TITLE_INDEX,
			TITLE_WORD_NAME }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (PanelFunction.this.preventChange) {
				return;
			}
			PanelFunction.this.setChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_WORD_NAME:
				GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col);
				break;
			default:
			}
		}
	};

	/**
	 * While true, setChanged and the table overrides do not call dataChanged, and rowfocusChanged
	 * neither saves nor reloads word lists.
	 */
	private boolean preventChange = false;

	private Function func;
	/**
	 * Identifiers that the edited function must not reuse; isValidData reads it, so setFunction
	 * must be called before validation.
	 */
	private List<String> existFuncNames;

	public PanelFunction() {
		try {
			// Set during layout and listener setup so that building the tables fires no change
			// notifications.
			preventChange = true;

			init();

		} finally {
			preventChange = false;
		}
	}

	public abstract void dataChanged();

	/**
	 * Keeps the given function and name list for save and isValidData. A null function clears
	 * every field instead of loading it.
	 */
	public void setFunction(Function func, List<String> existFuncNames,
			Vector<String> typeIDs) {
		this.func = func;
		this.existFuncNames = existFuncNames;
		try {
			preventChange = true;

			// A pending cell edit is committed before the rows are removed, so it cannot be
			// written into a row that no longer exists.
			tableParam.acceptText();
			tableParam.removeAllRows();
			tableParam.clearSelection();

			if (func != null) {
				tfID.setText(func.getId());
				tfIDEn.setText(func.getIdEN());
				tfFormula.setText(func.getFormula());
				cbExpFormula.setSelected(func.isExpFormula());
				cbObjectParam.setSelected(func.isHasObjectParam());

				List<Parameter> paramList = func.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						int row = tableParam.addRow();
						// Values are written straight to the table's data rather than through the
						// overridden setValueAt; the parameter's word list goes into the hidden
						// column.
						tableParam.data.setValueAt(param.getId(), row, COL_ID);
						tableParam.data.setValueAt(param.getIdEN(), row,
								COL_IDEN);
						tableParam.data.setValueAt(param.getTypeID(), row,
								COL_TYPE);
						tableParam.data.setValueAt(param.canOmitParamName(),
								row, COL_CAN_OMIT_PARAM_NAME);
						tableParam.data.setValueAt(param.isCanOmitParam(), row,
								COL_CAN_OMIT_PARAM);
						tableParam.data.setValueAt(param.getNameList(), row,
								COL_PARAM_NAME_LIST);
					}
				}
				panelFuncWord.setFunctionWordList(func.getNameList());
			} else {
				tfID.setText("");
				tfIDEn.setText("");
				tfFormula.setText("");
				cbExpFormula.setSelected(false);
				cbObjectParam.setSelected(false);
				panelFuncWord.setFunctionWordList(new ArrayList());
			}
			// Selecting the first row shows its words; with no rows getSelectedRow is -1 and
			// showParamWordList only clears the word table.
			if (tableParam.getRowCount() > 0) {
				tableParam.selectRow(0);
			}
			showParamWordList(tableParam.getSelectedRow());
			enableButtons();
		} finally {
			preventChange = false;
		}

		// The type drop-down is rebuilt on each call from the built-in value types plus the given
		// typeIDs, with an empty entry first.
		Vector<String> valueTypes = GMQuery.getValueTypes();
		valueTypes.addAll(typeIDs);
		valueTypes.insertElementAt("", 0);
		tableParam.setColumnDropDown(COL_TYPE, valueTypes, valueTypes, true);
	}

	/**
	 * Returns false only when no function is set. The word table is not flushed here, so unsaved
	 * edits to the selected row's words reach the function only after saveParamWordList has run,
	 * for example through isValidData.
	 */
	public boolean save() {
		if (func == null) {
			return false;
		}
		Object tmp;

		String id = tfID.getText();
		func.setId(id);

		String idEn = tfIDEn.getText();
		func.setIdEN(idEn);

		func.setFormula(tfFormula.getText());
		func.setExpFormula(cbExpFormula.isSelected());

		func.setHasObjectParam(cbObjectParam.isSelected());

		List<Parameter> paramList = new ArrayList<Parameter>();

		int rc = tableParam.getRowCount();
		for (int r = 0; r < rc; r++) {
			Parameter param = new Parameter();

			tmp = tableParam.data.getValueAt(r, COL_ID);
			param.setId(GMQuery.trimName(tmp));

			tmp = tableParam.data.getValueAt(r, COL_IDEN);
			param.setIdEN(GMQuery.trimName(tmp));

			tmp = tableParam.data.getValueAt(r, COL_TYPE);
			param.setTypeID((String) tmp);

			tmp = tableParam.data.getValueAt(r, COL_CAN_OMIT_PARAM_NAME);
			// A checkbox cell that was never ticked, as in a row made by addRow, can be null and
			// is stored as false.
			param.setCanOmitParamName(tmp != null ? (Boolean) tmp : false);

			tmp = tableParam.data.getValueAt(r, COL_CAN_OMIT_PARAM);
			param.setCanOmitParam(tmp != null ? (Boolean) tmp : false);

			tmp = tableParam.data.getValueAt(r, COL_PARAM_NAME_LIST);
			param.setNameList((List) tmp);

			paramList.add(param);
		}

		func.setParamList(paramList);

		func.setNameList(panelFuncWord.getFunctionWordList());
		return true;
	}

	/**
	 * For a FunctionWord, the first word-table row whose cell, split by
	 * LexiconConfig.splitWordNames, contains exactly that name is selected. For a ParamWord, the
	 * first parameter row whose ID matches the word's name and whose split word list contains that
	 * name, both ignoring case, is selected.
	 */
	public void selectWord(Word word) {
		if (word == null) {
			return;
		}
		if (word instanceof FunctionWord) {
			FunctionWord funcWord = (FunctionWord) word;
			for (int i = 0; i < tableParamWord.getRowCount(); i++) {
				Object temp = tableParamWord.data.getValueAt(i, COL_WORD_NAME);
				if (StringUtils.isValidString(temp)) {
					String[] wordNames = LexiconConfig
							.splitWordNames((String) temp);
					for (String wordName : wordNames) {
						if (funcWord.getName().equals(wordName)) {
							tableParamWord.selectRow(i);
							GMQuery.scrollTableRowToVisible(tableParamWord, i);
							return;
						}
					}
				}
			}
		} else if (word instanceof ParamWord) {
			ParamWord paramWord = (ParamWord) word;
			for (int i = 0; i < tableParam.getRowCount(); i++) {
				List<ParamWord> paramList = (List<ParamWord>) tableParam.data
						.getValueAt(i, COL_PARAM_NAME_LIST);
				if (paramList != null) {
					Object temp = tableParam.data.getValueAt(i, COL_ID);
					if (StringUtils.isValidString(temp)) {
						String paramID = (String) temp;

						List<? extends Word> pl = LexiconConfig
								.splitWordList(paramList);
						for (Word w : pl) {
							// Both tests compare against the same word's name, so a ParamWord "x"
							// matches only a row with ID "x" whose word list also includes "x".
							if (word.getName().equalsIgnoreCase(w.getName())) {
								if (paramID != null
										&& paramID.equalsIgnoreCase(paramWord
												.getName())) {
									tableParam.selectRow(i);
									GMQuery.scrollTableRowToVisible(tableParam,
											i);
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
	 * Refuses to add a row while the current row's words are invalid. The new row gets a default
	 * type, and its empty word list clears the word table.
	 */
	public boolean addRow() {
		if (!saveParamWordList(tableParam.getSelectedRow())) {
			return false;
		}

		try {
			preventChange = true;

			int row = tableParam.addRow();
			tableParam.data.setValueAt("字符串", row, COL_TYPE);
			GMQuery.scrollTableRowToVisible(tableParam, row);

			showParamWordList(row);
			enableButtons();
		} finally {
			preventChange = false;
		}

		dataChanged();

		return true;
	}

	/**
	 * Returns true when no row is selected and false when the user declines the deletion.
	 * preventChange keeps rowfocusChanged from saving or loading words while rows are deleted; the
	 * words of whichever row is then selected are loaded afterwards.
	 */
	public boolean removeRow() {
		if (tableParam.getSelectedRow() < 0) {
			return true;
		}
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				"确定要删除参数吗？", mm.getMessage("public.delete"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
		if (option != JOptionPane.YES_OPTION)
			return false;

		preventChange = true;
		boolean removed = tableParam.deleteSelectedRows();
		preventChange = false;

		if (removed) {
			if (tableParam.getRowCount() == 0) {
				tableParam.clearSelection();
			}

			showParamWordList(tableParam.getSelectedRow());
			enableButtons();
			dataChanged();
		}

		return removed;
	}

	/**
	 * Flushes the selected row's words first so they move with the row; a non-negative index
	 * returned by shiftRowUp means the row moved.
	 */
	public boolean rowUp() {
		if (!saveParamWordList(tableParam.getSelectedRow())) {
			return false;
		}
		if (tableParam.getSelectedRow() < 0) {
			return true;
		}
		try {
			preventChange = true;
			int index = tableParam.shiftRowUp(-1);
			boolean isUp = (index > -1);
			if (isUp) {
				dataChanged();
			}
			return isUp;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Mirrors rowUp, moving the selected parameter row one place down.
	 */
	public boolean rowDown() {
		if (!saveParamWordList(tableParam.getSelectedRow())) {
			return false;
		}
		if (tableParam.getSelectedRow() < 0) {
			return true;
		}
		try {
			preventChange = true;
			int index = tableParam.shiftRowDown(-1);
			boolean isDown = (index > -1);
			if (isDown) {
				dataChanged();
			}
			return isDown;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Checks run in this order: flush the word list, commit the pending parameter cell, require a
	 * non-empty identifier that is not in existFuncNames, then verify the parameter ID column.
	 */
	public boolean isValidData() {
		if (!saveParamWordList(tableParam.getSelectedRow())) {
			return false;
		}
		tableParam.acceptText();

		String id = tfID.getText();
		if (!StringUtils.isValidString(id)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "请输入标识。");
			return false;
		}
		if (existFuncNames.contains(id)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "标识：" + id
					+ "已经存在。");
			return false;
		}

		if (!tableParam.verifyColumnData(COL_ID, TITLE_ID, true)) {
			return false;
		}

		return true;
	}

	/**
	 * The single gate for notifications from keystrokes, checkboxes and table edits; button
	 * handlers call dataChanged directly.
	 */
	private void setChanged() {
		if (preventChange) {
			return;
		}
		dataChanged();
	}

	private void init() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// The divider sits at 45% of the application frame height, so an 800-pixel frame gives
		// 360. GVQuery.appFrame must already exist when the panel is built.
		int split_pos = new Double(0.45 * GVQuery.appFrame.getHeight())
				.intValue();
		setDividerLocation(split_pos);

		final JPanel panelMain = new JPanel(new GridBagLayout());
		panelMain.add(labelId, GMQuery.getGBC(0, 0));
		panelMain.add(tfID, GMQuery.getGBC(0, 1, true));
		panelMain.add(labelIdEn, GMQuery.getGBC(0, 2));
		panelMain.add(tfIDEn, GMQuery.getGBC(0, 3, true));

		panelMain.add(labelFormula, GMQuery.getGBC(1, 0));
		panelMain.add(tfFormula, GMQuery.getGBC(1, 1, true));
		panelMain.add(cbExpFormula, GMQuery.getGBC(1, 3, true));

		panelMain.add(cbObjectParam, GMQuery.getGBC(2, 1, true));

		// The parameter table column takes weight 0.8 and the word column takes the remaining 0.2
		// of the extra width.
		final double LEFT_WEIGHTX = 0.8;
		JPanel panelParam = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GMQuery.getGBC(0, 0, false, false);
		gbc.weightx = LEFT_WEIGHTX;
		panelParam.add(new JLabel("参数"), gbc);

		gbc = GMQuery.getGBC(1, 0, false, true);
		gbc.weightx = LEFT_WEIGHTX;
		panelParam.add(new JScrollPane(tableParam), gbc);

		JPanel panelParamWordBar = new JPanel(new GridBagLayout());
		panelParamWordBar.add(new JLabel("参数词"), GMQuery.getGBC(0, 0, true));
		gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelParamWordBar.add(jBAddParamWord, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelParamWordBar.add(jBDeleteParamWord, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelParamWordBar.add(jBUpParamWord, gbc);
		gbc = GMQuery.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelParamWordBar.add(jBDownParamWord, gbc);

		gbc = GMQuery.getGBC(0, 1, false, false, 0, 0);
		gbc.weightx = 1 - LEFT_WEIGHTX;
		panelParam.add(panelParamWordBar, gbc);

		gbc = GMQuery.getGBC(1, 1, false, true);
		gbc.weightx = 1 - LEFT_WEIGHTX;
		panelParam.add(new JScrollPane(tableParamWord), gbc);

		// The parameter area sits below the three field rows, spans the four grid columns and
		// takes the spare space.
		gbc = GMQuery.getGBC(3, 0, true, true, 0, 0);
		gbc.gridwidth = 4;
		panelMain.add(panelParam, gbc);

		add(panelMain, JSplitPane.TOP);
		add(panelFuncWord, JSplitPane.BOTTOM);
		// Each typed key in the three text fields reports a change.
		tfID.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				setChanged();
			}
		});
		tfIDEn.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				setChanged();
			}
		});
		tfFormula.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				setChanged();
			}
		});
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setChanged();
			}
		};
		cbExpFormula.addActionListener(al);
		cbObjectParam.addActionListener(al);

		GMQuery.initTable(tableParam);
		// The two "can omit" columns are shown as checkboxes, which is why save reads them as
		// Boolean.
		tableParam.setColumnCheckBox(COL_CAN_OMIT_PARAM_NAME);
		tableParam.setColumnCheckBox(COL_CAN_OMIT_PARAM);
		tableParam.setToolTipText(GCQuery.TOOL_TIP_WORD);
		tableParam.setColumnVisible(TITLE_PARAM_NAME_LIST, false);

		GMQuery.initTable(tableParamWord);
		enableButtons();

		// The word buttons work on tableParamWord only; the new word list reaches the parameter
		// row on the next saveParamWordList.
		jBAddParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableParamWord.requestFocusInWindow();
				int row = tableParamWord.addRow();
				GMQuery.scrollTableRowToVisible(tableParamWord, row);
				dataChanged();
			}
		});

		jBDeleteParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						"确定要删除参数词吗？", mm.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
				if (option != JOptionPane.YES_OPTION)
					return;

				tableParamWord.requestFocusInWindow();
				if (tableParamWord.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});

		jBUpParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableParamWord.requestFocusInWindow();
				if (tableParamWord.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		jBDownParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableParamWord.requestFocusInWindow();
				if (tableParamWord.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
	}

	/**
	 * Commits any pending edit and then clears the word table; for a negative row it stays empty,
	 * and otherwise it is filled from the row's hidden list.
	 */
	private void showParamWordList(int row) {
		tableParamWord.acceptText();

		tableParamWord.removeAllRows();
		tableParamWord.clearSelection();

		if (row < 0) {
			return;
		}
		List<String> paramWordList = (List<String>) tableParam.data.getValueAt(
				row, COL_PARAM_NAME_LIST);
		if (paramWordList != null) {
			for (String word : paramWordList) {
				int r = tableParamWord.addRow();
				tableParamWord.data.setValueAt(word, r, COL_WORD_NAME);
			}
		}
	}

	/**
	 * Returns true without doing anything when no row is given. If verifyColumnData rejects the
	 * word names, the hidden cell keeps its old list and false is returned; otherwise a new list
	 * of trimmed names replaces it.
	 */
	private boolean saveParamWordList(int row) {
		if (row < 0) {
			return true;
		}
		tableParamWord.acceptText();
		int count = tableParamWord.getRowCount();

		if (!tableParamWord.verifyColumnData(COL_WORD_NAME, TITLE_WORD_NAME,
				true)) {
			return false;
		}
		List<String> paramWordList = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String tmp = (String) tableParamWord.data.getValueAt(i,
					COL_WORD_NAME);
			paramWordList.add(GMQuery.trimName(tmp));
		}
		tableParam.data.setValueAt(paramWordList, row, COL_PARAM_NAME_LIST);
		return true;
	}

	/**
	 * Word lists belong to a parameter row, so the four word buttons are enabled only while a
	 * parameter row is selected.
	 */
	private void enableButtons() {
		int row = tableParam.getSelectedRow();
		boolean enabled = (row > -1);
		jBAddParamWord.setEnabled(enabled);
		jBDeleteParamWord.setEnabled(enabled);
		jBUpParamWord.setEnabled(enabled);
		jBDownParamWord.setEnabled(enabled);
	}

	public PanelFunctionWord getPanelFuncWord() {
		return panelFuncWord;
	}

	/**
	 * Only replaces the field; the split pane still shows the panel that init added at
	 * construction.
	 */
	public void setPanelFuncWord(PanelFunctionWord panelFuncWord) {
		this.panelFuncWord = panelFuncWord;
	}
}
