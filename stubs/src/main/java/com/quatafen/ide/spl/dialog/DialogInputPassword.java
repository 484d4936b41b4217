// Stand-in for the missing IDE framework: asks for the password of an encrypted script.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class DialogInputPassword extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JPasswordField jPF = new JPasswordField();
	private final JButton jBOK = new JButton(IdeSplMessage.get().getMessage("button.ok"));
	private final JButton jBCancel = new JButton(IdeSplMessage.get().getMessage("button.cancel"));
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * modal: the dialog blocks until it is closed.
	 */
	public DialogInputPassword(boolean modal) {
		super(GV.appFrame, IdeSplMessage.get().getMessage("dialoginputpassword.title"), modal);
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(IdeSplMessage.get().getMessage("dialoginputpassword.password")), GM.getGBC(0, 0));
		p.add(jPF, GM.getGBC(0, 1, true));
		p.add(jBOK, GM.getGBC(1, 0));
		p.add(jBCancel, GM.getGBC(1, 1));
		getContentPane().add(p);
		jBOK.addActionListener(new DialogInputPasswordConfirmListener(this));
		jBCancel.addActionListener(new DialogInputPasswordCancelListener(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogInputPasswordWindowAdapter(this));
		setSize(320, 130);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		GM.centerWindow(this);
	}

	public void setPassword(String psw) {
		jPF.setText(psw == null ? "" : psw);
	}

	public String getPassword() {
		return new String(jPF.getPassword());
	}

	public int getOption() {
		return option;
	}

	void confirm(ActionEvent e) {
		option = JOptionPane.OK_OPTION;
		dispose();
	}

	void cancel(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void close(WindowEvent e) {
		option = JOptionPane.CLOSED_OPTION;
		dispose();
	}
}
