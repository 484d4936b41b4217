/*
 * Shows a modal dialog where the user picks the type of a new file from five radio buttons and
 * reports the pick as a byte code. The constructor builds the components, selects the first type,
 * sets the title from a message key, then hides and disables up to three types according to GVDql
 * flags, shrinking the height for each one hidden. After the dialog closes, the caller checks
 * getOption for OK_OPTION and reads getNewType. OK, Cancel and the close box reach this class
 * through separate adapter classes; all three save the window dimensions and dispose, and only OK
 * sets option.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * 新建或打开对话框
 * 
 */
public class DialogNew extends JDialog {
	private static final long serialVersionUID = 1L;
	JPanel buttonPanel = new JPanel();
	VFlowLayout buttonLayout = new VFlowLayout();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel typePanel = new JPanel();
	VFlowLayout typeLayout = new VFlowLayout();
	JRadioButton lmdRadio = new JRadioButton();
	JRadioButton dictRadio = new JRadioButton();
	JRadioButton vsbRadio = new JRadioButton();
	JRadioButton lxcRadio = new JRadioButton();
	JRadioButton dataRadio = new JRadioButton();
	ButtonGroup typeGroup = new ButtonGroup();

	/**
	 * Remains CLOSED_OPTION after Cancel or the close box; only jBOK_actionPerformed sets
	 * OK_OPTION.
	 */
	private int option = JOptionPane.CLOSED_OPTION;
	private MessageManager msg = IdeDqlMessage.get();
	Border border;
	TitledBorder titledBorder;

	/**
	 * 新建
	 */
	public DialogNew() {
		// The title given here is replaced by initTitle with the text of the message key
		// dialognew.title.
		super(GVDql.appFrame, "新建", true);
		try {
			initComponents();
			selectDefault();
			initTitle();

			// Starts at 230 and loses 25 for each hidden radio; for example, with visibility and
			// lexicon disabled but data maintenance enabled the height is 230 - 25 - 25 = 180, and
			// with all three disabled it is 155.
			int height = 230;
			if (!GVDql.isVisiblityEnabled) {
				// Each optional radio is disabled as well as hidden, so the user can never select
				// it and getNewType never returns its code.
				vsbRadio.setVisible(false);
				vsbRadio.setEnabled(false);
				height -= 25;
			}

			if (!GVDql.isLexiconEnabled) {
				lxcRadio.setVisible(false);
				lxcRadio.setEnabled(false);
				height -= 25;
			}

			if (!GVDql.isDataMaintenanceEnabled) {
				dataRadio.setVisible(false);
				dataRadio.setEnabled(false);
				height -= 25;
			}
			setSize(350, height);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	private void initTitle() {
		setTitle(msg.getMessage("dialognew.title"));
	}

	/**
	 * 获得单击的选项
	 * 
	 * @return JOptionPane.OK_OPTION或JOptionPane.CLOSED_OPTION
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 获取新文件类型
	 * 
	 * @return byte 类型为：0、集算器脚本文件；1、数据字典文件
	 */
	public byte getNewType() {
		// Checks the radios in order and returns 1 to 4 for dict, vsb, lxc and data; when none of
		// them is selected, which includes the default lmdRadio, it returns 0.
		if (dictRadio.isSelected()) {
			return 1;
		} else if (vsbRadio.isSelected())
			return 2;
		else if (lxcRadio.isSelected())
			return 3;
		else if (dataRadio.isSelected())
			return 4;
		else
			return 0;
	}

	/**
	 * 默认选择集算器脚本文件
	 */
	private void selectDefault() {
		// Gives the group a selection from the start, so getNewType returns 0 if the user presses
		// OK without choosing.
		lmdRadio.setSelected(true);
	}

	private void initComponents() throws Exception {
		// A raised etched border with a white highlight and a gray shadow, wrapped in a titled
		// border that labels the type panel.
		border = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(
				142, 142, 142));
		titledBorder = new TitledBorder(border, msg.getMessage("dialognew.type"));
		lmdRadio.setText(msg.getMessage("dialognew.lmd"));
		dictRadio.setText(msg.getMessage("dialognew.dict"));
		vsbRadio.setText(msg.getMessage("dialognew.vsb"));
		lxcRadio.setText(msg.getMessage("dialognew.lxc"));
		dataRadio.setText(msg.getMessage("dialognew.data"));
		typePanel.setLayout(typeLayout);
		buttonPanel.setLayout(buttonLayout);
		okButton.setMnemonic('O');
		okButton.setText(msg.getMessage("public.ok"));
		// The DialogNewCellSet_* adapters take a DialogNew and forward to this class's
		// jBOK_actionPerformed, jBCancel_actionPerformed and this_windowClosing.
		okButton.addActionListener(new DialogNewCellSet_jBOK_actionAdapter(this));
		cancelButton.setMnemonic('C');
		cancelButton.setText(msg.getMessage("public.cancel"));
		cancelButton.addActionListener(new DialogNewCellSet_jBCancel_actionAdapter(
				this));
		addWindowListener(new DialogNewCellSet_this_windowAdapter(this));
		typePanel.setBorder(titledBorder);
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(typePanel, BorderLayout.CENTER);
		typePanel.add(lmdRadio, null);
		typePanel.add(dictRadio, null);
		typePanel.add(vsbRadio, null);
		typePanel.add(lxcRadio, null);
		typePanel.add(dataRadio, null);
		// Putting all five radios in one ButtonGroup keeps at most one selected, which getNewType
		// relies on to return a single code.
		typeGroup.add(lmdRadio);
		typeGroup.add(dictRadio);
		typeGroup.add(vsbRadio);
		typeGroup.add(lxcRadio);
		typeGroup.add(dataRadio);
	}

	void jBOK_actionPerformed(ActionEvent e) {
		option = JOptionPane.OK_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

}
