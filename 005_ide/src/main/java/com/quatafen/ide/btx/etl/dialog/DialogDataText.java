/*
 * Edits a text-file data source step in a modal dialog. setStep copies a DataText step into the
 * controls, refresh reads the chosen file's column names into the field table, and getStep builds
 * a new DataText from the controls. The option checkboxes and the tfOption field share state:
 * setOptions rebuilds the letters from the boxes, and setStep sets the boxes from the stored
 * letters. OK checks the name using the steps passed to setStep, and getOption then reports 0
 * after OK and 2 after Cancel.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.SheetEtlSteps;
import com.quatafen.ide.btx.etl.meta.DataText;
import com.quatafen.ide.btx.etl.meta.DataTextField;
import com.quatafen.ide.btx.etl.meta.EtlSteps;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogCellFormat;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogDataText extends JDialog implements ActionListener,
        IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = BtxMessage.get();
	/**
	 * Column positions of the field table. The row arrays that refresh adds follow this order: row
	 * index, column name, type byte, format string, selected flag.
	 */
	static int COL_INDEX = 0;
	static int COL_FIELD = 1;
	static int COL_TYPE = 2;
	static int COL_FORMAT = 3;
	static int COL_CHOICE = 4;
	/**
	 * When true, refresh replaces the step name with a legal name made from the file name. It is
	 * set by setDefaultName and recomputed on each key release in tfName, where it becomes true
	 * only if the name field is empty.
	 */
	boolean isDefaultName = false;
	/**
	 * Dialog result: -1 until closed, 0 (JOptionPane.OK_OPTION) after an OK that passes its
	 * checks, and 2 (JOptionPane.CANCEL_OPTION) after Cancel. Closing the window frame leaves it
	 * at -1.
	 */
	private int m_option = -1;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("\u540d\u79f0");
	JTextField tfName = new JTextField();
	JLabel labelResult = new JLabel("\u7ed3\u679c\u7c7b\u578b");
	JComboBoxEx cbResult = getResultComboBox();

	JLabel labelFileName = new JLabel("\u6587\u4ef6\u540d\u79f0");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");
	JLabel labelSeperator = new JLabel("\u5206\u9694\u7b26\u53f7");
	JLabel labelCharset= new JLabel("\u5b57\u7b26\u96c6");
	JComboBoxEx cbSeperator = getSeperatorComboBox(false);
	JButton btnRefresh = new JButton("\u5237\u65b0");

	String strDefault = mm.getMessage("label.default");
	/**
	 * The first entry is a localized label meaning no explicit charset. setStep selects it when
	 * the step has no charset, and getStep stores null for it.
	 */
	String[] charset = new String[] { strDefault, "UTF-8", "GBK", "iso-8859-1" };
	JComboBox<String> jCBCharset = new JComboBox<String>(charset);
	
	JLabel labelK = new JLabel("\u5206\u6bb5\u53f7");
	JTextField tfK = new JTextField();
	JLabel labelN = new JLabel("\u603b\u6bb5\u6570");
	JTextField tfN = new JTextField();

	/**
	 * Only a double click in the format column opens the format editor for that row. Clicks in any
	 * other column are ignored.
	 */
	JTableEx tableFields = new JTableEx(mm.getMessage("DialogDataText.fields")) {
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			if(col != COL_FORMAT){
				return;
			}
			byte type = ((Byte) tableFields.getValueAt(row, COL_TYPE))
					.byteValue();
			// Only types 8, 9 and 10 accept a format
			if (type != 8 && type != 9 && type != 10) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("DialogDataText.format"));
				return;
			}
			// Preloads the editor with the row's current format. A null cell leaves the editor at
			// its own starting value.
			String format = (String) data.getValueAt(row, COL_FORMAT);
			DialogCellFormat dcf = new DialogCellFormat();
			if (format != null) {
				dcf.setFormat(format);
			}
			dcf.setVisible(true);
			if (dcf.getOption() == JOptionPane.OK_OPTION) {
				format = dcf.getFormat();
				// If the double click came from a text editor, its text is updated as well. The
				// cell is then written and acceptText is called, and only when the editor returned
				// OK.
				Object src = e.getSource();
				if (src instanceof JTextField) {
					JTextField tf = (JTextField) src;
					tf.setText(format);
				}
				setValueAt(format, row, COL_FORMAT);
				acceptText();
			}
		}
	};
	JLabel labelFields = new JLabel("\u5bfc\u5165\u5b57\u6bb5");
	JScrollPane spFields = new JScrollPane(tableFields);
	JButton selectAll;
	JButton selectNone;

	/**
	 * The six boxes stand for the option letters t, q, o, m, k and n, as setOptions and setStep
	 * map them. Their escaped starting texts are replaced by resetLangText.
	 */
	JCheckBox cbT = new JCheckBox("\u7b2c\u4e00\u884c\u8bb0\u5f55\u4f5c\u4e3a\u5b57\u6bb5\u540d");
	JCheckBox cbQ = new JCheckBox("\u53bb\u6389\u5f15\u53f7");
	JCheckBox cbO = new JCheckBox("\u5f15\u53f7\u4f5c\u4e3a\u8f6c\u4e49\u7b26");
	JCheckBox cbM = new JCheckBox("\u591a\u7ebf\u7a0b\u53d6\u6570");
	JCheckBox cbK = new JCheckBox("\u4fdd\u7559\u6570\u636e\u9879\u4e24\u7aef\u7684\u7a7a\u767d");
	JCheckBox cbN = new JCheckBox("\u5217\u6570\u548c\u7b2c\u4e00\u884c\u4e0d\u5339\u914d\u4f5c\u4e3a\u9519\u8bef\u5904\u7406");
	/**
	 * Not placed in any panel. It holds the option letters that getStep stores. It starts as "t"
	 * and is rewritten by setOptions whenever an option box is clicked.
	 */
	JTextField tfOption = new JTextField("t");
	EtlSteps es;
	/**
	 * The name the step had when setStep loaded it. It is passed with the edited name to the
	 * duplicate-name check on OK.
	 */
	String stepName;

	public DialogDataText() {
		super(GV.appFrame, "\u6587\u672c\u6570\u636e\u6e90", true);
		try {
			// rqInit builds the components first, and then resetLangText swaps their hard-coded
			// texts for localized messages. Non-Chinese languages get a window 800 wide instead of
			// 600.
			rqInit();
			resetLangText();
			if (GM.isChineseLanguage()) {
				setSize(600, 450);
			} else {
				setSize(800, 450);
			}
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * Applies a saved field to the first row whose column name matches it, ignoring case: restores
	 * the type and format and ticks the row. A saved field with no matching column is skipped.
	 */
	private void checkField(DataTextField f) {
		String field;
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (field.equalsIgnoreCase(f.getName())) {
				tableFields.setValueAt(f.getType(), r, COL_TYPE);
				tableFields.setValueAt(f.getFormat(), r, COL_FORMAT);
				tableFields.setValueAt(true, r, COL_CHOICE);
				return;
			}
		}
	}

	private void setInFields(List<DataTextField> fs) {
		for (DataTextField field : fs) {
			checkField(field);
		}
	}

	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);

		// The cast assumes the step passed in is a DataText.
		DataText dt = (DataText) step;
		tfOption.setText(dt.getOption());
		char s = dt.getSeperator();
		cbSeperator.x_setSelectedCodeItem(new String(new char[] { s }));
		tfFileName.setText(dt.getFileName());
		String charset = dt.getCharset();
		if(charset != null){
			jCBCharset.setSelectedItem(charset);
		}else{
			jCBCharset.setSelectedItem(strDefault);
		}
		tfK.setText(dt.getK());
		tfN.setText(dt.getN());

		String opt = dt.getOption();
		// If the stored option string is empty or invalid, the boxes keep their current state.
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
			cbM.setSelected(opt.indexOf('m') > -1);
			cbK.setSelected(opt.indexOf('k') > -1);
			cbN.setSelected(opt.indexOf('n') > -1);
		}
		cbResult.x_setSelectedCodeItem(dt.getResultType());
		// refresh rebuilds the rows from the file, all ticked with type 0 and no format, and it
		// may overwrite the name just loaded when isDefaultName is set. If the step has a saved
		// field list, every row is then unticked and only matching names are re-ticked. Example:
		// file columns A, B, C with saved fields [b] leaves only B ticked.
		refresh();
		List<DataTextField> fields = dt.getInFields();
		if (fields != null) {
			DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
			setInFields(fields);
		}
	}

	public Step getStep() {
		DataText dt = new DataText();
		dt.setName(tfName.getText());
		dt.setOption(tfOption.getText());
		String tmp = (String) cbSeperator.x_getSelectedItem();
		dt.setSeperator(tmp.charAt(0));
		String charset = (String) jCBCharset.getSelectedItem();
		// The default label maps to a null charset. Any other selected item is stored as it is.
		if(charset == strDefault){
			dt.setCharset(null);
		}else{
			dt.setCharset(charset);
		}
		dt.setK(tfK.getText());
		dt.setN(tfN.getText());
		// A field list is stored only when some row differs from the defaults that refresh gives
		// it: type 0, empty format, ticked. Example: three ticked rows with type 0 and no format
		// store no list. Unticking the second row stores a list holding rows one and three only.
		boolean isNeedSetFields = false;
		int rows = tableFields.getRowCount();
		String field, format;
		byte type;
		boolean b;
		ArrayList<DataTextField> inFields = new ArrayList<DataTextField>();

		for (int r = 0; r < rows; r++) {
			field = (String) tableFields.getValueAt(r, COL_FIELD);
			type = ((Byte) tableFields.getValueAt(r, COL_TYPE)).byteValue();
			if (type != 0) {
				isNeedSetFields = true;
			}
			format = (String) tableFields.getValueAt(r, COL_FORMAT);
			if (StringUtils.isValidString(format)) {
				isNeedSetFields = true;
			}
			b = ((Boolean) tableFields.getValueAt(r, COL_CHOICE))
					.booleanValue();
			if (!b) { // 全选时不设置
				isNeedSetFields = true;
			} else {
				inFields.add(new DataTextField(field, type, format));
			}
		}
		if (isNeedSetFields) {
			dt.setInFields(inFields);
		}
		dt.setFileName(tfFileName.getText());
		dt.setResultType(((Byte) cbResult.x_getSelectedItem()).byteValue());
		return dt;
	}

	private void resetLangText() {
		// Labels are read from mm, so they follow the IDE language and not the escaped defaults.
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelSeperator.setText(mm.getMessage("label.seperator"));
		labelCharset.setText(mm.getMessage("label.charset"));
		labelK.setText(mm.getMessage("label.K"));
		labelN.setText(mm.getMessage("label.N"));
		labelFields.setText(mm.getMessage("label.importfields"));
		btnRefresh.setText(mm.getMessage("button.refresh"));

		cbT.setText(mm.getMessage("Text.OptionT"));
		cbQ.setText(mm.getMessage("Text.OptionQ"));
		cbO.setText(mm.getMessage("Text.OptionO"));
		cbM.setText(mm.getMessage("Text.OptionM"));
		cbK.setText(mm.getMessage("Text.OptionK"));
		cbN.setText(mm.getMessage("Text.OptionN"));
	}

	/**
	 * Component initialization.
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("\u786e\u5b9a(O)");
		jBOK.addActionListener(this);

		jBCancel.setMnemonic('C');
		jBCancel.setText("\u53d6\u6d88(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);

		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnEditable(COL_FIELD, false);
		// The type column is a drop-down whose two item lists come from DataTextField.getTypeItems
		// with false and true.
		tableFields.setColumnDropDown(COL_TYPE, DataTextField.getTypeItems(false), DataTextField.getTypeItems(true));
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// One listener serves the browse button, the select buttons, the refresh button, the
		// result combo and the option boxes. Any source not matched explicitly is an option box,
		// so it only rebuilds the option letters.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {
						File file = GM.dialogSelectFile("\"txt,csv\"");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							// The separator is chosen from the path: one ending in csv, in any
							// case, selects a comma, and anything else selects a tab. The columns
							// are then reloaded with that separator.
							if (sFile.toLowerCase().endsWith("csv")) {
								cbSeperator.x_setSelectedCodeItem(",");
							} else {
								cbSeperator.x_setSelectedCodeItem("\t");
							}
							refresh();
						}
					} else if (btn == selectAll) {
						DialogSetOperator.selectAllFields(tableFields, true,
								COL_CHOICE);
					} else if (btn == selectNone) {
						DialogSetOperator.selectAllFields(tableFields, false,
								COL_CHOICE);
					} else if (btn == btnRefresh) {
						// Refresh reloads the column names only while the first-row-as-names box
						// is ticked. Otherwise the button does nothing.
						if (cbT.isSelected()) {
							refresh();
						}
					} else if (btn == cbResult) {
					} else if (btn == cbT) {
						// Unticking cbT clears the field table. Ticking it clicks Refresh, which
						// then sees the box selected and reloads the columns. The option letters
						// are rebuilt in both cases.
						if (!cbT.isSelected()) {
							tableFields.removeAllRows();
						} else {
							btnRefresh.doClick();
						}
						setOptions();
					} else {
						setOptions();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		cbT.addActionListener(al);
		cbResult.addActionListener(al);

		String msg = mm.getMessage("label.selectall");
		selectAll = SheetEtlSteps.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = SheetEtlSteps.createButton("selectnone", msg, al);
		tfName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		// Grid rows hold, in order: name and result type, file name with its browse button
		// spanning three columns, charset with separator and refresh, the K and N fields, the
		// field table, and the option boxes.
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelResult, GM.getGBC(1, 3));
		panelCenter.add(cbResult, GM.getGBC(1, 4, true));

		panelCenter.add(labelFileName, GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnFileName.addActionListener(al);
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelCharset, GM.getGBC(3, 1));
		panelCenter.add(jCBCharset, GM.getGBC(3, 2, true));
		panelCenter.add(labelSeperator, GM.getGBC(3, 3));
		btnRefresh.addActionListener(al);
		// Editable, so a separator not in the list can be typed. Only its first character is used.
		cbSeperator.setEditable(true);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbSeperator, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnRefresh, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(3, 4, true);
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelK, GM.getGBC(4, 1));
		panelCenter.add(tfK, GM.getGBC(4, 2, true));
		panelCenter.add(labelN, GM.getGBC(4, 3));
		panelCenter.add(tfN, GM.getGBC(4, 4, true));

		JPanel panelInFields = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(labelFields, GM.getGBC(1, 1, false, false, 0, 0));
		tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));
		tmp.add(selectAll, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 4, false, false, 3, 3));
		panelInFields.add(tmp, GM.getGBC(1, 1, true));
		panelInFields.add(spFields, GM.getGBC(2, 1, true, true));
		gbc = GM.getGBC(6, 1, true, true, 0, 0);
		gbc.gridwidth = 4;
		panelCenter.add(panelInFields, gbc);

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbQ, GM.getGBC(1, 2, true));
		tmp.add(cbO, GM.getGBC(2, 1, true));
		tmp.add(cbM, GM.getGBC(2, 2, true));
		tmp.add(cbK, GM.getGBC(3, 1, true));
		tmp.add(cbN, GM.getGBC(3, 2, true));
		tmp.add(new JLabel(), GM.getGBC(4, 1, true, true)); // 填充框
		gbc = GM.getGBC(7, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbT.addActionListener(al);
		cbQ.addActionListener(al);
		cbO.addActionListener(al);
		cbM.addActionListener(al);
		cbK.addActionListener(al);
		cbN.addActionListener(al);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	private void setOptions() {
		// Letters are appended in the fixed order t, q, o, m, k, n. For example, ticking cbN and
		// then cbT yields "tn".
		StringBuffer sb = new StringBuffer();
		if (cbT.isSelected()) {
			sb.append("t");
		}
		if (cbQ.isSelected()) {
			sb.append("q");
		}
		if (cbO.isSelected()) {
			sb.append("o");
		}
		if (cbM.isSelected()) {
			sb.append("m");
		}
		if (cbK.isSelected()) {
			sb.append("k");
		}
		if (cbN.isSelected()) {
			sb.append("n");
		}
		tfOption.setText(sb.toString());
	}

	/**
	 * Result type codes 2 and 4 are shown with the result.table and result.cursor messages.
	 * getStep reads the selected code back as a Byte.
	 */
	public static JComboBoxEx getResultComboBox() {
		Vector<Byte> codes = new Vector<Byte>();
		Vector<String> disps = new Vector<String>();
		codes.add(Byte.valueOf((byte) 2));
		codes.add(Byte.valueOf((byte) 4));
		disps.add(mm.getMessage("result.table"));
		disps.add(mm.getMessage("result.cursor"));
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		return combo;
	}

	/**
	 * Codes are the actual separator characters and displays are what the list shows, kept in
	 * matching order. Tab is shown as TAB and space as a localized message. With allowEmpty, an
	 * empty code and an empty display come first.
	 */
	public static JComboBoxEx getSeperatorComboBox(boolean allowEmpty) {
		String msg = mm.getMessage("dialogtxtconfig.space");
		String SEP_SPACE = msg;
		String SEP_TAB = "TAB";
		Vector<String> scodes = new Vector<String>();
		Vector<String> sdisps = new Vector<String>();
		if (allowEmpty) {
			scodes.add("");
			sdisps.add("");
		}
		scodes.add("\t");
		scodes.add(",");
		scodes.add(" ");
		scodes.add("|");
		scodes.add("-");
		scodes.add("_");
		sdisps.add(SEP_TAB);
		sdisps.add(",");
		sdisps.add(SEP_SPACE);
		sdisps.add("|");
		sdisps.add("-");
		sdisps.add("_");
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(scodes, sdisps);
		return combo;
	}

	// 刷新字段
	private void refresh() {
		// Reads the column names from the file in tfFileName using the first character of the
		// selected separator code, then adds one ticked row per column. Example: with
		// isDefaultName set, a path ending in sales.csv names the step
		// Util.getLegalName("sales.csv").
		String fileName = tfFileName.getText();
		if (isDefaultName) {
			String name = new File(fileName).getName();
			tfName.setText(Util.getLegalName(name));
		}
		String tmp = (String) cbSeperator.x_getSelectedItem();
		try {
			List<String> fields = DataText.listColNames(fileName, tmp.charAt(0));
			// The old rows are cleared only after listColNames succeeds. If reading the file
			// throws, the rows are cleared and the error is shown.
			tableFields.removeAllRows();
			for (int i = 0; i < fields.size(); i++) {
				tableFields.addRow(new Object[] { Integer.valueOf(0), 
						fields.get(i), Byte.valueOf((byte) 0), "", Boolean.valueOf(true) });
			}
		} catch (Exception e) {
			e.printStackTrace();
			tableFields.removeAllRows();
			GM.showException(e);
		}
	}

	void jBOK_actionPerformed() {
		// OK keeps the dialog open when the duplicate-name check fails or the file name is empty.
		// Only after both checks pass is the window size saved and m_option set to 0.
		if (!Util.checkDupName(es, stepName, tfName.getText())) {
			return;
		}
		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("public.EmptyFile"));
			return;
		}
		GM.setWindowDimension(this);
		m_option = 0;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = 2;
		dispose();
	}

	void windowClose() {
		// Closing by the window frame saves the size but leaves m_option unchanged.
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Registered only on jBOK and jBCancel, so any source other than OK is handled as Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	public void disableName() {
		tfName.setEditable(false);
	}

}
