/*
 * Shows a modal dialog for adding or editing an Excel data-source step with file, password, sheet,
 * header-row option and result type. setStep loads a DataExcel and lists the workbook's sheets,
 * and getStep builds a new DataExcel holding only the selected sheet. The file chooser and the
 * refresh button both clear the sheet combo and reload it through DataExcel.listSheetNames using
 * the password currently entered. Sheet selection changes call refresh, which renames the step
 * while isDefaultName is true. OK validates the name, the file and the sheet before recording 0
 * and disposing.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.meta.DataExcel;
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
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * 增加/修改流程节点对话框
 *
 *
 */
public class DialogDataExcel extends JDialog implements ActionListener,
		IStepEditor {

	private static final long serialVersionUID = -5914887641723520230L;

	/**
	 * Shared source of localized captions and messages for all instances.
	 */
	static MessageManager mm = BtxMessage.get();

	/**
	 * 节点名称是否缺省
	 */
	boolean isDefaultName = false;

	// 0表示确定 2表示取消
	private int m_option = -1;

	JPanel panelRight = new JPanel();

	JButton jBOK = new JButton();

	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");

	JTextField tfName = new JTextField();

	JLabel labelResult = new JLabel("结果类型");

	/**
	 * Built by DialogDataText.getResultComboBox; getStep casts its selected item to Byte.
	 */
	JComboBoxEx cbResult = DialogDataText.getResultComboBox();

	JLabel labelFileName = new JLabel("文件名称");

	JTextField tfFileName = new JTextField();

	JButton btnFileName = new JButton("...");

	JLabel labelSheet = new JLabel("页面");

	JComboBox<String> cbSheet = new JComboBox<String>();

	JLabel labelPwd = new JLabel("密码");
	/**
	 * Its text is passed to listSheetNames whenever sheets are loaded, so the password must be
	 * entered before a protected workbook is chosen or refreshed.
	 */
	JPasswordField pfPwd = new JPasswordField();

	JButton btnRefresh = new JButton("刷新页面");

	/**
	 * Selected means the step's option is "t"; setStep checks it whenever the stored option
	 * contains 't'.
	 */
	JCheckBox cbT = new JCheckBox("第一行记录作为字段名");

	/**
	 * Set only by setStep and passed to Util.checkDupName on OK, so setStep must run before OK is
	 * pressed.
	 */
	EtlSteps es;
	String stepName;

	public DialogDataExcel() {
		super(GV.appFrame, "Excel数据源", true);
		try {
			// resetLangText runs after rqInit so that localized texts replace the hard-coded
			// captions set there. Exceptions are shown to the user, not thrown.
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {

	}

	/**
	 * 获取对话框操作选项，点确定为0，取消为2
	 * 
	 * @return int
	 */
	public int getOption() {
		// Stays -1 after a title-bar close, since windowClose never sets it.
		return m_option;
	}

	/**
	 * Appends to the combo without clearing it, and a null list adds nothing; both button handlers
	 * call removeAllItems before loading.
	 */
	private void loadSheets(List<String> sheets) {
		if (sheets == null)
			return;
		for (String sheetName : sheets) {
			cbSheet.addItem(sheetName);
		}
	}

	/**
	 * 设置节点名称是缺省的
	 */
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 设置语言文字
	 */
	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelSheet.setText(mm.getMessage("label.sheet"));
		labelPwd.setText(mm.getMessage("label.pwd"));
		cbT.setText(mm.getMessage("Text.OptionT"));
		btnRefresh.setText(mm.getMessage("button.refresh"));
	}

	/**
	 * Example: for /x/sales.xlsx with sheets Q1 and Q2 and Q2 selected, the name is derived from
	 * Q2; with only one sheet, it is derived from sales.xlsx.
	 */
	private void refresh() {
		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();

			String sheet = (String) cbSheet.getSelectedItem();
			if (StringUtils.isValidString(sheet) && cbSheet.getItemCount() > 1) {
				// With a sheet selected, the name becomes the sheet name only when the workbook
				// has more than one sheet. Otherwise the name comes from the file name.
				tfName.setText(Util.getLegalName(sheet));
			} else {
				tfName.setText(Util.getLegalName(fileName));
			}
		}
	}

	/**
	 * 对象初始化
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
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
		addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Every selection change in the sheet combo may rename the step through refresh.
		cbSheet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				refresh();
			}
		});
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == btnFileName) {
					// A cancelled chooser returns null and leaves every field unchanged.
					File file = GM.dialogSelectFile("xlsx,xls");
					if (file == null)
						return;
					tfFileName.setText(file.getAbsolutePath());
					String pwd = new String(pfPwd.getPassword());
					try {
						// Old sheets are cleared first. If listing fails, the combo stays empty
						// and the error is shown.
						cbSheet.removeAllItems();
						List<String> sheets = DataExcel.listSheetNames(file
								.getAbsolutePath(), pwd);
						loadSheets(sheets);
						refresh();
					} catch (Exception x) {
						GM.showException(x);
					}
				} else if (src == btnRefresh) {
					// Reloads from the path typed in the file field, so a path edited by hand or a
					// newly entered password takes effect here.
					String pwd = new String(pfPwd.getPassword());
					try {
						cbSheet.removeAllItems();
						java.util.List<String> sheets = DataExcel
								.listSheetNames(tfFileName.getText(), pwd);
						loadSheets(sheets);
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			}
		};

		KeyListener pkl = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// An empty name field turns default naming back on, and any typed text turns it
				// off.
				isDefaultName = tfName.getText().isEmpty();
			}
		};
		tfName.addKeyListener(pkl);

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

		panelCenter.add(labelPwd, GM.getGBC(3, 1));
		gbc = GM.getGBC(3, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(pfPwd, gbc);

		panelCenter.add(labelSheet, GM.getGBC(4, 1));
		tmp = new JPanel(new GridBagLayout());
		btnRefresh.addActionListener(al);
		tmp.add(cbSheet, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnRefresh, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(4, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbT, gbc);

		// An empty label in the last grid cell takes up the spare space.
		panelCenter.add(new JLabel(), GM.getGBC(6, 4, true, true));

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	/**
	 * 点击确定按钮触发的事件
	 */
	void jBOK_actionPerformed() {
		// Checks run name first, then file, then sheet; each failure shows a message and leaves
		// the dialog open with m_option unchanged.
		if (!Util.checkDupName(es, stepName, tfName.getText()))
			return;
		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogDataExcel.nofile"));
			return;
		}
		String tmp = (String) cbSheet.getSelectedItem();
		if (!StringUtils.isValidString(tmp)) {
			// The sheet label's text is passed as the argument to the message, so it names the
			// missing field.
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage(
					"DialogReset.nofile", labelSheet.getText()));
			return;
		}

		GM.setWindowDimension(this);
		// Recorded only after all three checks pass; the window size is saved first.
		m_option = 0;
		dispose();
	}

	/**
	 * 点击取消按钮触发的事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		// Cancel records 2, unlike a title-bar close, which leaves -1.
		m_option = 2;
		dispose();
	}

	/**
	 * 点击关闭按钮触发的事件
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 当用户点击确定、取消按钮触发的事件
	 * 
	 * @param e
	 *            ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so every event that is not from jBOK
		// counts as cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * 设置当前配置信息
	 * 
	 * @param es EtlSteps
	 * @param step ETLStep 当前节点配置信息
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		labelResult.setEnabled(!es.isCalculator());
		cbResult.setEnabled(!es.isCalculator());
		setTitle(step.getDescription());
		stepName = step.getName();
		// The step must be a DataExcel, or this cast throws ClassCastException.
		DataExcel de = (DataExcel) step;
		tfName.setText(step.getName());
		try {
			// A listing failure, such as a missing file or a wrong password, is only logged, so
			// the dialog still opens with an empty sheet combo.
			loadSheets(DataExcel
					.listSheetNames(de.getFileName(), de.getPwd()));
		} catch (Exception x) {
			Logger.warning(x.getMessage());
		}
		List<String> sheets = de.getSheets();
		if (sheets != null) {
			// Only the first stored sheet is selected; in a non-editable JComboBox, selecting a
			// name that is not among the loaded items has no effect.
			cbSheet.setSelectedItem(sheets.get(0));
		}
		tfFileName.setText(de.getFileName());
		pfPwd.setText(de.getPwd());
		String options = de.getOption();
		if (options != null) {
			cbT.setSelected(options.indexOf('t') > -1);
		}
		cbResult.x_setSelectedCodeItem(de.getResultType());
		// Sheets are loaded before the file field is filled in, so this final refresh recomputes
		// any default name from the real file and the final selection.
		refresh();
	}

	/**
	 * 获取当前节点配置信息
	 * 
	 * @return ETLStep
	 */
	public Step getStep() {
		DataExcel de = new DataExcel();
		de.setName(tfName.getText());
		// Only the selected sheet is stored, as a one-element list; with no selection, no sheets
		// are set on the step.
		String tmp = (String) cbSheet.getSelectedItem();
		if (StringUtils.isValidString(tmp)) {
			ArrayList<String> sheets = new ArrayList<String>();
			sheets.add(tmp);
			de.setSheets(sheets);
		}
		de.setFileName(tfFileName.getText());
		de.setPwd(new String(pfPwd.getPassword()));
		if (cbT.isSelected()) {
			// The option is exactly "t" or null, so any other letters in an option loaded by
			// setStep are not kept.
			de.setOption("t");
		} else {
			de.setOption(null);
		}
		de.setResultType((Byte)cbResult.x_getSelectedItem());
		return de;
	}
	
	public void disableName(){
		// Locks the name against user edits; refresh can still change it while isDefaultName is
		// true.
		tfName.setEditable(false);
	}
}
