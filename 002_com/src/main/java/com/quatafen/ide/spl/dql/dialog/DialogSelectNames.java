/*
 * A modal dialog that shows the offered names in a TableSelectName, some checked at first, and
 * reports which button closed it. The constructor passes the color flag and the first-checked
 * names to the list before the offered names. getNames reads the list's current checks directly,
 * so it answers even after Cancel or a closed window; callers should check getOption first.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Checks names out of a list.
 */
public class DialogSelectNames extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private TableSelectName nameSelect;

	private JButton okButton = new JButton();

	private JButton cancelButton = new JButton();

	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * @param names
	 *            the names offered
	 * @param existNames
	 *            the names checked at first
	 * @param title
	 *            title of the dialog
	 * @param existColor
	 *            whether the names checked at first are drawn in color
	 * @param nameTitle
	 *            title of the name column
	 */
	public DialogSelectNames(Vector<String> names, Vector<String> existNames, String title, boolean existColor,
			String nameTitle) {
		// The caller's title goes straight to the JDialog constructor, and true makes the dialog
		// modal.
		super(GVDql.appFrame, title, true);
		try {
			// initUI adds nameSelect to the content pane, so nameSelect must be created first.
			nameSelect = new TableSelectName(this, nameTitle);
			initUI();
			nameSelect.setExistColor(existColor);
			nameSelect.setExistNames(existNames);
			nameSelect.setNames(names, false, true);
			setSize(350, 400);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * The checked names, in list order.
	 */
	public String[] getNames() {
		return nameSelect.getSelectedNames();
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
		getContentPane().add(nameSelect, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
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

	/**
	 * Only OK and Cancel set option. Unlike the other dialogs here, OK accepts any choice,
	 * including none checked.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			option = JOptionPane.OK_OPTION;
			close();
		} else if (e.getSource() == cancelButton) {
			option = JOptionPane.CANCEL_OPTION;
			close();
		}
	}
}
