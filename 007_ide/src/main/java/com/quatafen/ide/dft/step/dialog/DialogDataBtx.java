/*
 * Modal dialog that edits a DataBtx step. setStep copies the step's name, file, K, N, option and
 * result type into the widgets, and refresh lists the file's columns as checkable rows. getStep
 * then builds a new DataBtx from whatever the widgets hold. Choosing a file through the "..."
 * button reloads the column table, and while isDefaultName is set it also rewrites the step name
 * from the file name. OK checks the name against the other steps in es and requires a file name
 * before it sets the option to OK and disposes the dialog, so setStep must run before OK can be
 * pressed.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.DataBtx;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 数据源：导入BTX文件数据
 */
public class DialogDataBtx extends JDialog implements
		ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	/** 是否使用默认的名称 */
	boolean isDefaultName = false;
	/**
	 * Column layout of tableFields: the row-number column, the field name as a String, and a
	 * Boolean check box. checkField and getStep cast cell values by these positions.
	 */
	static int COL_INDEX = 0;  //表的第一列（序号列）
	static int COL_FIELD = 1; //表的第二列
	static int COL_CHOICE = 2;  // 表的第三列
	/**
	 * Stays CLOSED_OPTION when the window is closed with its close box; only jBOK_actionPerformed
	 * and jBCancel_actionPerformed change it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelResult = new JLabel("结果类型");
	JComboBoxEx cbResult = IdeUtil.getResultComboBox();
	JLabel labelFileName = new JLabel("文件名称");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");
	JLabel labelK = new JLabel("分段号");
	JTextField tfK = new JTextField();
	JLabel labelN = new JLabel("分段数");
	JTextField tfN = new JTextField();
	JTableEx tableFields = new JTableEx(mm.getMessage("DialogSetOperator.keys"));
	JLabel labelFields = new JLabel("导入字段");
	JScrollPane spFields = new JScrollPane(tableFields);
	JButton selectAll;
	JButton selectNone;
	/**
	 * Holds the step's option text but is never added to a panel, so it is filled only by setStep
	 * and emptied only by setOptions. getStep copies whatever it holds.
	 */
	JTextField tfOption = new  JTextField("t");
	EtlSteps es;
	String stepName;

	/**
	 * BTX数据源配置窗口
	 */
	public DialogDataBtx() {
		// The dialog is modal over GV.appFrame, so showing it blocks the caller until dispose is
		// called.
		super(GV.appFrame, "BTX数据源", true);
		try {
			this.rqInit();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置默认的列
	 * @param colName 列名称
	 * @param buf 列数据
	 * @param params 额外参数
	 */
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> buf,ParamList params) {
	}

	/**
	 * 获取选项
	 * @return 选项
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置默认的名称
	 */
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 设置对象
	 * @param es 配置单元对象
	 * @param step 单元对象
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);

		DataBtx db = (DataBtx) step;		
		tfOption.setText(db.getOption());
		tfFileName.setText(db.getFileName());
		tfK.setText(db.getK());
		tfN.setText(db.getN());
		String opt = db.getOption();
		StringUtils.isValidString(opt);
		cbResult.x_setSelectedCodeItem(db.getResultType());
		// refresh runs after tfName and tfFileName are filled. It rebuilds the column list from
		// the stored file, and if setDefaultName was called beforehand it replaces the name just
		// taken from the step with one derived from the file.
		refresh();
		List<String> fields = db.getInFields();
		// refresh leaves every column checked. When the step has a stored field list, all boxes
		// are cleared and only the listed names are checked again, so a null list keeps every
		// column. A stored name that no longer exists in the file matches no row and is dropped.
		if (fields != null) {
			DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
			setInFields(fields);
		}
	}

	/**
	 * Checks the first row whose field name equals f ignoring case, so "Amount" checks the row
	 * "amount". No match leaves the table unchanged.
	 */
	private void checkField(String f) {
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (field.equalsIgnoreCase(f)) {
				tableFields.setValueAt(true, r, COL_CHOICE);
				break;
			}
		}
	}

	private void setInFields(List<String> fs) {		
		for (String field:fs) {
			checkField(field);
		}			
	}

	/**
	 * 获取编辑完成的单元对象
	 * @return 单元对象
	 */
	public Step getStep() {
		// Always builds a new DataBtx from the widgets rather than changing the step passed to
		// setStep.
		DataBtx db = new DataBtx();
		db.setName(tfName.getText());
		db.setFileName(tfFileName.getText());
		boolean isAll = true;
		int rows = tableFields.getRowCount();
		ArrayList<String> inFields = new ArrayList<String>();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			boolean b = (Boolean) tableFields.getValueAt(r, COL_CHOICE);
			if (!b) {
				isAll = false;
				continue;
			}
			inFields.add(field);
		}
		// The field list is stored only when at least one row is unchecked. With rows a, b, c and
		// b unchecked, inFields is [a, c]; with all rows checked, or an empty table, no list is
		// set at all.
		if(!isAll){
			db.setInFields(inFields);
		}
		String b = tfK.getText();
		// K and N are copied only when StringUtils.isValidString accepts the text; otherwise the
		// new DataBtx keeps its own values for them.
		if (StringUtils.isValidString(b)) {
			db.setK(b);
		}
		b = tfN.getText();
		if (StringUtils.isValidString(b)) {
			db.setN(b);
		}
		db.setOption(tfOption.getText());
		db.setResultType(((Byte)cbResult.x_getSelectedItem()).byteValue());
		
		return db;
	}

	/**
	 * Replaces the hard-coded captions set in the field initializers and in rqInit with text from
	 * the DftMessage resources. The constructor calls it after rqInit so these values win.
	 */
	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelK.setText(mm.getMessage("label.K"));
		labelN.setText(mm.getMessage("label.N"));
		labelFields.setText(mm.getMessage("label.importfields"));
	}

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

		// Marks the first column as the row-number column, the third as check boxes and the name
		// column as read-only, matching the three-cell rows that refresh adds.
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Shared handler for the file button, the two select buttons and the result combo box. Any
		// exception is shown in a dialog instead of escaping the event handler.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {
						File file = GM.dialogSelectFile("btx");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							refresh();
						}
						// Returns whether or not a file was chosen, so a cancelled file dialog
						// leaves the name and the table untouched.
						return;
					}
					if (btn == selectAll) {						
						DialogSetOperator.selectAllFields(tableFields, true,
								COL_CHOICE);
					} else if (btn == selectNone) {						
						DialogSetOperator.selectAllFields(tableFields, false,
								COL_CHOICE);
					} else if (btn == cbResult) {
						byte rt = (Byte)cbResult.x_getSelectedItem();
					}else{
						setOptions();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		cbResult.addActionListener(al);
		String msg;
		msg = mm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);

		// Releasing a key in the name field turns default naming on when the field is empty and
		// off otherwise, so a name the user typed is not replaced by the next file choice.
		tfName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		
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
		
		panelCenter.add(labelK, GM.getGBC(3, 1));
		panelCenter.add(tfK, GM.getGBC(3, 2, true));
		
		panelCenter.add(labelN, GM.getGBC(3, 3));
		panelCenter.add(tfN, GM.getGBC(3, 4, true));

		JPanel panelInFields = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(labelFields, GM.getGBC(1, 1, false, false, 0, 0));
		tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));
		tmp.add(selectAll, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 4, false, false, 3, 3));
		panelInFields.add(tmp, GM.getGBC(1, 1, true));
		panelInFields.add(spFields, GM.getGBC(2, 1, true, true));
		gbc = GM.getGBC(5, 1, true, true, 0, 0);
		gbc.gridwidth = 4;
		panelCenter.add(panelInFields, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	/**
	 * Reached from the shared handler only for sources it does not match. It empties tfOption, so
	 * getStep then stores an empty option.
	 */
	private void setOptions(){
		StringBuffer sb = new StringBuffer();
		tfOption.setText(sb.toString());
	}
	
	/**
	 * When the default name is in use, it is derived from the file's last path element: for
	 * "/data/sales.btx" it comes from IdeUtil.getLegalName("sales.btx").
	 */
	private void refresh() {
		String fileName = tfFileName.getText();
		if (isDefaultName) {
			tfName.setText(IdeUtil.getLegalName(new File(fileName).getName()));
		}
		try {
			// The old rows are removed before the columns are listed. If the file cannot be read,
			// the exception is only printed and the table is left empty.
			tableFields.removeAllRows();
			List<String> fields = DataBtx.listColNames(fileName);
			for (int i = 0; i < fields.size(); i++) {
				// Each column is added with its box checked and 0 in the index cell, so a freshly
				// listed file imports every field.
				tableFields.addRow(new Object[] { 0, fields.get(i), true });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查名称是否有效且不重复
	 * @param existNames 已存在的名称列表
	 * @param stepName 当前步骤名称
	 * @param name 名称
	 * @return true：名称有效且无重复，false：名称无效或有重复
	 */
	public static boolean checkDupName(ArrayList<String> existNames,
			String stepName, String name) {
		// Checks run in this order: empty name, duplicate name, illegal characters. The first
		// failure shows its message and returns false.
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		// The step's own current name is removed from the caller's list first, so saving under an
		// unchanged name is not reported as a duplicate. For example, with existNames [a, b],
		// stepName "a" and name "a", the result is true.
		if (stepName != null) {
			existNames.remove(stepName);
		}
		if (existNames.contains(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("dialogtxtconfig.dupname"));
			return false;
		}
		if (!IdeUtil.isLegalVariableName(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, name
					+ mm.getMessage("public.ContainsInvalidChar"));
			return false;
		}
		return true;
	}

	void jBOK_actionPerformed() {
		// Relies on setStep having assigned es. The name check runs before the file check, so a
		// click shows at most one message.
		if (!checkDupName(es.listStepNames(), stepName, tfName.getText())) {
			return;
		}
		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("public.EmptyFile"));
			return;
		}

		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * Leaves m_option at CLOSED_OPTION, so getOption tells a closed window apart from Cancel.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 事件
	 * @param e 事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so every event that does not come from
		// jBOK is handled as Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * 禁用名称编辑框
	 */
	public void disableName() {
		tfName.setEditable(false);	
	}
}
