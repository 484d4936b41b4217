/*
 * A modal Swing dialog that edits the editor's global settings, which are kept as static fields of
 * ConfigOptions. The constructor builds the controls (initUI), copies the current settings into
 * them (load), then overwrites the literal captions with messages from mm (resetLangText). OK
 * writes every control back through save, which calls ConfigOptions.applyOptions(false). If the
 * default charset name now differs from the one captured in load, OK also marks the active sheet
 * as changed. The caller reads the outcome from getOption once the modal dialog returns.
 */
package com.quatafen.nlp.editor.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.nlp.editor.ConfigOptions;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.SheetLexicon;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.WindowConstants;

/**
 * Option
 *
 */
public class DialogOptions extends JDialog {

	private static final long serialVersionUID = 1L;
	private JPanel jPanelButton = new JPanel();
	private JButton jBOK = new JButton();
	private JButton jBCancel = new JButton();
	private JCheckBox jCBAutoBackup = new JCheckBox();
	private JLabel jLabelLogFile = new JLabel();
	private JTextField jTFLogFileName = new JTextField();
	private JCheckBox jCBLogException = new JCheckBox();
	private JCheckBox jCBIdeConsole = new JCheckBox();
	private JCheckBox jCBAutoOpen = new JCheckBox();
	private JCheckBox jCBCheckValid = new JCheckBox();
	private JCheckBox jCBTrimName = new JCheckBox();
	private JButton jBlogfile = new JButton();
	private JLabel jLabelNote = new JLabel();
	private JPanel panelMid = new JPanel();
	private JCheckBox jCBWindow = new JCheckBox();
	private JPanel panelNormal = new JPanel();
	private JPanel jPanelOpt = new JPanel();
	/**
	 * Caption is fetched from IdeCommonMessage when the field is initialized, and resetLangText
	 * never changes it.
	 */
	private JLabel labelLocale =new JLabel(IdeCommonMessage.get().getMessage("dialogoptions.labellocale"));
	/**
	 * The items are loaded in initUI from GMQuery's code and display locale lists, and save casts
	 * the selected item to Byte.
	 */
	private JComboBoxEx jCBLocale =new JComboBoxEx();

	private MessageManager mm = IdeMessage.get();

	/**
	 * Stays -1 when the dialog is closed from the title bar, because this_windowClosing never sets
	 * it.
	 */
	private int m_option = -1; // 0-OK; 2-Cancel

	public DialogOptions() {
		super(GVQuery.appFrame, "选项", true);
		try {
    	    ImageIcon ii = GMQuery.getLogoImage(true);
    	    if (ii != null) setIconImage(ii.getImage());
			// initUI must run before load, because load selects an entry in jCBLocale and the
			// combo only gets its data inside initUI.
			initUI();
			load();
			// Width is 700 when GCQuery.LANGUAGE is 0 and 800 otherwise; height is always 300.
			setSize(GCQuery.LANGUAGE == 0? 700:800, 300);

			labelLocale.setForeground(Color.BLUE);

			GMQuery.setDialogDefaultButton(this, jBOK, jBCancel);
			// Called last so the mm messages replace the captions that initUI set.
			resetLangText();
		} catch (Exception ex) {
			// A failure here is shown to the user instead of thrown, so the dialog may still open
			// partly built.
			GMQuery.showException(this, ex);
		}
	}

	// 0-OK; 2-Cancel
	public int getOption() {
		// Returns 0 after OK, 2 after Cancel, and -1 if the window was closed any other way.
		return m_option;
	}

	/**
	 * 重置语言文本
	 */
	void resetLangText() {
		this.setTitle(mm.getMessage("dialogoptions.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		jCBIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
		jCBAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
		jCBAutoBackup.setText(mm.getMessage("dialogoptions.autobackup"));
		jCBLogException.setText(mm.getMessage("dialogoptions.logexception"));
		jCBWindow.setText(mm.getMessage("dialogoptions.windowsize"));
		jLabelNote.setText(mm.getMessage("dialogoptions.attention"));
		jCBCheckValid.setText(IdeMessage.get().getMessage("dialogoptions.checkvalid"));
		jCBTrimName.setText(mm.getMessage("dialogoptions.trimname"));
		jLabelLogFile.setText(mm.getMessage("dialogoptions.logfile"));
		jBlogfile.setText(mm.getMessage("dialogoptions.select"));
	}

	/*
	 * Save options
	 */
	private boolean save() throws Throwable {
		// Copies every control back into ConfigOptions, boxing each checkbox state as a Boolean.
		ConfigOptions.bIdeConsole = new Boolean(jCBIdeConsole.isSelected());
		ConfigOptions.bAutoOpen = new Boolean(jCBAutoOpen.isSelected());
		ConfigOptions.bAutoBackup = new Boolean(jCBAutoBackup.isSelected());
		ConfigOptions.bLogException = new Boolean(jCBLogException.isSelected());
		ConfigOptions.bWindowSize = new Boolean(jCBWindow.isSelected());
		ConfigOptions.bCheckValid = new Boolean(jCBCheckValid.isSelected());
		ConfigOptions.bTrimName = new Boolean(jCBTrimName.isSelected());
		ConfigOptions.sLogFileName = jTFLogFileName.getText();
		// A selected item that is not a Byte throws ClassCastException; jBOK_actionPerformed
		// catches it, shows it and keeps the dialog open.
		ConfigOptions.iLocale = (Byte)jCBLocale.x_getSelectedItem();

		try {
			// An exception from applying the options is shown here and not rethrown, so OK still
			// goes on to close the dialog.
			ConfigOptions.applyOptions(false);
		} catch (Exception e) {
			GMQuery.showException(this, e);
		}

		// Always returns true; the only way to stop OK is an exception thrown before applyOptions.
		return true;
	}


	private void load() {
		// Remembers the charset at open time so that isCharsetChanged can compare against it after
		// save.
		oldCharset = ConfigOptions.sDefCharsetName;	
		
		// Each Boolean option in ConfigOptions must be non-null here, since booleanValue is called
		// on it directly.
		jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole.booleanValue());
		jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen.booleanValue());
		jCBAutoBackup.setSelected(ConfigOptions.bAutoBackup.booleanValue());
		jCBLogException.setSelected(ConfigOptions.bLogException.booleanValue());
		jCBWindow.setSelected(ConfigOptions.bWindowSize.booleanValue());
		jCBCheckValid.setSelected(ConfigOptions.bCheckValid.booleanValue());
		jCBTrimName.setSelected(ConfigOptions.bTrimName.booleanValue());
		jTFLogFileName.setText(ConfigOptions.sLogFileName);
		// If no locale has been stored, code 0 is selected when GCQuery.LANGUAGE is 0, and code 4
		// otherwise.
		if(ConfigOptions.iLocale!=null)
			jCBLocale.x_setSelectedCodeItem(ConfigOptions.iLocale.byteValue());
		else{
			if(GCQuery.LANGUAGE==0)
				jCBLocale.x_setSelectedCodeItem(new Byte((byte) 0));
			else
				jCBLocale.x_setSelectedCodeItem(new Byte((byte) 4));
		}
	}

	private void initUI() throws Exception {
		// These literal captions stay visible only until resetLangText runs at the end of the
		// constructor.
		jCBAutoBackup.setText("保存时自动备份（加文件后缀.BAK）");
		jLabelLogFile.setText("日志文件名称");
		jCBLogException.setText("将异常写入日志文件");
		jCBIdeConsole.setText("接管输出");
		jCBAutoOpen.setForeground(Color.blue);
		jCBAutoOpen.setText("自动打开（最近文件）");
		jBlogfile.setText("选择");
		// Each adapter passes its event back to the matching package-private handler on this
		// dialog.
		jBlogfile.addActionListener(new DialogOptions_jBlogfile_actionAdapter(this));
		jLabelNote.setForeground(new Color(165, 0, 0));
		jLabelNote.setText("注意：选项里面蓝色的选项需要重新启动IDE才能生效。");
		jCBWindow.setText("记忆窗口位置大小");
		jPanelButton.setLayout(new VFlowLayout());
		jBOK.setActionCommand("");
		jBOK.setText("确定(O)");
		jBOK.addActionListener(new DialogOptions_jBOK_actionAdapter(this));
		jBOK.setMnemonic('O');
		jBCancel.setActionCommand("");
		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(new DialogOptions_jBCancel_actionAdapter(this));
		jBCancel.setMnemonic('C');
		jPanelButton.add(jBOK, null);
		jPanelButton.add(jBCancel, null);

	    panelNormal.setLayout(new GridBagLayout());
	    panelNormal.add(jPanelOpt, GMQuery.getGBC(1, 1, true, false));

		// 普通选项面板
		jPanelOpt.setLayout(new GridLayout(4, 2, 8, 8));
		jPanelOpt.add(jCBIdeConsole, null);
		jPanelOpt.add(jCBAutoOpen, null);
		jPanelOpt.add(jCBAutoBackup, null);
		jPanelOpt.add(jCBLogException, null);
		jPanelOpt.add(jCBWindow, null);
		jPanelOpt.add(jCBCheckValid, null);
		jPanelOpt.add(jCBTrimName, null);

		panelMid.setLayout(new GridBagLayout());
		
		panelMid.add(jLabelLogFile, GMQuery.getGBC(2, 1));
		JPanel panelFile = new JPanel(new GridBagLayout());
		panelFile.add(jTFLogFileName, GMQuery.getGBC(1, 1, true));
		panelFile.add(jBlogfile, GMQuery.getGBC(1, 2));
		// The file row spans three grid columns so that the text field and its Select button share
		// one stretched cell.
		GridBagConstraints gbc = GMQuery.getGBC(2, 2, true, false, 0, 0);
		gbc.gridwidth=3;
		panelMid.add(panelFile, gbc);
		panelMid.add(new JLabel(""), GMQuery.getGBC(3, 1, false, true));

		
		panelMid.add(labelLocale, GMQuery.getGBC(1, 1));
		panelMid.add(jCBLocale, GMQuery.getGBC(1, 2));
		panelNormal.add(panelMid, GMQuery.getGBC(2, 1, true, true));
		panelNormal.add(jLabelNote, GMQuery.getGBC(3, 1, true, false));

		panelNormal.setBorder(BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)));
		// Fills the locale combo before load runs, so that x_setSelectedCodeItem has entries to
		// match.
		jCBLocale.x_setData(GMQuery.getCodeLocale(), GMQuery.getDispLocale());
		this.addWindowListener(new DialogOptions_this_windowAdapter(this));
		this.getContentPane().add(panelNormal, BorderLayout.CENTER);
		this.getContentPane().add(jPanelButton, BorderLayout.EAST);

		// 不允许按关闭按钮退出
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setModal(true);
	}

	/**
	 * Saves nothing; it only records the window dimension, sets the outcome to 2 and closes.
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		m_option = 2;
		GMQuery.setWindowDimension(this);
		dispose();
	}

	/**
	 * A borderless window, owned by this dialog, with an animated indeterminate bar above a
	 * message label; disposeWindow closes it.
	 */
	class ProcessWindow extends JWindow{
		private static final long serialVersionUID = 1L;
		private JProgressBar bar;
		ProcessWindow(){
			super(DialogOptions.this);
			setSize(350,60);
			// The arguments are horizontal orientation, minimum 0 and maximum 100.
			bar = new JProgressBar(0,0,100);
			bar.setStringPainted(false);
			bar.setValue(0);
			bar.setMinimumSize(new Dimension(1,20));
			JPanel panelMain = new JPanel(new BorderLayout());
			panelMain.setBorder(BorderFactory.createLineBorder(Color.black));
			JPanel panelCenter = new JPanel(new GridBagLayout());
			panelCenter.add(new JLabel(mm.getMessage("dialogoptions.calctableinitspl")), GMQuery.getGBC(0, 0, true));
			panelMain.add(panelCenter, BorderLayout.CENTER);
			panelMain.add(bar, BorderLayout.NORTH);
			getContentPane().add(panelMain);
			bar.setIndeterminate(true);
		}
		
		/**
		 * Stops the animation and fills the bar to 100 before disposing.
		 */
		public void disposeWindow(){
			bar.setIndeterminate(false);
			bar.setValue(100);
			super.dispose();
		}
	}
	private String oldCharset=null;
	/**
	 * Returns true when exactly one of the two names is null, or when both are set and differ. For
	 * example, null then "UTF-8" gives true, and two nulls give false.
	 */
	boolean isCharsetChanged(){
		if (oldCharset==null){
			if(ConfigOptions.sDefCharsetName!=null)
				return true;
			else
				return false;
		}else{
			if(ConfigOptions.sDefCharsetName==null){
				if (oldCharset!=null)
					return true;
				else
					return false;
			}
			return !oldCharset.equals(ConfigOptions.sDefCharsetName);
		}
	}
	/**
	 * save runs first; if it throws, the error is shown and the dialog stays open.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		try {
			if (save()) {
				GMQuery.setWindowDimension(this);
				m_option = 0;
				// Requires the active sheet to be a SheetLexicon; the cast fails for any other
				// sheet type.
				if (isCharsetChanged() && (GVQuery.activeSheet)!=null){
					SheetLexicon sl=(SheetLexicon)GVQuery.activeSheet;
					// Always passes true, because this branch is only reached when
					// isCharsetChanged is true.
					sl.setDataChanged(isCharsetChanged());
				}

				
				dispose();
			}
		} catch (Throwable t) {
			GMQuery.showException(this, t);
		}
	}

	/**
	 * If the file chooser is cancelled it returns null, and the log file name is left unchanged.
	 */
	void jBlogfile_actionPerformed(ActionEvent e) {
		File f = GMQuery.dialogSelectFile(this, "log");
		if (f != null) {
			jTFLogFileName.setText(f.getAbsolutePath());
		}
	}

	/**
	 * Neither saves nor sets m_option, so getOption still returns -1.
	 */
	void this_windowClosing(WindowEvent e) {
		GMQuery.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only when GMQuery.getOperationSytem() returns 0, it runs "cmd /C start explorer.exe" on the
	 * absolute path for "log". Other return values do nothing, and a failed launch is shown in the
	 * dialog.
	 */
	void jBSearchTarget_actionPerformed(ActionEvent e) {
		if (GMQuery.getOperationSytem() == 0) {
			try {
				Runtime.getRuntime().exec("cmd /C start explorer.exe " + GMQuery.getAbsolutePath("log"));
			} catch (Exception x) {
				GMQuery.showException(this, x);
			}

		}
	}
}
