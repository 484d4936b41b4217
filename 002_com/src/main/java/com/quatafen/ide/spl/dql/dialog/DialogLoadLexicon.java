/*
 * A modal dialog that asks for a metadata file path, typed or picked with the select button, and
 * an add-tables choice, then reports which button closed it. OK succeeds only when the trimmed
 * path names an existing regular file; otherwise a message is shown and the dialog stays open. OK,
 * Cancel and the window close all go through close, which passes the window to
 * GMDql.setWindowDimension before disposing it.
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
 * Chooses the logic metadata a lexicon is edited against, and whether a table configuration is
 * added for each table the lexicon lacks.
 */
public class DialogLoadLexicon extends JDialog {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JTextField fileField = new JTextField();

	private JButton selectButton = new JButton();

	/**
	 * The constructor checks this box, so a caller whose user leaves it alone gets isAddTables
	 * true.
	 */
	private JCheckBox addCheck = new JCheckBox();

	private JButton jBOK = new JButton();

	private JButton jBCancel = new JButton();

	/**
	 * Left at CLOSED_OPTION when the window is closed, so the caller can tell that apart from
	 * Cancel.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * @param filePath
	 *            the metadata file shown at first, may be null
	 */
	public DialogLoadLexicon(String filePath) {
		super(GVDql.appFrame, "", true);
		try {
			initUI();
			setTitle(mm.getMessage("dialogloadlexicon.title"));
			// A null path is shown as an empty field.
			fileField.setText(filePath == null ? "" : filePath);
			addCheck.setSelected(true);
			setSize(500, 150);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	public String getFilePath() {
		// Trimmed, so spaces the user types around a name don't make an existing file fail the
		// check in jBOK_actionPerformed.
		return fileField.getText().trim();
	}

	/**
	 * Whether a table configuration is added for each table of the metadata the lexicon lacks.
	 */
	public boolean isAddTables() {
		return addCheck.isSelected();
	}

	private void initUI() {
		JPanel panelButton = new JPanel(new VFlowLayout());
		jBOK.setText(mm.getMessage("public.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		jBOK.addActionListener(new DialogLoadLexicon_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new DialogLoadLexicon_jBCancel_actionAdapter(this));
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		selectButton.setText(mm.getMessage("dialogloadlmd.select"));
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null result from the file chooser leaves the current text in the field.
				File f = GMDql.dialogSelectFile(DialogLoadLexicon.this, GCDql.FILE_DQL_MD);
				if (f != null) {
					fileField.setText(f.getAbsolutePath());
				}
			}
		});
		addCheck.setText(mm.getMessage("dialogloadlexicon.addtables"));
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(new JLabel(mm.getMessage("dialogloadlmd.file")), GMDql.getGBC(1, 1));
		panelCenter.add(fileField, GMDql.getGBC(1, 2, true));
		panelCenter.add(selectButton, GMDql.getGBC(1, 3));
		GridBagConstraints gbc = GMDql.getGBC(2, 1, true);
		gbc.gridwidth = 3;
		panelCenter.add(addCheck, gbc);
		panelCenter.add(new JPanel(), GMDql.getGBC(3, 1, false, true));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogLoadLexicon_this_windowAdapter(this));
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		String path = getFilePath();
		// Rejects a path that StringUtils.isValidString refuses, a path that doesn't exist, and a
		// path to a directory. The message gets the trimmed path; for example, " a.txt " is
		// reported as "a.txt".
		if (!StringUtils.isValidString(path) || !new File(path).isFile()) {
			JOptionPane.showMessageDialog(this, mm.getMessage("public.filenotexist", path));
			return;
		}
		// option is set only after the check passes, so a rejected path leaves it at its earlier
		// value.
		option = JOptionPane.OK_OPTION;
		close();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		close();
	}

	/**
	 * option is left untouched here, so a closed window reports CLOSED_OPTION.
	 */
	void this_windowClosing(WindowEvent e) {
		close();
	}
}
