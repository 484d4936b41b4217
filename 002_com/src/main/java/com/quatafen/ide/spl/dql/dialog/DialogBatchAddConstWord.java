/*
 * Modal dialog over the application frame that wraps a PanelBatchAddConstWord and an OK and Cancel
 * column. The caller builds it, shows it, then reads getOption and getValue. OK asks the panel for
 * its values and closes only when there is at least a non-null result. Cancel closes with
 * CANCEL_OPTION, and the window's own close box closes with CLOSED_OPTION.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.PanelBatchAddConstWord;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Adds many constant words at once from values typed or pasted one a line.
 */
public class DialogBatchAddConstWord extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private PanelBatchAddConstWord panel;

	private JButton okButton = new JButton();

	private JButton cancelButton = new JButton();

	/**
	 * Starts as CLOSED_OPTION and keeps that value when the dialog is shut by its close box. A
	 * caller should test it for OK_OPTION before reading getValue.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * Set only by OK. It stays null after Cancel or a plain close, and is null again after an OK
	 * that the panel rejected.
	 */
	private Sequence value;

	/**
	 * @param parseValue
	 *            whether a value that reads as a number, date or boolean is taken as one
	 */
	public DialogBatchAddConstWord(boolean parseValue) {
		// The dialog is modal, so showing it blocks the caller until close disposes it.
		super(GVDql.appFrame, "", true);
		try {
			panel = new PanelBatchAddConstWord(parseValue);
			initUI();
			setTitle(mm.getMessage("dialogbatchaddconstword.title"));
			setSize(400, 400);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * The values, after OK.
	 */
	public Sequence getValue() {
		return value;
	}

	private void initUI() {
		JPanel panelButton = new JPanel(new VFlowLayout());
		okButton.setText(mm.getMessage("public.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(mm.getMessage("public.cancel"));
		cancelButton.setMnemonic('C');
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		panelButton.add(okButton);
		panelButton.add(cancelButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
		// The window's own close does nothing by itself. The listener below routes it through
		// close, so option is left as it was.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			value = panel.getValue();
			// A null from the panel keeps the dialog open with a message, and option is left
			// unchanged.
			if (value == null) {
				JOptionPane.showMessageDialog(this, mm.getMessage("dialogbatchaddconstword.novalue"));
				return;
			}
			option = JOptionPane.OK_OPTION;
			close();
		} else if (e.getSource() == cancelButton) {
			option = JOptionPane.CANCEL_OPTION;
			close();
		}
	}
}
