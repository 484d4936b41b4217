/*
 * Modal dialog that edits a DataText step: a step name, a result type, a file path, a charset, a
 * separator and six parse options. Each option is stored as one letter in an option string.
 * setStep loads a step into the controls, getOption tells whether OK was pressed, and getStep
 * builds a new DataText. Ticking a checkbox rebuilds the option string in tfOption, which is never
 * added to the layout. The browse button fills the path, picks a separator from the file
 * extension, and may derive the step name. The static factories getResultComboBox and
 * getSeperatorComboBox build fresh combos, and DialogDataTable also uses the first one.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.meta.DataText;
import com.quatafen.ide.btx.etl.meta.EtlSteps;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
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
import javax.swing.JTextField;

/**
 * Text数据源编辑对话框
 * 
 */
public class DialogDataText extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	/** 消息管理器 */
	static MessageManager mm = BtxMessage.get();
	/** 默认名称标志 */
	boolean isDefaultName = false;
	/**
	 * Stays -1 unless OK or Cancel is pressed; windowClose disposes the dialog without setting it.
	 */
	private int m_option = -1;

	/** 右侧面板 */
	JPanel panelRight = new JPanel();
	/** 确定按钮 */
	JButton jBOK = new JButton();
	/** 取消按钮 */
	JButton jBCancel = new JButton();
	/** 中间面板 */
	JPanel panelCenter = new JPanel(new GridBagLayout());
	/** 名称标签 */
	JLabel labelName = new JLabel("名称");
	/** 名称输入框 */
	JTextField tfName = new JTextField();

	/** 结果类型标签 */
	JLabel labelResult = new JLabel("结果类型");
	/** 结果类型下拉框 */
	JComboBoxEx cbResult = getResultComboBox();
	/** 文件名标签 */
	JLabel labelFileName = new JLabel("文件名称");
	/** 文件名输入框 */
	JTextField tfFileName = new JTextField();
	/** 文件名按钮 */
	JButton btnFileName = new JButton("...");
	/** 分隔符标签 */
	JLabel labelSeperator = new JLabel("分隔符号");
	/** 字符集标签 */
	JLabel labelCharset = new JLabel("字符集");
	/** 分隔符下拉框 */
	JComboBoxEx cbSeperator = getSeperatorComboBox(false);
	/** 默认字符串 */
	String strDefault = mm.getMessage("label.default");
	/** 字符集数组 */
	String[] charset = new String[] { strDefault, "UTF-8", "GBK", "iso-8859-1" };
	/** 字符集下拉框 */
	JComboBox<String>  jCBCharset = new JComboBox<String>(charset);
	/** 第一行记录作为字段名选择框 */
	JCheckBox cbT = new JCheckBox("第一行记录作为字段名");
	/** 去掉引号选择框 */
	JCheckBox cbQ = new JCheckBox("去掉引号");
	/** 引号作为转义符选择框 */
	JCheckBox cbO = new JCheckBox("引号作为转义符");
	/** 多线程取数选择框 */
	JCheckBox cbM = new JCheckBox("多线程取数");
	/** 保留数据项两端的空白选择框 */
	JCheckBox cbK = new JCheckBox("保留数据项两端的空白");
	/** 列数和第一行不匹配作为错误处理选择框 */
	JCheckBox cbN = new JCheckBox("列数和第一行不匹配作为错误处理");
	/** 选项输入框 */
	JTextField tfOption = new JTextField("t");

	/**
	 * Set by setStep and used by jBOK_actionPerformed for the duplicate-name check, so setStep
	 * must be called before OK is pressed.
	 */
	EtlSteps es;
	String stepName;

	/**
	 * 创建一个文本数据源编辑对话框
	 */
	public DialogDataText() {
		super(GV.appFrame, "文本数据源", true);
		try {
			rqInit();
			// Runs after rqInit so the localized texts replace the built-in Chinese ones; the
			// title is not set here because setStep sets it.
			setInit();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置默认列
	 * 
	 */
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	/**
	 * 获取用户的选择结果
	 * 
	 * @return 用户选择的选项类型
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置默认名称
	 */
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 设置步骤对象
	 * 
	 * @param es 步骤集合对象
	 * @param step 步骤对象
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		labelResult.setEnabled(!es.isCalculator());
		cbResult.setEnabled(!es.isCalculator());
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);

		DataText dt = (DataText) step;
		// tfOption takes the step's string as is. The checkbox updates below call setSelected,
		// which in Swing fires no ActionEvent, so setOptions does not run. Any extra letters in
		// the string survive until a checkbox is clicked, and then the string is rebuilt from the
		// six boxes alone.
		tfOption.setText(dt.getOption());
		char s = dt.getSeperator();
		// The separator char becomes a one-character string so it matches a code from
		// getSeperatorComboBox.
		cbSeperator.x_setSelectedCodeItem(new String(new char[] { s }));
		tfFileName.setText(dt.getFileName());
		String charset = dt.getCharset();
		// A null charset selects the localized "default" entry; getStep turns that entry back into
		// null.
		if (charset != null) {
			jCBCharset.setSelectedItem(charset);
		} else {
			jCBCharset.setSelectedItem(strDefault);
		}
		String opt = dt.getOption();
		// Each letter ticks its box, so "tq" ticks cbT and cbQ only. An empty or invalid string
		// leaves all boxes as they were.
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
			cbM.setSelected(opt.indexOf('m') > -1);
			cbK.setSelected(opt.indexOf('k') > -1);
			cbN.setSelected(opt.indexOf('n') > -1);
		}
		cbResult.x_setSelectedCodeItem(dt.getResultType());
	}

	/**
	 * 获取步骤对象
	 * 
	 * @return Step 步骤对象
	 */
	public Step getStep() {
		DataText dt = new DataText();
		dt.setName(tfName.getText());
		// The option comes from tfOption, not from the checkboxes, so it reflects the last setStep
		// or setOptions call.
		dt.setOption(tfOption.getText());
		String tmp = (String) cbSeperator.x_getSelectedItem();
		// This dialog builds its combo with allowEmpty false, so every code has exactly one
		// character.
		dt.setSeperator(tmp.charAt(0));
		String charset = (String) jCBCharset.getSelectedItem();
		// Reference comparison: the combo holds the same String instance as strDefault, so
		// choosing the default entry returns that instance and is stored as null.
		if (charset == strDefault) {
			dt.setCharset(null);
		} else {
			dt.setCharset(charset);
		}
		dt.setFileName(tfFileName.getText());
		dt.setResultType((Byte) cbResult.x_getSelectedItem());
		return dt;
	}

	/**
	 * 设置显示界面文本
	 */
	private void setInit() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelSeperator.setText(mm.getMessage("label.seperator"));
		labelCharset.setText(mm.getMessage("label.charset"));

		cbT.setText(mm.getMessage("Text.OptionT"));
		cbQ.setText(mm.getMessage("Text.OptionQ"));
		cbO.setText(mm.getMessage("Text.OptionO"));
		cbM.setText(mm.getMessage("Text.OptionM"));
		cbK.setText(mm.getMessage("Text.OptionK"));
		cbN.setText(mm.getMessage("Text.OptionN"));

	}

	/**
	 * 初始化界面控件及其事件
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Shared by the browse button and the six checkboxes; every source other than btnFileName
		// just rebuilds the option string. Any exception is shown to the user instead of
		// propagating.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {
						File file = GM.dialogSelectFile("\"txt,csv\"");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							
							// Checked case-insensitively on the full path: "D:\\in\\Sales.CSV"
							// selects ",", while ".txt" or any other ending selects tab.
							if (sFile.toLowerCase().endsWith("csv")) {
								cbSeperator.x_setSelectedCodeItem(",");
							} else {
								cbSeperator.x_setSelectedCodeItem("\t");
							}
							// Called after the path and separator are set, so an auto-derived name
							// uses the newly chosen file.
							refresh();
						}
					} else {
						setOptions();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		tfName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Clearing the name turns auto-naming back on; typing any text turns it off.
				isDefaultName = tfName.getText().isEmpty();
			}
		});
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelResult, GM.getGBC(1, 3));
		panelCenter.add(cbResult, GM.getGBC(1, 4, true));

		panelCenter.add(labelFileName, GM.getGBC(2, 1));
		// The path field and the browse button share one sub-panel that spans three columns of the
		// main grid.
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
		panelCenter.add(cbSeperator, GM.getGBC(3, 4, true));

		// The six checkboxes sit in a three-row, two-column grid; an empty label fills the fourth
		// row of that sub-panel.
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbQ, GM.getGBC(1, 2, true));
		tmp.add(cbO, GM.getGBC(2, 1, true));
		tmp.add(cbM, GM.getGBC(2, 2, true));
		tmp.add(cbK, GM.getGBC(3, 1, true));
		tmp.add(cbN, GM.getGBC(3, 2, true));

		tmp.add(new JLabel(), GM.getGBC(4, 1, true, true));
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);

		// These listeners call setOptions, so every click rewrites tfOption from all six boxes.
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

	/**
	 * 设置选项到选项输入框
	 */
	private void setOptions() {
		// Letters are always written in the fixed order t, q, o, m, k, n, whatever order the boxes
		// were ticked in: ticking N and then T gives "tn".
		StringBuffer sb = new StringBuffer();
		if (cbT.isSelected())
			sb.append("t");
		if (cbQ.isSelected())
			sb.append("q");
		if (cbO.isSelected())
			sb.append("o");
		if (cbM.isSelected())
			sb.append("m");
		if (cbK.isSelected())
			sb.append("k");
		if (cbN.isSelected())
			sb.append("n");
		tfOption.setText(sb.toString());
	}

	/**
	 * 获取结果类型下拉列表框
	 * 
	 * @return 下拉列表框
	 */
	public static JComboBoxEx getResultComboBox() {
		// Code 2 is shown with the table label and 4 with the cursor label. Each call builds a new
		// combo, so every dialog owns its own instance.
		Vector<Byte> codes = new Vector<Byte>();
		Vector<String> disps = new Vector<String>();
		codes.add(Byte.valueOf((byte) 2));
		codes.add(Byte.valueOf((byte) 4));
		disps.add(mm.getMessage("label.table"));
		disps.add(mm.getMessage("label.cursor"));
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		return combo;
	}

	/**
	 * 获取分割符下拉列表框
	 * 
	 * @param allowEmpty 是否允许为空
	 * @return 下拉列表框
	 */
	public static JComboBoxEx getSeperatorComboBox(boolean allowEmpty) {
		// Only the space entry has a localized display; tab is shown as "TAB", and the other
		// separators are shown as themselves.
		String msg = mm.getMessage("dialogtxtconfig.space");
		String SEP_SPACE = msg;
		String SEP_TAB = "TAB";
		Vector<String> scodes = new Vector<String>();
		Vector<String> sdisps = new Vector<String>();
		// With allowEmpty, an empty code with an empty display comes first, before the six fixed
		// separators.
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
	 * 刷新
	 * 
	 * @throws Exception
	 */
	private void refresh() throws Exception {
		// Only while auto-naming: the name is taken from the file's last path segment, so
		// "/data/sales.csv" gives "sales.csv", which Util.getLegalName then converts.
		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			tfName.setText(Util.getLegalName(fileName));
		}
	}

	/**
	 * 确认按钮点击事件
	 */
	void jBOK_actionPerformed() {
		// The name check runs first, then a blank path shows a message; in both cases the dialog
		// stays open and m_option is unchanged.
		if (!Util.checkDupName(es, stepName, tfName.getText())) {
			return;
		}
		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("public.EmptyFile"));
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;

		dispose();
	}

	/**
	 * 取消按钮点击事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * 关闭窗口事件
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 动作响应事件
	 * 
	 */
	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so any source other than OK is treated as
		// Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * 禁用名称输入框
	 */
	public void disableName() {
		tfName.setEditable(false);
	}
}
