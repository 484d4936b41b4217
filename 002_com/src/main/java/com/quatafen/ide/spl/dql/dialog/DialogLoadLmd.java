/*
 * A modal dialog that asks for a metadata file and whether to delete items the metadata lacks. One
 * actionPerformed tells the select, OK and Cancel buttons apart by event source. The path field
 * starts from GMDql.gmldfile when that is a valid string, and the checkbox starts from whatever
 * setDeleteNotExist set before the dialog is shown. OK is accepted only for an existing regular
 * file. Every exit, including closing the window, runs close, and only OK and Cancel change
 * option.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Chooses the logic metadata file that a dictionary or visibility is built from, and whether
 * items of tables and fields the metadata lacks are removed.
 */
public class DialogLoadLmd extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JTextField fileField = new JTextField();

	private JButton selectButton = new JButton();

	/**
	 * Unchecked unless setDeleteNotExist is called, which must happen before the modal show
	 * because that call blocks until the dialog is disposed.
	 */
	private JCheckBox deleteCheck = new JCheckBox();

	private JButton okButton = new JButton();

	private JButton cancelButton = new JButton();

	private int option = JOptionPane.CLOSED_OPTION;

	public DialogLoadLmd() {
		super(GVDql.appFrame, "", true);
		try {
			initUI();
			setTitle(mm.getMessage("dialogloadlmd.title"));
			// Only a valid string is copied in, so a null or invalid shared path leaves the field
			// empty.
			if (StringUtils.isValidString(GMDql.gmldfile)) {
				fileField.setText(GMDql.gmldfile);
			}
			setSize(500, 150);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	public String getFilePath() {
		return fileField.getText().trim();
	}

	public void setDeleteNotExist(boolean deleteNotExist) {
		deleteCheck.setSelected(deleteNotExist);
	}

	public boolean deleteNotExist() {
		return deleteCheck.isSelected();
	}

	private void initUI() {
		JPanel panelEast = new JPanel(new VFlowLayout());
		okButton.setText(mm.getMessage("public.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(mm.getMessage("public.cancel"));
		cancelButton.setMnemonic('C');
		selectButton.setText(mm.getMessage("dialogloadlmd.select"));
		deleteCheck.setText(mm.getMessage("dialogloadlmd.deletenotexist"));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		selectButton.addActionListener(this);
		panelEast.add(okButton);
		panelEast.add(cancelButton);

		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(new JLabel(mm.getMessage("dialogloadlmd.file")), GMDql.getGBC(1, 1));
		panelCenter.add(fileField, GMDql.getGBC(1, 2, true));
		panelCenter.add(selectButton, GMDql.getGBC(1, 3));
		GridBagConstraints gbc = GMDql.getGBC(2, 1, true);
		gbc.gridwidth = 3;
		panelCenter.add(deleteCheck, gbc);
		panelCenter.add(new JPanel(), GMDql.getGBC(3, 1, false, true));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);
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
	 * One listener serves three buttons; an event from any other source is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == selectButton) {
			File f = GMDql.dialogSelectFile(this, GCDql.FILE_DQL_MD);
			if (f != null) {
				fileField.setText(f.getAbsolutePath());
			}
		} else if (src == okButton) {
			// getFilePath trims the field on each call, so the File, the check and the message all
			// see the same text; for example, "  a.txt " becomes "a.txt".
			File f = new File(getFilePath());
			if (!StringUtils.isValidString(getFilePath()) || !f.isFile()) {
				JOptionPane.showMessageDialog(this, mm.getMessage("public.filenotexist", getFilePath()));
				return;
			}
			// Reached only after the check passes, so a rejected path keeps the dialog open and
			// option unchanged.
			option = JOptionPane.OK_OPTION;
			close();
		} else if (src == cancelButton) {
			option = JOptionPane.CANCEL_OPTION;
			close();
		}
	}
}
