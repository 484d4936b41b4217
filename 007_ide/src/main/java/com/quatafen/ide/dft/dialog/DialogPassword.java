/*
 * Modal dialog that asks for a password. The constructor builds the layout in rqInit, then
 * replaces the placeholder texts with messages from DftMessage and makes OK and Cancel the default
 * buttons. After the dialog closes, the caller reads getOption to learn how it was closed and
 * getPassword for the typed text. OK sets OK_OPTION and Cancel sets CANCEL_OPTION, while closing
 * the window leaves CLOSED_OPTION. Each of the three exit paths saves the window dimension before
 * dispose.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.dw.ComTable;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 输入有密码的组表的密码，组表按此密码打开
 *
 */
public class DialogPassword extends JDialog {
	private static final long serialVersionUID = 1L;

	MessageManager mm = DftMessage.get();

	/**
	 * Starts as CLOSED_OPTION, so a dialog closed from its title bar still reports that value;
	 * only the two buttons overwrite it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	/**
	 * 要打开的组表
	 */
	transient ComTable table;

	JLabel labelPassword = new JLabel("密码");
	JPasswordField pfPassword = new JPasswordField();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	/**
	 * Any exception during setup is shown through GM.showException instead of being thrown, so the
	 * caller still receives a dialog object.
	 */
	public DialogPassword(ComTable table) {
		super(GV.appFrame, "密码", true);
		this.table = table;
		try {
			rqInit();
			setTitle(mm.getMessage("dialogpassword.title"));
			labelPassword.setText(mm.getMessage("dialogpassword.password"));
			jBOK.setText(mm.getMessage("button.ok"));
			jBCancel.setText(mm.getMessage("button.cancel"));
			setSize(400, 130);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	private void rqInit() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(labelPassword, GM.getGBC(1, 1));
		panelCenter.add(pfPassword, GM.getGBC(1, 2, true));
		panelCenter.add(new JLabel(), GM.getGBC(2, 2, true, true));
		JPanel panelRight = new JPanel(new VFlowLayout());
		jBOK.setMnemonic('O');
		jBCancel.setMnemonic('C');
		jBOK.addActionListener(new DialogPassword_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new DialogPassword_jBCancel_actionAdapter(this));
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		addWindowListener(new DialogPassword_this_windowAdapter(this));
	}

	public int getOption() {
		return m_option;
	}

	public String getPassword() {
		// Builds a new String from the field's char array on each call; an empty field gives an
		// empty string.
		return new String(pfPassword.getPassword());
	}

	void jBOK_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * Unlike the buttons, this path leaves m_option unchanged, so getOption returns CLOSED_OPTION.
	 */
	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}
}
