/*
 * Modal dialog that edits three attributes, lmd, dct and vsb, stored under the AIODQL node of the
 * configuration file. The constructor loads the stored values into three text fields. OK trims the
 * fields, writes them and saves the file, and it closes with OK_OPTION only if all of that
 * succeeded. Both the reading and the writing switch the file's current node to AIODQL and put the
 * previous node back in a finally block. Other code can read a single value through the static
 * getConfigValue without opening the dialog.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.ConfigFile;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The files the DQL queries on the AIO cloud use: logic metadata, dictionary and visibility, as
 * paths on the cloud. They are kept in the user config file.
 */
public class DialogDQLConfig extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the configuration node that holds the three keys below.
	 */
	public static final String NODE_AIO_DQL = "AIODQL";

	public static final String KEY_LMD = "lmd", KEY_DCT = "dct", KEY_VSB = "vsb";

	private MessageManager mm = IdeDqlMessage.get();

	private JTextField lmdField = new JTextField();

	private JTextField dctField = new JTextField();

	private JTextField vsbField = new JTextField();

	private JButton jBOK = new JButton();

	private JButton jBCancel = new JButton();

	/**
	 * Stays CLOSED_OPTION when the window is shut without pressing a button.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	public DialogDQLConfig() {
		super(GVDql.appFrame, "", true);
		try {
			initUI();
			setTitle(mm.getMessage("dialogdqlconfig.title"));
			// Loading runs after initUI because it fills the fields that initUI lays out.
			load();
			setSize(500, 180);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Throwable ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * A value of the configuration, "" when not set.
	 */
	public static String getConfigValue(String key) throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		// The node selected before the call is remembered. It is restored even when the read
		// throws, so other users of the same ConfigFile object see their own node again.
		String old = cf.getConfigNode();
		cf.setConfigNode(NODE_AIO_DQL);
		try {
			return cf.getAttrValue(key);
		} finally {
			cf.setConfigNode(old);
		}
	}

	private void load() throws Throwable {
		lmdField.setText(getConfigValue(KEY_LMD));
		dctField.setText(getConfigValue(KEY_DCT));
		vsbField.setText(getConfigValue(KEY_VSB));
	}

	private void save() throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		String old = cf.getConfigNode();
		cf.setConfigNode(NODE_AIO_DQL);
		try {
			// Values are trimmed before they are stored, so a field holding only spaces is stored
			// as an empty string.
			cf.setAttrValue(KEY_LMD, lmdField.getText().trim());
			cf.setAttrValue(KEY_DCT, dctField.getText().trim());
			cf.setAttrValue(KEY_VSB, vsbField.getText().trim());
			cf.save();
		} finally {
			// The previous node is restored even if one of the writes or cf.save throws.
			cf.setConfigNode(old);
		}
	}

	private void initUI() {
		JPanel panelButton = new JPanel(new VFlowLayout());
		jBOK.setText(mm.getMessage("public.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		jBOK.addActionListener(new DialogDqlConfig_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				option = JOptionPane.CANCEL_OPTION;
				close();
			}
		});
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		JPanel panelCenter = new JPanel(new GridBagLayout());
		// Labels go in column 1 and fields in column 2, on rows 1 to 3, one row per key.
		panelCenter.add(new JLabel(mm.getMessage("dialogdqlconfig.lmd")), GMDql.getGBC(1, 1));
		panelCenter.add(lmdField, GMDql.getGBC(1, 2, true));
		panelCenter.add(new JLabel(mm.getMessage("dialogdqlconfig.dct")), GMDql.getGBC(2, 1));
		panelCenter.add(dctField, GMDql.getGBC(2, 2, true));
		panelCenter.add(new JLabel(mm.getMessage("dialogdqlconfig.vsb")), GMDql.getGBC(3, 1));
		panelCenter.add(vsbField, GMDql.getGBC(3, 2, true));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
		// Closing the window is left to the listener added next, so option keeps whatever value it
		// had.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogDqlConfig_this_windowAdapter(this));
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		// Saving comes first. If it throws, the error is shown and the dialog stays open with the
		// edits kept, and option is not set to OK_OPTION.
		try {
			save();
			option = JOptionPane.OK_OPTION;
			close();
		} catch (Throwable t) {
			GMDql.showException(this, t);
		}
	}

	void this_windowClosing(WindowEvent e) {
		close();
	}
}
