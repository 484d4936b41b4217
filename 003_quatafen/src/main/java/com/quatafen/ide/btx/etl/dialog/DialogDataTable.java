/*
 * Modal dialog that edits a DataTable step: a step name, a result type, a data source, a table in
 * that source, and an optional quote character for the table name. The caller calls setStep to
 * load an existing step into the controls, shows the dialog, and then checks getOption; getStep
 * builds a new DataTable from the current controls. Picking a data source reloads the table list
 * through refreshTables. Picking a table copies its name into the name field only while
 * isDefaultName is true.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.meta.DataTable;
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
 * 数据表对话框类
 */
public class DialogDataTable extends JDialog implements ActionListener,
		IStepEditor {
	private static final long serialVersionUID = -5914887641723520230L;
	/** 消息管理器 */
	static MessageManager mm = BtxMessage.get();

	/**
	 * Stays -1 unless OK or Cancel is pressed; closing the window through windowClose leaves it at
	 * -1, so the caller sees neither OK_OPTION nor CANCEL_OPTION.
	 */
	private int m_option = -1;
	/**
	 * When true, the name follows the selected table. setDefaultName turns it on, and each key
	 * release in the name field sets it to whether the field is now empty. It also stops setStep
	 * from restoring the step's source and table, so setDefaultName must be called before setStep
	 * to have that effect.
	 */
	boolean isDefaultName = false;

	/** 右侧按钮布局 */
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
	JComboBoxEx cbResult = DialogDataText.getResultComboBox();
	/** 数据源标签 */
	JLabel labelDB = new JLabel("数据源");
	/** 数据源下拉框 */
	JComboBox<String> cbDB = new JComboBox<String>();
	/** 数据表标签 */
	JLabel labelTable = new JLabel("数据表");
	/** 数据表下拉框 */
	JComboBox<String> cbTable = new JComboBox<String>();
	/** 表名加引号选择框 */
	JCheckBox cbAddQuote = new JCheckBox("表名加上引号");
	/** 引号类型标签 */
	JLabel labelQuote = new JLabel("引号类型");
	/** 引号类型下拉框 */
	JComboBoxEx cbQuote = new JComboBoxEx();
	/** 正在初始化标志 */
	private boolean isIniting = false;

	/**
	 * Set by setStep; jBOK_actionPerformed passes both, with the typed name, to Util.checkDupName,
	 * so setStep must run before OK is pressed.
	 */
	EtlSteps es;
	String stepName;

	/**
	 * 构建数据表对话框
	 */
	public DialogDataTable() {
		super(GV.appFrame, "数据表", true);
		try {
			// The flag makes refreshTables return at once while the controls are being built; the
			// call on the next line then loads the tables for the selected source.
			isIniting = true;
			rqInit();
			isIniting = false;
			refreshTables();
			// Runs after rqInit so the localized texts replace the built-in Chinese texts that
			// rqInit set on the buttons.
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
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	/**
	 * 获取用户在对话框上点击了哪个选项
	 * 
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
	 * 重置语言
	 */
	private void setInit() {
		setTitle(mm.getMessage("dstype.table"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelDB.setText(mm.getMessage("label.DB"));
		labelTable.setText(mm.getMessage("label.table"));
		cbAddQuote.setText(mm.getMessage("label.addquote"));
		labelQuote.setText(mm.getMessage("label.quote"));
	}

	/**
	 * 初始化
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

		// One listener serves both combos: a source change reloads the table list, and a table
		// change may rename the step.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cbDB) {
					refreshTables();
				} else if (src == cbTable) {
					refresh();
				}
			}
		};
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		tfName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Clearing the name turns auto-naming back on; typing any text turns it off.
				isDefaultName = tfName.getText().isEmpty();
			}
		});
		panelCenter.add(labelResult, GM.getGBC(1, 3));
		panelCenter.add(cbResult, GM.getGBC(1, 4, true));
		panelCenter.add(labelDB, GM.getGBC(2, 1));
		panelCenter.add(cbDB, GM.getGBC(2, 2, true));
		panelCenter.add(labelTable, GM.getGBC(2, 3));
		panelCenter.add(cbTable, GM.getGBC(2, 4, true));

		gbc = GM.getGBC(4, 2, true);
		panelCenter.add(cbAddQuote, gbc);
		panelCenter.add(labelQuote, GM.getGBC(4, 3));
		panelCenter.add(cbQuote, GM.getGBC(4, 4, true));
		// Stays disabled until the checkbox is ticked; setStep enables it to match the loaded
		// step.
		cbQuote.setEnabled(false);

		cbAddQuote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cbQuote.setEnabled(cbAddQuote.isSelected());
			}
		});

		gbc = GM.getGBC(5, 4, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JLabel(), gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);

		// The source listener is added only after index 0 is selected, so this first selection
		// does not trigger refreshTables; the constructor loads the tables instead.
		Vector<String> dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++)
			cbDB.addItem(dbNames.get(i));
		if (cbDB.getItemCount() > 0)
			cbDB.setSelectedIndex(0);

		cbDB.addActionListener(al);
		cbTable.addActionListener(al);
		// Editable, so a table name not in the list can be typed; getStep reads whatever
		// getSelectedItem returns.
		cbTable.setEditable(true);

		Vector<String> scodes = new Vector<String>();
		Vector<String> sdisps = new Vector<String>();
		// The codes are the quote characters themselves, and getStep stores the first character of
		// the selected one. Their display texts are two localized labels and "MySQL".
		scodes.add("'");
		scodes.add("\"");
		scodes.add("`");
		sdisps.add(mm.getMessage("label.singlequote"));
		sdisps.add(mm.getMessage("label.doublequote"));
		sdisps.add("MySQL");
		cbQuote.x_setData(scodes, sdisps);
	}

	private void refresh() {
		if (isDefaultName) {
			String table = (String) cbTable.getSelectedItem();
			tfName.setText(table);
		}

	}

	private void refreshTables() {
		if (isIniting) {
			return;
		}
		// Clears the list and refills it with the names that DFT.listDBTables returns for the
		// selected source.
		String db = (String) cbDB.getSelectedItem();
		cbTable.removeAllItems();
		DFT appFrame = (DFT) GV.appFrame;
		String[] tableNames = DFT.listDBTables(db);
		for (int i = 0; i < tableNames.length; i++)
			cbTable.addItem(tableNames[i]);
	}

	/**
	 * 确认按钮点击事件
	 */
	void jBOK_actionPerformed() {
		// If the name check fails, the dialog stays open and m_option is unchanged.
		if (!Util.checkDupName(es, stepName, tfName.getText())) {
			return;
		}

		// The window size is saved before dispose, as in the other two close paths.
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
	 * 设置当前步骤，并初始化对话框
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		// In calculator mode the result type cannot be changed, but getStep still reads it.
		labelResult.setEnabled(!es.isCalculator());
		cbResult.setEnabled(!es.isCalculator());
		setTitle(step.getDescription());
		stepName = step.getName();
		DataTable dt = (DataTable) step;
		tfName.setText(dt.getName());

		cbAddQuote.setSelected(dt.isAddQuote());
		cbQuote.setEnabled(cbAddQuote.isSelected());
		// The stored quote char is turned into a one-character string so it matches a code added
		// in rqInit.
		cbQuote.x_setSelectedCodeItem(new String(new char[] { dt.getQuote() }));

		if (!isDefaultName) {
			cbDB.setSelectedItem(dt.getDB());
			cbTable.setSelectedItem(dt.getTable());
			Logger.debug("set Table：" + dt.getTable());
		}
		cbResult.x_setSelectedCodeItem(dt.getResultType());
	}

	/**
	 * 获取步骤对象
	 * 
	 * @return Step 步骤对象
	 */
	public Step getStep() {
		// A fresh DataTable is built, so the step passed to setStep is never modified.
		DataTable dt = new DataTable();
		dt.setName(tfName.getText());
		dt.setAddQuote(cbAddQuote.isSelected());
		String tmp = (String) cbQuote.x_getSelectedItem();
		// The quote is set only when a non-empty code is selected; otherwise the new DataTable
		// keeps its own default.
		if (StringUtils.isValidString(tmp)) {
			dt.setQuote(tmp.charAt(0));
		}
		dt.setDB((String) cbDB.getSelectedItem());
		dt.setTable((String) cbTable.getSelectedItem());
		// The value is one of the Byte codes from getResultComboBox (2 or 4).
		dt.setResultType((Byte) cbResult.x_getSelectedItem());
		return dt;
	}

	/**
	 * 禁用名称输入框
	 */
	public void disableName() {
		tfName.setEditable(false);
	}

}
