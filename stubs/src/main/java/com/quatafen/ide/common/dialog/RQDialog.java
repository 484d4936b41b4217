// Stand-in for the missing IDE framework: a modal dialog with a center panel and an OK / Cancel row; getOption tells how it was closed.
package com.quatafen.ide.common.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RQDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	protected MessageManager mm = IdeCommonMessage.get();

	protected JPanel panelCenter = new JPanel(new BorderLayout());
	protected JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	protected JButton jBOK = new JButton(mm.getMessage("button.ok"));
	protected JButton jBCancel = new JButton(mm.getMessage("button.cancel"));

	/** JOptionPane.OK_OPTION after OK, else CANCEL_OPTION / CLOSED_OPTION. */
	protected int m_option = JOptionPane.CLOSED_OPTION;

	public RQDialog(Frame parent, String title, int width, int height) {
		super(parent, title, true);
		rqInit(width, height);
	}

	public RQDialog(Dialog parent, String title, int width, int height) {
		super(parent, title, true);
		rqInit(width, height);
	}

	public RQDialog(String title, int width, int height) {
		this((Frame) null, title, width, height);
	}

	private void rqInit(int width, int height) {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		jBOK.setMnemonic('O');
		jBCancel.setMnemonic('C');
		panelSouth.add(jBOK);
		panelSouth.add(jBCancel);
		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (okAction(e)) {
					m_option = JOptionPane.OK_OPTION;
					closeDialog();
				}
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction(e);
				m_option = JOptionPane.CANCEL_OPTION;
				closeDialog();
			}
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_option = JOptionPane.CLOSED_OPTION;
				closeDialog();
			}
		});
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		setSize(width, height);
		GM.centerWindow(this);
	}

	/**
	 * Checks and takes the input; false keeps the dialog open.
	 */
	protected boolean okAction(ActionEvent e) {
		return true;
	}

	protected void cancelAction(ActionEvent e) {
	}

	protected void closeDialog() {
		dispose();
	}

	public int getOption() {
		return m_option;
	}
}
