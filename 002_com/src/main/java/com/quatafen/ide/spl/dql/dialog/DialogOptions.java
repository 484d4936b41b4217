/*
 * A modal dialog that copies the static ConfigOptions fields into checkboxes, a look-and-feel
 * combo and a log file field. On OK it writes them back and calls ConfigOptions.save. The combo
 * holds display names while lnfCodes holds the matching codes; both come from LookAndFeelManager
 * and are paired by index. load must run after initUI has filled the combo, or the stored choice
 * could not be selected. Cancel and the window close dispose the dialog without writing anything.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.ConfigOptions;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.LookAndFeelManager;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The options of the DQL designer. Options in blue take effect after the designer is started
 * again.
 */
public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private JButton jBlogfile = new JButton();
	private JCheckBox jCBIdeConsole = new JCheckBox();
	private JCheckBox jCBAutoOpen = new JCheckBox();
	private JCheckBox jCBAutoBackup = new JCheckBox();
	private JCheckBox jCBLogException = new JCheckBox();
	private JCheckBox jCBWindow = new JCheckBox();
	private JCheckBox jCBViewWinList = new JCheckBox();
	private JCheckBox jCBTrimName = new JCheckBox();
	private JCheckBox jCBAutoViewError = new JCheckBox();
	private JComboBox jCBLNF = new JComboBox();
	private JTextField jTFLogFileName = new JTextField();
	private JLabel jLabelNote = new JLabel();

	/**
	 * Parallel to the names added to jCBLNF in initUI: entry i is the code for combo item i, so
	 * the two LookAndFeelManager lists must keep the same order and length.
	 */
	private Vector<Byte> lnfCodes = LookAndFeelManager.listLNFCode();

	/**
	 * 0 OK, 2 Cancel; stays CLOSED_OPTION when the window is closed.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	public DialogOptions() {
		super(GVDql.appFrame, "", true);
		try {
			// initUI comes before load, because load selects a combo index and needs the items
			// already added.
			initUI();
			load();
			setTitle(mm.getMessage("dialogoptions.title"));
			// Width depends on language, 600 pixels for Chinese and 700 otherwise, with a height
			// of 320 either way.
			setSize(GMDql.isChineseLanguage() ? 600 : 700, 320);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return m_option;
	}

	private void load() {
		jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole.booleanValue());
		jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen.booleanValue());
		jCBAutoBackup.setSelected(ConfigOptions.bAutoBackup.booleanValue());
		jCBLogException.setSelected(ConfigOptions.bLogException.booleanValue());
		jCBWindow.setSelected(ConfigOptions.bWindowSize.booleanValue());
		jCBViewWinList.setSelected(ConfigOptions.bViewWinList.booleanValue());
		jCBTrimName.setSelected(ConfigOptions.bTrimName.booleanValue());
		jCBAutoViewError.setSelected(ConfigOptions.bAutoViewError.booleanValue());
		jTFLogFileName.setText(ConfigOptions.sLogFileName);
		// A null code, or one not found in lnfCodes, gives -1 and leaves the combo on its default
		// item. indexOf matches by equals, so the stored value matches only if it is a Byte equal
		// to one of the codes.
		int index = ConfigOptions.iLookAndFeel == null ? -1 : lnfCodes.indexOf(ConfigOptions.iLookAndFeel);
		if (index >= 0) {
			jCBLNF.setSelectedIndex(index);
		}
	}

	/**
	 * Every static field is assigned before ConfigOptions.save runs, so if save throws they
	 * already hold the new values while the dialog stays open showing the error.
	 */
	private void save() throws Throwable {
		ConfigOptions.bIdeConsole = Boolean.valueOf(jCBIdeConsole.isSelected());
		ConfigOptions.bAutoOpen = Boolean.valueOf(jCBAutoOpen.isSelected());
		ConfigOptions.bAutoBackup = Boolean.valueOf(jCBAutoBackup.isSelected());
		ConfigOptions.bLogException = Boolean.valueOf(jCBLogException.isSelected());
		ConfigOptions.bWindowSize = Boolean.valueOf(jCBWindow.isSelected());
		ConfigOptions.bViewWinList = Boolean.valueOf(jCBViewWinList.isSelected());
		ConfigOptions.bTrimName = Boolean.valueOf(jCBTrimName.isSelected());
		ConfigOptions.bAutoViewError = Boolean.valueOf(jCBAutoViewError.isSelected());
		ConfigOptions.sLogFileName = jTFLogFileName.getText();
		// An index of -1, meaning no selection, leaves the stored look and feel unchanged instead
		// of indexing lnfCodes out of range.
		int index = jCBLNF.getSelectedIndex();
		if (index >= 0) {
			ConfigOptions.iLookAndFeel = lnfCodes.get(index);
		}
		ConfigOptions.save();
	}

	private void initUI() {
		jCBIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
		jCBAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
		jCBAutoOpen.setForeground(Color.BLUE);
		jCBAutoBackup.setText(mm.getMessage("dialogoptions.autobackup"));
		jCBLogException.setText(mm.getMessage("dialogoptions.logexception"));
		jCBWindow.setText(mm.getMessage("dialogoptions.windowsize"));
		jCBViewWinList.setText(mm.getMessage("dialogoptions.viewwinlist"));
		jCBTrimName.setText(mm.getMessage("dialogoptions.trimname"));
		jCBAutoViewError.setText(mm.getMessage("dialogoptions.autoviewerror"));
		jLabelNote.setText(mm.getMessage("dialogoptions.attention"));
		// The note is drawn in dark red so it stands apart from the blue option labels.
		jLabelNote.setForeground(new Color(165, 0, 0));
		jBlogfile.setText(mm.getMessage("dialogoptions.select"));
		jBOK.setText(mm.getMessage("public.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		jBOK.addActionListener(new DialogOptions_jBOK_actionAdapter(this));
		jBCancel.addActionListener(new DialogOptions_jBCancel_actionAdapter(this));
		jBlogfile.addActionListener(new DialogOptions_jBlogfile_actionAdapter(this));
		Vector<String> lnfNames = LookAndFeelManager.listLNFDisp();
		for (int i = 0; i < lnfNames.size(); i++) {
			jCBLNF.addItem(lnfNames.get(i));
		}

		JPanel jPanelButton = new JPanel(new VFlowLayout());
		jPanelButton.add(jBOK);
		jPanelButton.add(jBCancel);

		// Four rows of two columns: the eight checkboxes fill it row by row in the order added, so
		// the console and auto-open options share the first row.
		JPanel jPanelOpt = new JPanel(new GridLayout(4, 2, 8, 8));
		jPanelOpt.add(jCBIdeConsole);
		jPanelOpt.add(jCBAutoOpen);
		jPanelOpt.add(jCBAutoBackup);
		jPanelOpt.add(jCBLogException);
		jPanelOpt.add(jCBWindow);
		jPanelOpt.add(jCBViewWinList);
		jPanelOpt.add(jCBTrimName);
		jPanelOpt.add(jCBAutoViewError);

		JPanel panelMid = new JPanel(new GridBagLayout());
		JLabel labelLNF = new JLabel(mm.getMessage("dialogoptions.lnf"));
		labelLNF.setForeground(Color.BLUE);
		panelMid.add(labelLNF, GMDql.getGBC(1, 1));
		panelMid.add(jCBLNF, GMDql.getGBC(1, 2, true));
		panelMid.add(new JLabel(mm.getMessage("dialogoptions.logfile")), GMDql.getGBC(2, 1));
		JPanel panelFile = new JPanel(new GridBagLayout());
		panelFile.add(jTFLogFileName, GMDql.getGBC(1, 1, true));
		panelFile.add(jBlogfile, GMDql.getGBC(1, 2));
		// The log file field and its select button share one cell to the right of the log file
		// label.
		GridBagConstraints gbc = GMDql.getGBC(2, 2, true);
		panelMid.add(panelFile, gbc);

		JPanel panelNormal = new JPanel(new GridBagLayout());
		panelNormal.add(jPanelOpt, GMDql.getGBC(1, 1, true));
		panelNormal.add(panelMid, GMDql.getGBC(2, 1, true));
		panelNormal.add(jLabelNote, GMDql.getGBC(3, 1, true));
		panelNormal.add(new JPanel(), GMDql.getGBC(4, 1, false, true));
		panelNormal.setBorder(BorderFactory.createEtchedBorder());

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelNormal, BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.EAST);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogOptions_this_windowAdapter(this));
	}

	/**
	 * option and dispose come after save, so a failed save shows the error and leaves the dialog
	 * open with option unchanged.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		try {
			save();
			m_option = JOptionPane.OK_OPTION;
			GMDql.setWindowDimension(this);
			dispose();
		} catch (Throwable t) {
			GMDql.showException(this, t);
		}
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		m_option = JOptionPane.CANCEL_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBlogfile_actionPerformed(ActionEvent e) {
		// Passes "log" where the other dialogs pass GCDql.FILE_DQL_MD; a null result keeps the
		// name already typed.
		File f = GMDql.dialogSelectFile(this, "log");
		if (f != null) {
			jTFLogFileName.setText(f.getAbsolutePath());
		}
	}

	/**
	 * Same as Cancel, except that m_option stays CLOSED_OPTION.
	 */
	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}
}
