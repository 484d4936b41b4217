/*
 * Modal Swing dialog that edits a Conj step: setStep loads the step's name, source table, chosen
 * field and option, and getStep builds a new Conj from the form. The field box offers only those
 * fields of the source step that it reports as detail columns, and OK requires one to be chosen.
 * The r check box alone sets the read-only option text. setStep must run before getStep, which
 * looks up the source step through es to copy its result type.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.Conj;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.JTextField;

/**
 * 字段和列
 *
 */
public class DialogConj extends JDialog implements ActionListener, IStepEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * 消息管理器
	 */
	static MessageManager mm = DftMessage.get();

	/**
	 * Stays CLOSED_OPTION if the window is closed from its frame; only OK and Cancel change it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelLast = new JLabel("源表");

	JTextField tfLast = new JTextField();

	JLabel labelX = new JLabel("明细字段");
	JComboBox<String> cbX = new JComboBox<String>();
	JLabel labelOption = new JLabel("选项");
	/**
	 * Starts as "t", but setStep replaces it with the step's own option, and ticking or unticking
	 * the r box also replaces it.
	 */
	JTextField tfOption = new JTextField("t");

	JCheckBox cbR = new JCheckBox("递归计算");

	EtlSteps es;
	String stepName;

	/**
	 * 构造
	 */
	public DialogConj() {
		super(GV.appFrame, "字段和列", true);
		try {
			rqInit();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Ignores all its arguments, so no default column is applied.
	 */
	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {

	}

	@Override
	public int getOption() {
		return m_option;
	}

	@Override
	public void setDefaultName() {
	}

	/**
	 * 给对话框指定Step
	 * 
	 * @param step
	 *            Step 要显示的步骤
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();

		// The cast requires a Conj step.
		Conj c = (Conj) step;
		tfName.setText(c.getName());
		tfLast.setText(c.getLastName());
		ArrayList<String> fieldNames = new ArrayList<String>();
		Step lastStep = es.get(tfLast.getText());
		// Only fields that the source step marks as detail columns become choices. If the stored
		// expression is not one of them, the selection stays unchanged.
		for (String field : lastStep.getFields()) {
			fieldNames.add(field);
			if (lastStep.isDetailColumn(field)) {
				cbX.addItem(field);
			}
		}
		cbX.setSelectedItem(c.getExp());
		tfOption.setText(c.getOption());
		String opt = c.getOption();
		// With a null or empty option the check box keeps its state.
		if (StringUtils.isValidString(opt)) {
			cbR.setSelected(opt.indexOf('r') > -1);
		}
	}

	/**
	 * 取对话框所指定的步骤
	 * 
	 * @return Step
	 */
	public Step getStep() {
		Conj c = new Conj();
		c.setLastName(tfLast.getText());
		c.setName(tfName.getText());

		// An empty or missing choice leaves the expression unset on the new step.
		String X = (String) cbX.getSelectedItem();
		if (StringUtils.isValidString(X)) {
			c.setExp(X);
		}

		c.setOption(tfOption.getText());
		// Uses es from setStep; the result type is copied from the source step.
		Step last = es.get(c.getLastName());
		c.setResultType(last.getResultType());
		return c;
	}

	/**
	 * 重置当前画面的语言设置
	 */
	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelX.setText(mm.getMessage("DialogConj.X"));
		cbR.setText(mm.getMessage("DialogConj.optionR"));
		labelOption.setText(mm.getMessage("label.option"));
	}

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

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				// Replaces the whole option text: "r" when ticked and empty when not, so a loaded
				// option such as "t" is overwritten.
				if (obj == cbR) {
					if (cbR.isSelected()) {
						tfOption.setText("r");
					} else {
						tfOption.setText("");
					}
				}
			}
		};
		cbR.addActionListener(al);

		tfOption.setEditable(false);

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		tfLast.setEditable(false);
		panelCenter.add(labelX, GM.getGBC(2, 1));
		panelCenter.add(cbX, GM.getGBC(2, 2, true));

		panelCenter.add(labelOption, GM.getGBC(2, 3));
		panelCenter.add(tfOption, GM.getGBC(2, 4, true));
		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbR, gbc);
		// Empty label in the last row, spanning four columns below the controls.
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(new JLabel(""), gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	/**
	 * With no field chosen, shows a message naming the field label and keeps the dialog open.
	 */
	void jBOK_actionPerformed() {
		String exp = (String) cbX.getSelectedItem();
		if (!StringUtils.isValidString(exp)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogConj.emptyExp", labelX.getText()));
			return;
		}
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
	 * Any source other than jBOK is handled as Cancel.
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
