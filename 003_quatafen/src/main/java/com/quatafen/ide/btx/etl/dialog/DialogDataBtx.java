/*
 * Shows a modal dialog for adding or editing a BTX data-source step: setStep loads a DataBtx into
 * the name, file, result-type and segment fields, and getStep builds a new DataBtx from whatever
 * the fields hold. The OK button runs checkDupName and then requires a file name before it records
 * option 0 and disposes. Cancel records 2, and closing the window records nothing. While
 * isDefaultName is true, choosing a file also rewrites the step name from that file's name.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.meta.DataBtx;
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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 增加/修改流程节点对话框
 * 
 *
 */
public class DialogDataBtx extends JDialog implements ActionListener,
		IStepEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by instances and by the static checkDupName to look up localized captions and error
	 * messages.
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

	JLabel labelK = new JLabel("分段号");
	/**
	 * Both segment spinners take whole numbers from 0 to 1024 in steps of 1 and start at 0, so
	 * getStep can unbox their values as Integer.
	 */
	JSpinner jSK = new JSpinner(new SpinnerNumberModel(0, 0, 1024, 1));
	JLabel labelN = new JLabel("分段数");
	JSpinner jSN = new JSpinner(new SpinnerNumberModel(0, 0, 1024, 1));

	// 选项
	JTextField tfOption = new JTextField("t");

	/**
	 * Set only by setStep; jBOK_actionPerformed reads its step names, so setStep must run before
	 * OK is pressed.
	 */
	EtlSteps es;
	/**
	 * The name the step had when loaded, removed from the duplicate check so an unchanged name
	 * passes.
	 */
	String stepName;

	public DialogDataBtx() {
		super(GV.appFrame, "BTX数据源", true);
		try {
			// resetLangText must follow rqInit because it overwrites the hard-coded captions
			// rqInit sets, such as the OK button text. Any exception is shown to the user instead
			// of being thrown from the constructor.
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
		// Stays -1 when the dialog is closed from the title bar, because windowClose never sets
		// it.
		return m_option;
	}

	/**
	 * 设置节点名称是缺省的
	 */
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 设置当前配置信息
	 * 
	 * @param es EtlSteps
	 * @param step ETLStep 当前节点配置信息
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		// In calculator mode the result type cannot be chosen, so its label and combo are
		// disabled.
		labelResult.setEnabled(!es.isCalculator());
		cbResult.setEnabled(!es.isCalculator());
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);
		// The step must be a DataBtx, or this cast throws ClassCastException.
		DataBtx db = (DataBtx) step;
		tfOption.setText(db.getOption());
		tfFileName.setText(db.getFileName());
		jSK.setValue(db.getK());
		jSN.setValue(db.getN());
		String opt = db.getOption();
		if (StringUtils.isValidString(opt)) {
		}
		cbResult.x_setSelectedCodeItem(db.getResultType());
	}

	/**
	 * 获取当前节点配置信息
	 * 
	 * @return ETLStep
	 */
	public Step getStep() {
		// Each call returns a new DataBtx; the step passed to setStep is never modified.
		DataBtx db = new DataBtx();
		db.setName(tfName.getText());
		db.setFileName(tfFileName.getText());
		db.setK(((Integer) jSK.getValue()).intValue());
		db.setN(((Integer) jSN.getValue()).intValue());
		db.setOption(tfOption.getText());
		db.setResultType((Byte) cbResult.x_getSelectedItem());
		return db;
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
		labelK.setText(mm.getMessage("label.K"));
		labelN.setText(mm.getMessage("label.N"));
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
				// Closing from the title bar goes through windowClose, so m_option is not set.
				windowClose();
			}
		});

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {
						// A null result leaves the file field and the step name unchanged.
						File file = GM.dialogSelectFile("btx");
						if (file == null)
							return;
						String sFile = file.getAbsolutePath();
						tfFileName.setText(sFile);
						// Refreshing after the path is set lets a default name follow the newly
						// chosen file.
						refresh();
					} else {
						setOptions();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		KeyListener pkl = new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Clearing the name field turns default naming back on, and typing any character
				// turns it off, so a name the user typed is not replaced.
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

		panelCenter.add(labelK, GM.getGBC(3, 1));
		panelCenter.add(jSK, GM.getGBC(3, 2, true));

		panelCenter.add(labelN, GM.getGBC(3, 3));
		panelCenter.add(jSN, GM.getGBC(3, 4, true));

		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(3, 1, true, true));
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	/**
	 * 重置选项文本
	 */
	private void setOptions() {
		StringBuffer sb = new StringBuffer();
		tfOption.setText(sb.toString());
	}

	private void refresh() throws Exception {
		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			// Only the last path element is used, e.g. /data/orders.btx gives orders.btx, which
			// Util.getLegalName then turns into the step name.
			tfName.setText(Util.getLegalName(fileName));
		}
	}

	public static boolean checkDupName(ArrayList<String> existNames,
			String stepName, String name) {
		// Checks run in order: empty name, duplicate, illegal characters. The first failure shows
		// a message and returns false.
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		if (stepName != null) {
			// The caller's list is modified. Example: with existNames [a, b] and stepName a,
			// keeping name a passes, but renaming to b fails as a duplicate.
			existNames.remove(stepName);
		}
		if (existNames.contains(name)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("dialogtxtconfig.dupname"));
			return false;
		}
		if (!Util.isLegalVariableName(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, name
					+ mm.getMessage("public.ContainsInvalidChar"));
			return false;
		}
		return true;
	}

	/**
	 * 点击确定按钮触发的事件
	 */
	void jBOK_actionPerformed() {
		// Validation happens before anything is saved; on any failure the dialog stays open and
		// m_option is unchanged.
		if(!checkDupName(es.listStepNames(), stepName, tfName.getText()))
			return;
		if (!StringUtils.isValidString(tfFileName.getText())) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("public.EmptyFile"));
			return;
		}
		
		GM.setWindowDimension(this);
		// Window size is saved and 0 is recorded only after both name and file checks pass.
		m_option = 0;
		dispose();
	}

	/**
	 * 点击取消按钮触发的事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		// Cancel records 2, so callers can tell it apart from a title-bar close, which leaves -1.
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
		// Only jBOK and jBCancel register this listener; any source other than jBOK is treated as
		// cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}
	
	public void disableName(){
		// Stops the name from being edited by the user, though refresh can still set it while
		// isDefaultName is true.
		tfName.setEditable(false);
	}
}
