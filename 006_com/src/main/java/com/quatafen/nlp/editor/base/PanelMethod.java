/*
 * Provides a Swing split-pane editor for one Method. The top half holds the method's id, English
 * id, formula, result type and flags, plus a parameter table beside a second table of parameter
 * words; the bottom half holds the function-word panel. setMethod loads a Method into the widgets,
 * and save writes them back into that same object. Each parameter row keeps its word names as a
 * List in a hidden column: showParamWordList copies that list into the word table, and
 * saveParamWordList validates the word table and copies it back. Every user edit goes through
 * setChanged, which calls the subclass hook dataChanged unless the preventChange flag is set.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.Method;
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

public abstract class PanelMethod extends JSplitPane implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	
	private MessageManager mm = IdeMessage.get(); 
	
	private JLabel labelId = new JLabel(GCQuery.TITLE_ID);
	private JTextField tfID = new JTextField();
	private JLabel labelIdEn = new JLabel("英文标识");
	private JTextField tfIDEn = new JTextField();
	private JLabel labelResultType = new JLabel("返回值类型标识");
	private JComboBoxEx cbResultType = new JComboBoxEx();
	private JLabel labelFormula = new JLabel("格式化字符串");
	private JTextField tfFormula = new JTextField();
	private JLabel labelSqlFormula = new JLabel("SQL格式化表达式");
	/**
	 * The checkbox caption is built from labelFormula's text, so this field must stay declared
	 * after labelFormula in initializer order.
	 */
	private JCheckBox cbExpFormula = new JCheckBox("【" + labelFormula.getText() + "】是否是表达式");
	private JCheckBox cbObjectParam = new JCheckBox("第一个参数是否是对象参数");
	/**
	 * Function-word edits are routed through setChanged rather than dataChanged, so they are
	 * ignored while preventChange is set during loading.
	 */
	private PanelFunctionWord panelFuncWord = new PanelFunctionWord("函数") {
		private static final long serialVersionUID = 1L;
		
		public void dataChanged() {
			PanelMethod.this.setChanged();
		};
	};
	
	//参数
	private final byte COL_ID = 1;
	private final byte COL_IDEN = 2;
	private final byte COL_TYPE = 3;
	private final byte COL_CAN_OMIT_PARAM_NAME = 4;
	private final byte COL_CAN_OMIT_PARAM = 5;
	private final byte COL_PARAM_NAME_LIST = 6;
	/**
	 * Column 0 of both tables is this index column, which is why the COL_ constants start at 1.
	 */
	private final String TITLE_INDEX = mm.getMessage( "tableselectname.index" );
	private final String TITLE_ID = GCQuery.TITLE_ID;
	private final String TITLE_IDEN = "英文标识";
	private final String TITLE_TYPE = GCQuery.TITLE_TYPE;
	private final String TITLE_CAN_OMIT_PARAM_NAME = "可以省略参数名";
	private final String TITLE_CAN_OMIT_PARAM = "可以省略参数值";
	/**
	 * This title is also how init hides the column by name. The cell holds a List of word names,
	 * not a String.
	 */
	private final String TITLE_PARAM_NAME_LIST = "TITLE_PARAM_WORD_LIST";
	/**
	 * The column constants must match the position of each title in this array; for example,
	 * COL_TYPE = 3 is TITLE_TYPE.
	 */
	private JTableEx tableParam = new JTableEx(new String[]{TITLE_INDEX, TITLE_ID, TITLE_IDEN, TITLE_TYPE, TITLE_CAN_OMIT_PARAM_NAME, TITLE_CAN_OMIT_PARAM, TITLE_PARAM_NAME_LIST}) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// Leaves the cell untouched and reports nothing when isItemDataChanged says the value
			// is unchanged.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			
			super.setValueAt(aValue, row, column);
			
			// Programmatic writes made while preventChange is set update the cell but do not mark
			// the method as changed.
			if (PanelMethod.this.preventChange) return;
			
			PanelMethod.this.setChanged();
		}
		
		public void doubleClicked(int xpos, int ypos, final int row, final int col, MouseEvent e) {
			// Only the id and English id columns open the text dialog on double-click; the type
			// and checkbox columns keep their own editors.
			switch (col) {
				case COL_ID:
				case COL_IDEN:
					GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col);
					break;
			}
		}
		
		public void rowfocusChanged(final int oldRow, int newRow) {
			if (PanelMethod.this.preventChange) {
				return;
			}
			
			// The old row's word list must be saved before the new row's list replaces the
			// contents of tableParamWord, or those edits would be lost.
			if (!saveParamWordList(oldRow)) {
				// Keep the previous row selected while its parameter words are invalid
				if (oldRow > -1) {
					// The reselection is deferred until the current selection change has finished.
					// preventChange makes the resulting rowfocusChanged call return at once, so
					// validation does not run again.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								PanelMethod.this.preventChange = true;
								tableParam.acceptText();
								tableParam.setRowSelectionInterval(oldRow, oldRow);
								tableParam.setEditingRow(oldRow);
							} finally {
								PanelMethod.this.preventChange = false;
							}
						}
					});
				}
				
				return;
			}

			showParamWordList(newRow);
		}
	};
	/**
	 * These four buttons act only on tableParamWord. enableButtons enables them only while a
	 * parameter row is selected.
	 */
	private JButton jBAddParamWord = GMQuery.getIconButton((byte) 1), jBDeleteParamWord = GMQuery.getIconButton((byte) 2), 
			jBUpParamWord = GMQuery.getIconButton((byte) 3),	jBDownParamWord = GMQuery.getIconButton((byte) 4);	
	private final int COL_WORD_NAME = 1;
	private final String TITLE_WORD_NAME = "参数词名称";
	/**
	 * Shows only the selected parameter's words. Its edits are kept only when saveParamWordList
	 * copies them into the hidden column of tableParam.
	 */
	private JTableEx tableParamWord = new JTableEx(new String[] {TITLE_INDEX, TITLE_WORD_NAME}) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			
			super.setValueAt(aValue, row, column);
			
			if (PanelMethod.this.preventChange) return;
			
			PanelMethod.this.setChanged();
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
	 * Set around programmatic changes so that dirty notifications and row-focus handling are
	 * skipped. Every user of it except removeRow resets it in a finally block.
	 */
	private boolean preventChange = false;
	
	/**
	 * The object that save writes into. save returns false while this is null.
	 */
	private Method oldMethod;
	
	/**
	 * The ids isValidData rejects as duplicates. This is assigned only by setMethod.
	 */
	private List<String> existMethodNames;
	
	public PanelMethod() {
		try {
			// Guards the widget setup in init so that nothing it triggers reaches dataChanged.
			preventChange = true;
			
			init();
		} finally {
			preventChange = false;
		}
	}
	
	/**
	 * Hook that subclasses implement; it is called each time the user changes the method's data.
	 */
	public abstract void dataChanged();
	
	/**
	 * Must be called before isValidData, which reads existMethodNames. A null method clears all
	 * fields and refreshes the type lists.
	 */
	public void setMethod(Method method, List<String> existMethodNames, Vector<String> typeIDs) {
		this.oldMethod = method;
		this.existMethodNames = existMethodNames;
		try {
			preventChange = true;
			
			// Commits any open cell editor before the rows are removed, so a stale edit is not
			// written afterwards.
			tableParam.acceptText();
			
			tableParam.removeAllRows();
			tableParam.clearSelection();
			
			// The type choices are the values from GMQuery followed by the caller's typeIDs, with
			// an empty string at index 0 so that a type can be left blank.
			Vector<String> valueTypes = GMQuery.getValueTypes();
			valueTypes.addAll(typeIDs);
			valueTypes.insertElementAt("", 0);
			tableParam.setColumnDropDown(COL_TYPE, valueTypes, valueTypes, true);
		
			// The result-type combo gets its own Vector holding the same items.
			Vector<String> resultValueTypes = new Vector<String>();
			resultValueTypes.addAll(valueTypes);
			cbResultType.x_setData(resultValueTypes, resultValueTypes);
			
			if (method != null) {
				tfID.setText(method.getId());
				tfIDEn.setText(method.getIdEN());
				tfFormula.setText(method.getFormula());
				cbExpFormula.setSelected(method.isExpFormula());
				cbObjectParam.setSelected(method.isHasObjectParam());
				
				//参数
				
				List<Parameter> paramList = method.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						int row = tableParam.addRow();
						// Writes through tableParam.data rather than the overridden setValueAt, so
						// the change check and notification in that override are skipped.
						tableParam.data.setValueAt(param.getId(), row, COL_ID);
						tableParam.data.setValueAt(param.getIdEN(), row, COL_IDEN);
						tableParam.data.setValueAt(param.getTypeID(), row, COL_TYPE);
						tableParam.data.setValueAt(param.canOmitParamName(), row, COL_CAN_OMIT_PARAM_NAME);
						tableParam.data.setValueAt(param.isCanOmitParam(), row, COL_CAN_OMIT_PARAM);
						// Stores the parameter's own name list in the hidden column;
						// saveParamWordList later replaces it with a newly built list.
						tableParam.data.setValueAt(param.getNameList(), row, COL_PARAM_NAME_LIST);
					}
				}
				
				panelFuncWord.setFunctionWordList(method.getNameList());
				
				String typeID = method.getResultValueTypeID();
				cbResultType.setSelectedItem( typeID );
			} else {
				tfID.setText("");
				tfIDEn.setText("");
				tfFormula.setText("");
				cbExpFormula.setSelected(false);
				cbObjectParam.setSelected(false);
				panelFuncWord.setFunctionWordList(new ArrayList());
			}
			
			// Selecting the first row makes the word table show that row's words. With no rows,
			// getSelectedRow is -1 and the word table is just cleared.
			if (tableParam.getRowCount() > 0) {
				tableParam.selectRow(0);
			}
			showParamWordList(tableParam.getSelectedRow());
			
			enableButtons();
		} finally {
			preventChange = false;
		}
	}
	
	/**
	 * Overwrites the fields of oldMethod in place. Words edited for the selected parameter reach
	 * the hidden column only through saveParamWordList, which is called by isValidData, row
	 * changes and the row buttons, not by save.
	 */
	public boolean save() {	
		if (oldMethod == null) {
			return false;
		}
		
		//基本信息
		String id = tfID.getText();
		oldMethod.setId(id);
		
		String idEn = tfIDEn.getText();
		oldMethod.setIdEN(idEn);
		oldMethod.setFormula(tfFormula.getText());
		oldMethod.setExpFormula(cbExpFormula.isSelected());
		oldMethod.setHasObjectParam(cbObjectParam.isSelected());
		
		//参数
		List<Parameter> paramList = new ArrayList<Parameter>();
		int rc = tableParam.getRowCount();
		for (int r = 0; r < rc; r++) {
			Parameter param = new Parameter();
			Object tmp = tableParam.data.getValueAt(r, COL_ID);
			param.setId(GMQuery.trimName(tmp));
			
			tmp = tableParam.data.getValueAt(r, COL_IDEN);
			param.setIdEN(GMQuery.trimName(tmp));
			
			tmp = tableParam.data.getValueAt(r, COL_TYPE);
			param.setTypeID((String)tmp);
			
			tmp = tableParam.data.getValueAt(r, COL_CAN_OMIT_PARAM_NAME);
			// A checkbox cell that was never set, such as one in a row created by addRow, is saved
			// as false.
			param.setCanOmitParamName(tmp != null ? (Boolean)tmp : false);
			
			tmp = tableParam.data.getValueAt(r, COL_CAN_OMIT_PARAM);
			param.setCanOmitParam(tmp != null ? (Boolean)tmp : false);
			
			tmp = tableParam.data.getValueAt(r, COL_PARAM_NAME_LIST);
			// May be null for a row whose word list was never saved.
			param.setNameList((List)tmp);
			
			paramList.add(param);
		}
		oldMethod.setParamList(paramList);
		
		// Can be the blank entry at index 0 when no type was chosen.
		oldMethod.setResultValueTypeID((String)cbResultType.getSelectedItem());
		
		//函数词
		oldMethod.setNameList(panelFuncWord.getFunctionWordList());
		
		return true;
	}

	/**
	 * Does nothing for a null word or a word of any other type. The first matching row is selected
	 * and scrolled into view, and the method then returns.
	 */
	public void selectWord(Word word) {
		if (word == null) return;
		
		if (word instanceof FunctionWord) {
			FunctionWord funcWord = (FunctionWord)word;
			
			for (int i = 0; i < tableParamWord.getRowCount(); i++) {
				Object temp = tableParamWord.data.getValueAt(i, COL_WORD_NAME);
				// A word cell may hold several names, which LexiconConfig.splitWordNames
				// separates. The match is case-sensitive; for example, a cell split into "a" and
				// "b" matches a FunctionWord named "b".
				if (!StringUtils.isValidString(temp)) {
					continue;
				}
				
				String[] wordNames = LexiconConfig.splitWordNames((String)temp);
				for (String wordName : wordNames) {
					if (funcWord.getName().equals(wordName)) {
						tableParamWord.selectRow(i);
						GMQuery.scrollTableRowToVisible(tableParamWord, i);
						return;
					}
				}
			}
		} else if (word instanceof ParamWord) {
			ParamWord paramWord=(ParamWord)word;
			
			for (int i = 0; i < tableParam.getRowCount(); i++) {
				@SuppressWarnings("unchecked")
				List<ParamWord> paramList = (List<ParamWord>)tableParam.data.getValueAt(i, COL_PARAM_NAME_LIST);
				// Rows whose hidden word list is null or whose id is blank are skipped.
				if (paramList==null) 
					continue;
				
				Object temp = tableParam.data.getValueAt(i, COL_ID);
				if (!StringUtils.isValidString(temp)) {
					continue;
				}
				
				String paramID=(String)temp;
				List<? extends Word> pl =  LexiconConfig.splitWordList(paramList);
				
				for (Word w:pl) {
					// A row matches only if one of its split words equals the word's name,
					// ignoring case, and the row's id also equals paramWord's name, ignoring case.
					if(word.getName().equalsIgnoreCase(w.getName())&&paramID!=null&&paramID.equalsIgnoreCase(paramWord.getName())) {
						tableParam.selectRow(i);
						GMQuery.scrollTableRowToVisible(tableParam, i);
						return;
					}
				}
			}
		}
	} 

	@Override
	public boolean addRow() { 
		// 保存参数词
		if (!saveParamWordList(tableParam.getSelectedRow())){
			return false;
		}
		
		try {
			preventChange = true;
			
			int row = tableParam.addRow();
			// New parameters default to the type "字符串" from the type list.
			tableParam.data.setValueAt("字符串", row, COL_TYPE);
			GMQuery.scrollTableRowToVisible(tableParam, row);
			showParamWordList(row);
			enableButtons();
		} finally {
			preventChange = false;
		}
		
		// Called outside the guarded block, because setChanged-based paths are suppressed while
		// preventChange is set.
		dataChanged();
		return true;
	}

	@Override
	public boolean removeRow() {
		// With no selection there is nothing to delete, and this counts as success.
		if (tableParam.getSelectedRow() < 0) {
			return true;
		}
		
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除参数吗？", 
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		// Setting preventChange makes the row-focus change caused by the deletion skip saving and
		// validating the deleted row's words.
		preventChange = true;
		boolean removed = tableParam.deleteSelectedRows();
		preventChange = false;
		
		if (removed) {
			if (tableParam.getRowCount() == 0) {
				tableParam.clearSelection();
			}
			
			// Shows the words of whichever row is selected after the deletion, or clears the word
			// table when none is.
			showParamWordList(tableParam.getSelectedRow());
			
			enableButtons();
			dataChanged();
		}
		
		return removed;
	}

	@Override
	public boolean rowUp() {
		// The hidden word list moves with its row, so it must be saved before the shift.
		if (!saveParamWordList(tableParam.getSelectedRow())){
			return false;
		}
		
		if (tableParam.getSelectedRow() < 0) {
			return true;
		}
		
		try {
			preventChange = true;
			
			// shiftRowUp returns an index above -1 only when the row actually moved; otherwise no
			// change is reported.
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

	@Override
	public boolean rowDown() {
		// Saves the word list first, for the same reason as in rowUp.
		if (!saveParamWordList(tableParam.getSelectedRow())){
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

	@Override
	public boolean isValidData() {
		// Checks run in this order: the selected row's words, pending parameter edits, a non-blank
		// id, an id not in existMethodNames (exact match), and then the parameter id column.
		if (!saveParamWordList(tableParam.getSelectedRow())){
			return false;
		}
		
		tableParam.acceptText();
		
		//基本信息
		String id = tfID.getText();
		if (!StringUtils.isValidString(id)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "请输入标识。");
			return false;
		}
		if (existMethodNames.contains(id)) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, "标识：" + id + "已经存在。");
			return false;
		}
		
		//参数
		if (!tableParam.verifyColumnData(COL_ID, TITLE_ID, true)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The single gate for user-edit notifications; it is a no-op while preventChange is set.
	 */
	private void setChanged() {
		if (preventChange) return;

		dataChanged();
	}
	
	private void init() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// The divider sits at 45% of the application frame's height, truncated; for example, 801 *
		// 0.45 = 360.45 gives 360.
		int split_pos = new Double(0.45 * GVQuery.appFrame.getHeight()).intValue();
		setDividerLocation(split_pos);
		
		JPanel panelMain = new JPanel(new GridBagLayout());
		panelMain.add(labelId, GMQuery.getGBC(0, 0));
		panelMain.add(tfID, GMQuery.getGBC(0, 1, true));
		panelMain.add(labelIdEn, GMQuery.getGBC(0, 2));
		panelMain.add(tfIDEn, GMQuery.getGBC(0, 3, true));
		
		panelMain.add(labelSqlFormula, GMQuery.getGBC(1, 0));
		panelMain.add(labelFormula, GMQuery.getGBC(1, 2));
		panelMain.add(tfFormula, GMQuery.getGBC(1, 3, true));
		
		panelMain.add(labelResultType, GMQuery.getGBC(2, 0));
		panelMain.add(cbResultType, GMQuery.getGBC(2, 1, true));
		panelMain.add(cbObjectParam, GMQuery.getGBC(2, 3, true));
		panelMain.add(cbExpFormula, GMQuery.getGBC(3, 3, true));	
		
		// The parameter table takes 0.8 of the extra width, and the word bar and word table take
		// the remaining 0.2.
		final double LEFT_WEIGHTX = 0.8;
		//参数
		JPanel panelParam = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GMQuery.getGBC(0, 0, false, false);
		gbc.weightx=0.8;
		panelParam.add(new JLabel("参数"), gbc);
		gbc = GMQuery.getGBC(1, 0, false, true);
		gbc.weightx=0.8;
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
		gbc.weightx=1-LEFT_WEIGHTX;
		panelParam.add(panelParamWordBar, gbc);
		gbc = GMQuery.getGBC(1, 1, false, true);
		gbc.weightx=1-LEFT_WEIGHTX;
		panelParam.add(new JScrollPane(tableParamWord), gbc);
		
		//内容
		gbc = GMQuery.getGBC(4, 0, true, true, 0, 0); 
		gbc.gridwidth = 4;
		panelMain.add(panelParam, gbc);
		
		add(panelMain, JSplitPane.TOP);
		add(panelFuncWord, JSplitPane.BOTTOM);
		
		//事件
		
		//表单
		KeyAdapter ka = new KeyAdapter() {
			// Marks the method dirty on every typed character in the three text fields.
			public void keyTyped(KeyEvent e) {
				setChanged();
			}
		};
		tfID.addKeyListener(ka);
		tfIDEn.addKeyListener(ka);
		tfFormula.addKeyListener(ka);
		
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setChanged();
			}
		};
		cbResultType.addActionListener(al);
		cbExpFormula.addActionListener(al);
		cbObjectParam.addActionListener(al);
		
		//参数
		GMQuery.initTable(tableParam);
		tableParam.setColumnCheckBox(COL_CAN_OMIT_PARAM_NAME);
		tableParam.setColumnCheckBox(COL_CAN_OMIT_PARAM);
		tableParam.setToolTipText(GCQuery.TOOL_TIP_WORD);
		
		//隐藏参数词列
		tableParam.setColumnVisible(TITLE_PARAM_NAME_LIST, false);
		
		//参数词
		GMQuery.initTable(tableParamWord);
		
		// No parameter row exists yet, so this leaves the word buttons disabled.
		enableButtons();
		
		jBAddParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableParamWord.requestFocusInWindow();
				int row = tableParamWord.addRow();
				GMQuery.scrollTableRowToVisible(tableParamWord, row);
				
				// These button handlers call dataChanged directly, bypassing the preventChange
				// check.
				dataChanged();
			}
		});

		jBDeleteParamWord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除参数词吗？", 
						mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				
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
	 * Discards whatever the word table held, so callers that need those edits must call
	 * saveParamWordList first. A negative row leaves the table empty.
	 */
	private void showParamWordList(int row) {
		tableParamWord.acceptText();
		
		tableParamWord.removeAllRows();
		tableParamWord.clearSelection();
		
		if (row < 0) return;
		
		@SuppressWarnings("unchecked")
		List<String> paramWordList = (List<String>)tableParam.data.getValueAt(row, COL_PARAM_NAME_LIST);
		if (paramWordList != null) {
			for (String word : paramWordList) {
				int r = tableParamWord.addRow();
				tableParamWord.data.setValueAt(word, r, COL_WORD_NAME);
			}
		}
	}

	/**
	 * A negative row has nothing to save and counts as success. If validation fails, the hidden
	 * column keeps its previous list.
	 */
	private boolean saveParamWordList(int row) {
		if (row < 0) return true;
		
		tableParamWord.acceptText();
		int count = tableParamWord.getRowCount();	
		
		if (!tableParamWord.verifyColumnData(COL_WORD_NAME, TITLE_WORD_NAME, true)) {
			return false;
		}
		
		// Builds a new list of trimmed names in table order, which replaces the row's hidden list.
		List<String> paramWordList = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String tmp = (String)tableParamWord.data.getValueAt(i, COL_WORD_NAME);
			paramWordList.add(GMQuery.trimName(tmp));
		}
		tableParam.data.setValueAt(paramWordList, row, COL_PARAM_NAME_LIST);
		
		return true;
	}

	/**
	 * The buttons depend only on whether a parameter row is selected.
	 */
	private void enableButtons() {
		int row = tableParam.getSelectedRow();
		boolean enabled = row > -1;
		jBAddParamWord.setEnabled(enabled);
		jBDeleteParamWord.setEnabled(enabled);
		jBUpParamWord.setEnabled(enabled);
		jBDownParamWord.setEnabled(enabled);
	}

	public PanelFunctionWord getPanelFuncWord() {
		return panelFuncWord;
	}

	/**
	 * Replaces only the reference that setMethod and save use; the panel that init added stays in
	 * the split pane.
	 */
	public void setPanelFuncWord(PanelFunctionWord panelFuncWord) {
		this.panelFuncWord = panelFuncWord;
	}
	
}
