/*
 * Modal dialog that edits a DataCtx step. setStep fills in the name, file and result type, lists
 * the file's tables in a combo box and reselects the stored table. getStep then builds a new
 * DataCtx from the widgets. Choosing a file reloads the table list, and each change of the table
 * selection calls refresh(false), which only recomputes the default name. OK checks the name
 * against the steps in es and requires a file before it sets the option to OK.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.DataCtx;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 数据源：导入CTX文件数据
 */
public class DialogDataCtx extends JDialog implements
		ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	/** 是否使用默认的名称 */
	boolean isDefaultName = false;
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
	JLabel labelTable = new JLabel("表名称");
	/**
	 * Filled by refresh(true) from DataCtx.listTableNames; its selected item becomes the step's
	 * table name in getStep.
	 */
	JComboBox<String> cbTable = new JComboBox<String>();	
	EtlSteps es;
	String stepName;

	/**
	 * CTX数据源配置窗口
	 */
	public DialogDataCtx() {
		super(GV.appFrame, "CTX数据源", true);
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

		DataCtx dc = (DataCtx) step;		
		tfFileName.setText(dc.getFileName());
		cbResult.x_setSelectedCodeItem(dc.getResultType());
		// refresh(true) replaces the combo items with the file's tables before the stored table is
		// reselected. A stored name missing from the new list does not change the selection,
		// because the combo box is not editable.
		refresh(true);
		if(StringUtils.isValidString(dc.getTableName())){
			cbTable.setSelectedItem(dc.getTableName());
		}
	}


	/**
	 * 获取编辑完成的单元对象
	 * @return 单元对象
	 */
	public Step getStep() {
		DataCtx dc = new DataCtx();
		dc.setName(tfName.getText());
		dc.setFileName(tfFileName.getText());
		// Stores null when the combo box is empty, which is the case after the file listed no
		// tables or could not be read.
		dc.setTableName((String) cbTable.getSelectedItem());	
		dc.setResultType(((Byte)cbResult.x_getSelectedItem()).byteValue());		
		return dc;
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelTable.setText(mm.getMessage("label.table"));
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

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Any selection change, including one made while refresh(true) refills the list,
		// recomputes only the default name. Passing false keeps the listener from reading the file
		// again.
		cbTable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh(false);
			}
		});
		
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					if (btn == btnFileName) {
						File file = GM.dialogSelectFile("ctx");
						if (file != null) {
							String sFile = file.getAbsolutePath();
							tfFileName.setText(sFile);
							refresh(true);
						}
						// A cancelled file dialog leaves the file name, the table list and the
						// step name unchanged.
						return;
					}

					setOptions();
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		
		// Releasing a key in the name field turns default naming on when the field is empty and
		// off otherwise, so a typed name survives later file or table changes.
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
		
		panelCenter.add(labelTable, GM.getGBC(3, 1));
		gbc = GM.getGBC(3, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(cbTable, gbc);
		
		panelCenter.add(new JLabel(), GM.getGBC(4, 2, true,true));

		
		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	private void setOptions(){
	}
	
	/**
	 * With refreshTable false this only updates the default name; with true it also reads the
	 * table list again. The name is worked out from the selection as it stands before the list is
	 * replaced, and with exactly one listed table this branch leaves the name unchanged.
	 */
	private void refresh(boolean refreshTable) {
		String fileName = tfFileName.getText();
		String tableName = (String) cbTable.getSelectedItem();
		if (isDefaultName) {
			if (StringUtils.isValidString(tableName)) {
				// A table name becomes the step name only when the file holds more than one table.
				// Otherwise the name comes from the file name: for "/d/orders.ctx" it comes from
				// IdeUtil.getLegalName("orders.ctx").
				if(cbTable.getItemCount()>1){
					tfName.setText(tableName);
				}
			} else {
				tfName.setText(IdeUtil.getLegalName(new File(fileName).getName()));
			}
		}
		
		try {
			if (!refreshTable) {
				return;
			}
			// Tables are listed before the combo box is cleared. A failing read clears the old
			// items and reports the exception.
			List<String> tables = DataCtx.listTableNames(fileName);
			cbTable.removeAllItems();
			for(int i=0;i<tables.size();i++){
				cbTable.addItem(tables.get(i));
			}

		} catch (Exception e) {
			cbTable.removeAllItems();
			GM.showException(e);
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
		// Same checks, order and messages as DialogDataBtx.checkDupName. For example, existNames
		// [a, b] with stepName "a" and name "b" removes "a", finds "b" and returns false with the
		// duplicate message.
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		// Removing the step's own name lets it keep an unchanged name; this modifies the list the
		// caller passed in.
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
		// Needs setStep to have run first, because es is only assigned there.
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
		// Only jBOK and jBCancel register this listener, so any event that does not come from jBOK
		// is treated as Cancel.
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
