/*
 * Modal dialog for editing a text-file data source step. setStep copies a DataText step into the
 * controls, calls refresh to rebuild the field table from the file's column names through
 * DataText.listColNames, and then reapplies the saved per-field settings. The option checkboxes
 * and tfOption are kept in step: tfOption's letters drive column listing in refresh and are saved
 * by getStep. OK checks the name and file before closing, and callers read getOption and then
 * getStep to build a new DataText from the controls.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogCellFormat;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.DataTextField;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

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

public class DialogDataText extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager dm = DftMessage.get();

	/**
	 * Column positions in each field-table row, matching the row array built in refresh: index,
	 * field name, type byte, format string, chosen flag.
	 */
	protected static int COL_INDEX = 0;
	protected static int COL_FIELD = 1;
	protected static int COL_TYPE = 2;
	protected static int COL_FORMAT = 3;
	protected static int COL_CHOICE = 4;

	// 是否使用默认名字
	boolean isDefaultName = false;
	/**
	 * Stays -1 when the window is closed from its frame, because windowClose does not set it; only
	 * the OK and Cancel buttons assign a JOptionPane value.
	 */
	private int m_option = -1;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelResult = new JLabel("结果类型"); //$NON-NLS-1$
	JComboBoxEx cbResult = IdeUtil.getResultComboBox();
	JLabel labelFileName = new JLabel("文件名称");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");
	JLabel labelSeperator = new JLabel("分隔符号");
	JLabel labelCharset = new JLabel("字符集");

	/**
	 * Codes are real separator characters and the combo is made editable in rqInit; refresh and
	 * getStep use only the first character of the selected code.
	 */
	JComboBoxEx cbSeperator = getSeperatorComboBox(false);
	JButton btnRefresh = new JButton("刷新");
	String strDefault = dm.getMessage("label.default");
	/**
	 * The first entry is the strDefault object itself, so getStep can tell the default entry apart
	 * by identity and store a null charset for it.
	 */
	String[] charset = new String[] { strDefault, "UTF-8", "GBK", "iso-8859-1" };
	JComboBox<String> jCBCharset = new JComboBox<String>(charset);
	JLabel labelK = new JLabel("分段号");
	JTextField tfK = new JTextField();
	JLabel labelN = new JLabel("总段数");
	JTextField tfN = new JTextField();
	/**
	 * 字段表
	 */
	protected JTableEx tableFields = new JTableEx(dm.getMessage("DialogDataText.fields")) {
		// Only the format column reacts, and only for type codes 8, 9 or 10; other types show a
		// message instead. On OK the new format is written to the editing text field if the event
		// came from one, then to the model, and acceptText ends the edit.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (col != COL_FORMAT) {
				return;
			}
			byte type = ((Byte) tableFields.getValueAt(row, COL_TYPE)).byteValue();
			// 只有这几种类型可以设置格式
			if (type != 8 && type != 9 && type != 10) {
				JOptionPane.showMessageDialog(DialogDataText.this, dm.getMessage("DialogDataText.format"));
				return;
			}
			String format = (String) data.getValueAt(row, COL_FORMAT);
			DialogCellFormat dcf = new DialogCellFormat();
			if (format != null) {
				dcf.setFormat(format);
			}
			dcf.setVisible(true);
			if (dcf.getOption() == JOptionPane.OK_OPTION) {
				format = dcf.getFormat();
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

	JLabel labelFields = new JLabel("导入字段");
	JScrollPane spFields = new JScrollPane(tableFields);
	JButton selectAll, selectNone;
	JCheckBox cbT = new JCheckBox("第一行记录作为字段名");
	JCheckBox cbQ = new JCheckBox("去掉引号");
	JCheckBox cbO = new JCheckBox("引号作为转义符");
	JCheckBox cbM = new JCheckBox("多线程取数");
	JCheckBox cbK = new JCheckBox("保留数据项两端的空白");
	JCheckBox cbN = new JCheckBox("列数和第一行不匹配作为错误处理");
	/**
	 * Holds the option letters built by setOptions; refresh passes them to listColNames and
	 * getStep saves them as the step option.
	 */
	JTextField tfOption = new JTextField("t");
	EtlSteps es;
	
	/**
	 * Name the step had when loaded, passed with the current name to IdeUtil.checkDupName on OK.
	 */
	String stepName;

	/**
	 * Builds the layout, then replaces the hard-coded labels with localized text, so resetLangText
	 * must follow rqInit; failures are shown, not thrown.
	 */
	public DialogDataText() {
		super(GV.appFrame, "文本数据源", true);
		try {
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

	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {

	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 按已保存的字段设置字段表中同名行
	 * 
	 * @param f
	 */
	private void checkField(DataTextField f) {
		// Matches names case-insensitively and stops at the first match; a saved field with no
		// matching column leaves the table unchanged, so getStep will not return it.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (field.equalsIgnoreCase(f.getName())) {
				tableFields.setValueAt(f.getType(), r, COL_TYPE);
				tableFields.setValueAt(f.getFormat(), r, COL_FORMAT);
				tableFields.setValueAt(true, r, COL_CHOICE);
				break;
			}
		}
	}

	/**
	 * 给字段表设置值
	 * 
	 * @param fs
	 */
	private void setInFields(List<DataTextField> fs) {
		for (DataTextField field : fs) {
			checkField(field);
		}
	}

	/**
	 * The step must be a DataText or the cast throws. refresh runs before setInFields because it
	 * rebuilds every row; when saved fields exist all rows are unchecked first, so only saved ones
	 * end up chosen, while a null list keeps every column chosen.
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);
		DataText dt = (DataText) step;
		tfOption.setText(dt.getOption());
		// 分隔符号
		char s = dt.getSeperator();
		// Wraps the stored char in a one-character string to match a combo code, e.g. '\t' selects
		// the TAB entry.
		cbSeperator.x_setSelectedCodeItem(new String(new char[] { s }));
		tfFileName.setText(dt.getFileName());
		String charset = dt.getCharset();
		if (charset != null) {
			jCBCharset.setSelectedItem(charset);
		} else {
			jCBCharset.setSelectedItem(strDefault);
		}
		tfK.setText(dt.getK());
		tfN.setText(dt.getN());
		String opt = dt.getOption();

		// 设置复选框
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
			cbM.setSelected(opt.indexOf('m') > -1);
			cbK.setSelected(opt.indexOf('k') > -1);
			cbN.setSelected(opt.indexOf('n') > -1);
		}

		cbResult.x_setSelectedCodeItem(dt.getResultType());
		refresh();

		List<DataTextField> fields = dt.getInFields();
		if (fields != null) {
			DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
			setInFields(fields);
		}
	}

	/**
	 * 获取步骤
	 * 
	 * @return Step 步骤
	 */
	public Step getStep() {
		// Builds a fresh DataText instead of changing the loaded one.
		DataText dt = new DataText();
		dt.setName(tfName.getText());
		dt.setOption(tfOption.getText());
		String tmp = (String) cbSeperator.x_getSelectedItem();
		// Only the first character is kept, e.g. a typed "|x" becomes '|'.
		dt.setSeperator(tmp.charAt(0));
		String charset = (String) jCBCharset.getSelectedItem();
		if (charset == strDefault) {
			dt.setCharset(null);
		} else {
			dt.setCharset(charset);
		}
		dt.setK(tfK.getText());
		dt.setN(tfN.getText());
		// Field info is saved only when some row differs from the defaults refresh sets. Example:
		// three columns, all chosen, type 0, no format leaves inFields unset; unchecking one saves
		// a list of the other two.
		boolean isNeedSetFields = false; // 是否需要设置字段信息
		int rows = tableFields.getRowCount();
		ArrayList<DataTextField> inFields = new ArrayList<DataTextField>();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			byte type = ((Byte) tableFields.getValueAt(r, COL_TYPE)).byteValue();
			if (type != 0) {
				isNeedSetFields = true;
			}
			String format = (String) tableFields.getValueAt(r, COL_FORMAT);
			if (StringUtils.isValidString(format)) {
				isNeedSetFields = true;
			}
			boolean b = ((Boolean) tableFields.getValueAt(r, COL_CHOICE)).booleanValue();
			if (!b) {
				isNeedSetFields = true;
			} else {
				inFields.add(new DataTextField(field, type, format));
			}
		}

		if (isNeedSetFields) {
			dt.setInFields(inFields);
		}
		dt.setFileName(tfFileName.getText());
		// The result combo's codes are Byte objects.
		dt.setResultType(((Byte)cbResult.x_getSelectedItem()).byteValue());
		return dt;
	}

	/**
	 * 重置界面文字信息
	 */
	private void resetLangText() {
		// Overwrites the Chinese text set in field initializers and rqInit with messages from the
		// message resource.
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));
		labelName.setText(dm.getMessage("label.name"));
		labelResult.setText(dm.getMessage("label.result"));
		labelFileName.setText(dm.getMessage("label.filename"));
		labelSeperator.setText(dm.getMessage("label.seperator"));
		labelCharset.setText(dm.getMessage("label.charset"));
		labelK.setText(dm.getMessage("label.K"));
		labelN.setText(dm.getMessage("label.N"));
		labelFields.setText(dm.getMessage("label.importfields"));
		btnRefresh.setText(dm.getMessage("button.refresh"));

		cbT.setText(dm.getMessage("Text.OptionT"));
		cbQ.setText(dm.getMessage("Text.OptionQ"));
		cbO.setText(dm.getMessage("Text.OptionO"));
		cbM.setText(dm.getMessage("Text.OptionM"));
		cbK.setText(dm.getMessage("Text.OptionK"));
		cbN.setText(dm.getMessage("Text.OptionN"));
	}

	/**
	 * 初始化界面
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		// Sets up the field table's columns and one shared listener for the browse button,
		// select-all and select-none, refresh, result type and option checkboxes.
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)"); //$NON-NLS-1$
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)"); //$NON-NLS-1$
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnDropDown(COL_TYPE, DataTextField.getTypeItems(false), DataTextField.getTypeItems(true));
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {

						// After a file is picked the separator is guessed from its ending: a path
						// ending in "csv" gets a comma, any other gets tab, then columns are
						// reread.
						File file = GM.dialogSelectFile(DialogDataText.this, "\"txt,csv\"");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							if (sFile.toLowerCase().endsWith("csv")) {
								cbSeperator.x_setSelectedCodeItem(",");
							} else {
								cbSeperator.x_setSelectedCodeItem("\t");
							}
							refresh();
						}
					} else if (btn == selectAll) {
						// 全选字段
						DialogSetOperator.selectAllFields(tableFields, true, COL_CHOICE);
					} else if (btn == selectNone) {
						// 全不选字段
						DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
					} else if (btn == btnRefresh) {
						refresh();
					} else if (btn == cbResult) {
						// 结果类型改变时无需处理
					} else if (btn == cbT || btn == cbQ || btn == cbO) {
						setOptions();
						refresh();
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
		String msg = dm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = dm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);

		// 名称被清空后重新使用默认名字
		tfName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Emptying the name turns default naming back on, so the next refresh names the
				// step after the file.
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		// 布局
		panelCenter.add(labelName, GM.getGBC(1, 1));
		// Rows 1 to 4 hold the name, file, charset and K/N controls; the field table sits in row 6
		// and the options in row 7, each spanning four columns.
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelResult, GM.getGBC(1, 3));
		panelCenter.add(cbResult, GM.getGBC(1, 4, true));
		
		// 文件名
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
		
		// 字段选择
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

		// 选项
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbQ, GM.getGBC(1, 2, true));
		tmp.add(cbO, GM.getGBC(2, 1, true));
		tmp.add(cbM, GM.getGBC(2, 2, true));
		tmp.add(cbK, GM.getGBC(3, 1, true));
		tmp.add(cbN, GM.getGBC(3, 2, true));
		tmp.add(new JLabel(), GM.getGBC(4, 1, true, true));
		gbc = GM.getGBC(7, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);

		cbT.addActionListener(al);
		cbQ.addActionListener(al);
		cbO.addActionListener(al);
		cbM.addActionListener(al);
		cbK.addActionListener(al);
		cbN.addActionListener(al);

		panelRight.add(jBOK, null);
		panelRight.add(jBCancel, null);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		// When IdeUtil.disableCursor is set the name, file path and browse button cannot be
		// changed.
		tfName.setEditable(!IdeUtil.disableCursor);
		tfFileName.setEditable(!IdeUtil.disableCursor);
		btnFileName.setEnabled(!IdeUtil.disableCursor);
		this.setResizable(true);
	}

	/**
	 * 设置选项
	 */
	private void setOptions() {
		// Letters go in the fixed order t, q, o, m, k, n whatever order boxes were clicked, e.g. T
		// and K checked gives "tk".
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
	 * Codes and display names are parallel vectors at the same positions; tab and space get
	 * readable names. allowEmpty adds an empty entry first; this dialog passes false.
	 */
	public static JComboBoxEx getSeperatorComboBox(boolean allowEmpty) {
		String msg = dm.getMessage("dialogtxtconfig.space");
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

	/**
	 * Rebuilding drops every earlier type, format and choice edit; every column comes back chosen
	 * with type 0 and an empty format.
	 */
	private void refresh() {
		String fileName = tfFileName.getText();
		if (isDefaultName) {
			// Uses only the last path element, e.g. "C:\data\sales.csv" gives "sales.csv", which
			// IdeUtil.getLegalName turns into the step name.
			String tmpfileName = new File(fileName).getName();
			tfName.setText(IdeUtil.getLegalName(tmpfileName));
		}
		String tmp = (String) cbSeperator.x_getSelectedItem();
		try {
			List<String> fields = DataText.listColNames(fileName, tmp.charAt(0), tfOption.getText());
			// Rows are removed only after listColNames succeeds. On failure the rows are cleared
			// and the exception is shown.
			tableFields.removeAllRows();
			for (int i = 0; i < fields.size(); i++) {
				tableFields.addRow(new Object[] { 0, fields.get(i), (byte) 0, "", true });
			}
		} catch (Exception e) {
			e.printStackTrace();
			tableFields.removeAllRows();
			GM.showException(e);
		}
	}

	/**
	 * The name check runs before the file check, and either failure keeps the dialog open with
	 * m_option unchanged.
	 */
	void jBOK_actionPerformed() {
		if(!IdeUtil.checkDupName(es, stepName, tfName.getText())) {
			return;
		}

		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(this, dm.getMessage("public.EmptyFile"));
			return;
		}
		// Each closing path stores the window size before dispose.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only jBOK and jBCancel register this listener, so any source other than jBOK is handled as
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	@Override
	public void disableName() {
		tfName.setEditable(false);
	}

}
