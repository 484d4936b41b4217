// Stand-in for the missing IDE framework: sets (or removes) the password of a script.
package com.quatafen.ide.spl.dialog;

import com.quatafen.cellset.datamodel.PgmCellSet;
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

public class DialogPassword extends JDialog {
	private static final long serialVersionUID = 1L;

	private final PgmCellSet cellSet;
	private final JPasswordField jPF1 = new JPasswordField();
	private final JPasswordField jPF2 = new JPasswordField();
	private final JButton jBOK = new JButton(IdeSplMessage.get().getMessage("button.ok"));
	private final JButton jBCancel = new JButton(IdeSplMessage.get().getMessage("button.cancel"));
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * hasPassword: the script has a password now (an empty one removes it).
	 */
	public DialogPassword(PgmCellSet cellSet, boolean hasPassword) {
		super(GV.appFrame, IdeSplMessage.get().getMessage("dialogpassword.title"), true);
		this.cellSet = cellSet;
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(IdeSplMessage.get().getMessage("dialogpassword.password")), GM.getGBC(0, 0));
		p.add(jPF1, GM.getGBC(0, 1, true));
		p.add(new JLabel(IdeSplMessage.get().getMessage("dialogpassword.confirm")), GM.getGBC(1, 0));
		p.add(jPF2, GM.getGBC(1, 1, true));
		JPanel buttons = new JPanel();
		buttons.add(jBOK);
		buttons.add(jBCancel);
		p.add(buttons, GM.getGBC(2, 1));
		getContentPane().add(p);
		jBOK.addActionListener(new DialogPassword_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new DialogPassword_jBCancel_actionAdapter(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogPassword_this_windowAdapter(this));
		setSize(340, 160);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		GM.centerWindow(this);
	}

	public int getOption() {
		return option;
	}

	void jBOK_actionPerformed(ActionEvent e) {
		confirm(e);
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		cancel(e);
	}

	void this_windowClosing(WindowEvent e) {
		option = JOptionPane.CLOSED_OPTION;
		dispose();
	}

	/**
	 * Sets the typed password when both fields agree.
	 */
	void confirm(ActionEvent e) {
		String p1 = new String(jPF1.getPassword());
		String p2 = new String(jPF2.getPassword());
		if (!p1.equals(p2)) {
			GM.messageDialog(this, IdeSplMessage.get().getMessage("dialogpassword.notsame"));
			return;
		}
		cellSet.setPassword(p1.length() == 0 ? null : p1);
		option = JOptionPane.OK_OPTION;
		dispose();
	}

	void cancel(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		dispose();
	}
}
