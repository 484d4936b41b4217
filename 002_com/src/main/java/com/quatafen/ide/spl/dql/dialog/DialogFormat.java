/*
 * A modal dialog, owned by the application frame, that wraps a PanelFormat with OK and Cancel
 * buttons. A caller sets a format string, shows the dialog, then reads back the edited string and
 * which button closed it. Each way out passes the dialog to GMDql.setWindowDimension and then
 * disposes it. Only OK and Cancel change option; closing the window leaves it at CLOSED_OPTION.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.PanelFormat;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Edits the display format of a data item.
 */
public class DialogFormat extends JDialog {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private PanelFormat panelFormat = new PanelFormat();

	private JButton jBOK = new JButton();

	private JButton jBCancel = new JButton();

	/**
	 * Stays CLOSED_OPTION unless OK or Cancel is pressed, so after the modal show returns a caller
	 * can tell a closed window apart from Cancel.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	public DialogFormat() {
		// The third argument true makes the dialog modal, so setVisible(true) blocks the caller
		// until one of the handlers below calls dispose.
		super(GVDql.appFrame, "", true);
		try {
			initUI();
			setTitle(mm.getMessage("dialogformat.title"));
			setSize(450, 350);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	public void setFormat(String format) {
		panelFormat.setFormat(format);
	}

	/**
	 * Reads the panel's current text whichever way the dialog was closed, so callers should check
	 * getOption before using it.
	 */
	public String getFormat() {
		return panelFormat.getFormat();
	}

	private void initUI() {
		JPanel panelButton = new JPanel(new VFlowLayout());
		jBOK.setText(mm.getMessage("public.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		jBOK.addActionListener(new DialogFormat_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new DialogFormat_jBCancel_actionAdapter(this));
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelFormat, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
		// With DO_NOTHING_ON_CLOSE, the title-bar close only runs the window listener, which
		// disposes without setting option.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogFormat_this_windowAdapter(this));
	}

	void jBOK_actionPerformed(ActionEvent e) {
		option = JOptionPane.OK_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}
}
