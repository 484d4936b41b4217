/*
 * A modal options dialog that copies the static ConfigOptions values into check boxes, combo boxes
 * and text fields, and writes them back when OK is pressed. The constructor runs initComponents,
 * then loadConfig, then setTexts, in that order. OK first validates the environment panel, then
 * saves every widget into ConfigOptions, the Logger and GVQuery.config, then reloads the license
 * only if its path changed. Callers read the result through getOption: 0 after a successful OK, 2
 * after Cancel, and -1 when the window is closed. Four adapter classes route button and window
 * events to ok, cancel, selectLogFile and windowClosing.
 */
package com.quatafen.nlq.ide.dialog;

import com.brirotec.report.base.tool.AppFrame;
import com.brirotec.report.base.tool.ConfigUtilReport;
import com.brirotec.report.base.tool.GM;
import com.brirotec.report.config.BrirotecConfigReport;
import com.brirotec.report.ide.dialog.license.DialogScanLicense;
import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.base.PanelEnv;
import com.quatafen.nlq.ide.ConfigOptions;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.NLQ;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.WindowConstants;

/**
 * 选项设置界面
 *
 */
public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * 按钮区.
	 */
	private JPanel buttonPanel = new JPanel();

	/**
	 * 确定按钮.
	 */
	private JButton okButton = new JButton();

	/**
	 * 取消按钮.
	 */
	private JButton cancelButton = new JButton();

	/**
	 * 环境选项页的序号
	 */
	private final int M = 1;

	/**
	 * 选项页
	 */
	private JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * 常规选项.
	 */
	private JCheckBox autoBackupCheck = new JCheckBox();
	private JLabel logFileLabel = new JLabel();
	private JTextField logFileField = new JTextField();
	private JCheckBox logExceptionCheck = new JCheckBox();
	private JCheckBox ideConsoleCheck = new JCheckBox();
	private JCheckBox autoOpenCheck = new JCheckBox();
	private JCheckBox checkValidCheck = new JCheckBox();
	private JCheckBox trimNameCheck = new JCheckBox();
	private JButton selectButton = new JButton();
	private JLabel attentionLabel = new JLabel();
	private JPanel logPanel = new JPanel();
	private JCheckBox windowSizeCheck = new JCheckBox();
	private JPanel normalPanel = new JPanel();
	private JPanel checkPanel = new JPanel();
	private JLabel logLevelLabel = new JLabel();
	/**
	 * Filled with the same dispLevels array as both codes and display texts, so the selected item
	 * is the level string that saveConfig stores.
	 */
	private JComboBoxEx logLevelCombo = new JComboBoxEx();
	private JCheckBox checkLicenseCheck = new JCheckBox(
			IdeMessage.get().getMessage("dialogoptions.checklicense"));
	private JLabel logTypeLabel = new JLabel();
	/**
	 * Codes come from codeLogTypes and display texts from dispLogTypes; saveConfig passes the
	 * selected code to GVQuery.config and the Logger.
	 */
	private JComboBoxEx logTypeCombo = new JComboBoxEx();
	private JLabel localeLabel = new JLabel(
			IdeCommonMessage.get().getMessage("dialogoptions.labellocale"));
	/**
	 * Hidden by the constructor but still loaded and saved; saveConfig casts its selected code to
	 * Byte.
	 */
	private JComboBoxEx localeCombo = new JComboBoxEx();
	/**
	 * Created in initComponents; loadConfig, saveConfig and ok all call it, so it must exist
	 * before any of them runs.
	 */
	private PanelEnv envPanel;

	private JCheckBox noticeExpirationCheck = new JCheckBox(
			IdeMessage.get().getMessage("dialogoptions.noticenearexp"));
	private JCheckBox autoConnectCheck = new JCheckBox();

	/**
	 * 授权文件
	 */
	JLabel licenseFileLabel = new JLabel();
	/**
	 * saveConfig copies this text into ConfigOptions.sLicenseFile, and updateLicense compares it
	 * with the path saved before that copy.
	 */
	JTextField licenseFileField = new JTextField();
	JButton setLicenseButton = new JButton();

	private MessageManager messages = IdeMessage.get();

	/**
	 * Stays -1 until the dialog closes; ok sets it to 0 only on full success, cancel sets it to 2,
	 * and windowClosing leaves it unchanged.
	 */
	private int option = -1;

	/**
	 * 构造函数.
	 */
	public DialogOptions() {
		// The dialog is modal and owned by the application frame; setTexts later replaces the
		// literal title with the message-bundle title.
		super(GVQuery.appFrame, "选项", true);
		try {
			ImageIcon ii = GMQuery.getLogoImage(true);
			if (ii != null)
				setIconImage(ii.getImage());
			// initComponents must come first: loadConfig calls envPanel.load and selects combo
			// items, which needs the combo data set there.
			initComponents();
			loadConfig();
			// Width is 700 when GCQuery.LANGUAGE is 0 and 800 otherwise; height is always 550.
			setSize(GCQuery.LANGUAGE == 0 ? 700 : 800, 550);
			localeLabel.setForeground(Color.BLUE);
			GMQuery.setDialogDefaultButton(this, okButton, cancelButton);
			// Runs after initComponents so the message-bundle texts overwrite the literal texts
			// set there.
			setTexts();
			// The locale row is hidden, yet loadConfig still selects a value and saveConfig still
			// writes it.
			localeLabel.setVisible(false);
			localeCombo.setVisible(false);
		} catch (Exception ex) {
			// A failure while building is shown in a dialog and not rethrown, so the dialog can
			// still be shown partly built.
			GMQuery.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * 设置界面文本.
	 */
	void setTexts() {
		// checkLicenseCheck, noticeExpirationCheck and localeLabel are not set here because their
		// field initializers already use message-bundle text.
		setTitle(messages.getMessage("dialogoptions.title"));
		okButton.setText(messages.getMessage("button.ok"));
		cancelButton.setText(messages.getMessage("button.cancel"));
		ideConsoleCheck.setText(messages.getMessage("dialogoptions.ideconsole"));
		autoOpenCheck.setText(messages.getMessage("dialogoptions.autoopen"));
		autoBackupCheck.setText(messages.getMessage("dialogoptions.autobackup"));
		logExceptionCheck
				.setText(messages.getMessage("dialogoptions.logexception"));
		windowSizeCheck.setText(messages.getMessage("dialogoptions.windowsize"));
		attentionLabel.setText(messages.getMessage("dialogoptions.attention"));
		logLevelLabel.setText(messages.getMessage("dialogoptions.loglevel"));
		logTypeLabel.setText(
				IdeCommonMessage.get().getMessage("dialogoptions.logtype"));
		checkValidCheck
				.setText(IdeMessage.get().getMessage("dialogoptions.checkvalid"));
		trimNameCheck.setText(messages.getMessage("dialogoptions.trimname"));
		logFileLabel.setText(messages.getMessage("dialogoptions.logfile"));
		selectButton.setText(messages.getMessage("dialogoptions.select"));

		autoConnectCheck.setText(
				IdeCommonMessage.get().getMessage("dialogoptions.autoconnect"));

		licenseFileLabel.setText(
				messages.getMessage("dialogoptions.licensefilename"));
		setLicenseButton.setText(
				messages.getMessage("dialogoptions.setlicense"));
	}

	/**
	 * 保存用户输入的配置信息到本次设置中
	 * 
	 * @return boolean
	 * @throws Throwable
	 */
	private boolean saveConfig() throws Throwable {
		// Each Boolean flag is taken directly from its check box; exceptions from this block
		// propagate to ok, which shows them and keeps the dialog open.
		ConfigOptions.bIdeConsole = new Boolean(ideConsoleCheck.isSelected());
		ConfigOptions.bAutoOpen = new Boolean(autoOpenCheck.isSelected());
		ConfigOptions.bCheckLicense = new Boolean(checkLicenseCheck.isSelected());
		ConfigOptions.bAutoBackup = new Boolean(autoBackupCheck.isSelected());
		ConfigOptions.bLogException = new Boolean(logExceptionCheck.isSelected());
		ConfigOptions.bWindowSize = new Boolean(windowSizeCheck.isSelected());
		ConfigOptions.bCheckValid = new Boolean(checkValidCheck.isSelected());
		ConfigOptions.bTrimName = new Boolean(trimNameCheck.isSelected());
		ConfigOptions.bAutoConnect = new Boolean(autoConnectCheck.isSelected());

		String sLogType = (String) logTypeCombo.x_getSelectedItem();
		// The log type is applied both to the shared config and to the running Logger, so it takes
		// effect at once.
		GVQuery.config.setLogType(sLogType);
		Logger.setLogType(sLogType);

		ConfigOptions.sLogLevel = (String) logLevelCombo.x_getSelectedItem();
		// The level string goes to ConfigOptions, the shared config and the Logger.
		GVQuery.config.setLogLevel(ConfigOptions.sLogLevel);
		Logger.setLevel(ConfigOptions.sLogLevel);
		ConfigOptions.sLogFileName = logFileField.getText();

		ConfigOptions.iLocale = (Byte) localeCombo.x_getSelectedItem();

		// The environment panel saves its own settings.
		envPanel.save();

		ConfigOptions.bNoticeExpiration = noticeExpirationCheck.isSelected();

		// ConfigOptions.sLicenseFile is overwritten here, which is why ok reads the previous path
		// before calling saveConfig.
		ConfigOptions.sLicenseFile = licenseFileField.getText();
		((BrirotecConfigReport) GVQuery.config)
				.setReportLicense(ConfigOptions.sLicenseFile);

		try {
			// A failure in applyOptions is shown but swallowed, so saveConfig still returns true.
			com.quatafen.ide.common.ConfigOptions.applyOptions(false);
		} catch (Exception e) {
			GMQuery.showException(this, e);
		}
		return true;
	}

	/**
	 * 读取当前使用的配置信息并显示出来
	 */
	private void loadConfig() {
		ideConsoleCheck.setSelected(ConfigOptions.bIdeConsole);
		autoOpenCheck.setSelected(ConfigOptions.bAutoOpen);
		
		// A null setting counts as checked; the other Boolean fields are unboxed directly.
		checkLicenseCheck.setSelected(ConfigOptions.bCheckLicense == null ? true
				: ConfigOptions.bCheckLicense.booleanValue());
		
		autoBackupCheck.setSelected(ConfigOptions.bAutoBackup);
		logExceptionCheck.setSelected(ConfigOptions.bLogException);
		windowSizeCheck.setSelected(ConfigOptions.bWindowSize);
		checkValidCheck.setSelected(ConfigOptions.bCheckValid);
		trimNameCheck.setSelected(ConfigOptions.bTrimName);
		// When a level is stored, the combo shows the Logger's current level name, not sLogLevel
		// itself; otherwise it keeps DEBUG from initComponents.
		if (ConfigOptions.sLogLevel != null)
			logLevelCombo
					.x_setSelectedCodeItem(Logger.getLevelName(Logger.getLevel()));
		logTypeCombo.x_setSelectedCodeItem(GVQuery.config.getLogType());
		logFileField.setText(ConfigOptions.sLogFileName);

		if (ConfigOptions.iLocale != null) {
			localeCombo.x_setSelectedCodeItem(ConfigOptions.iLocale.byteValue());
		} else {
			// When no locale is stored, code 0 is chosen if GCQuery.LANGUAGE is 0 and code 4
			// otherwise.
			if (GCQuery.LANGUAGE == 0) {
				localeCombo.x_setSelectedCodeItem(new Byte((byte) 0));
			} else {
				localeCombo.x_setSelectedCodeItem(new Byte((byte) 4));
			}
		}

		autoConnectCheck.setSelected(ConfigOptions.bAutoConnect);

		envPanel.load();

		noticeExpirationCheck.setSelected(ConfigOptions.bNoticeExpiration);

		licenseFileField.setText(ConfigOptions.sLicenseFile);

	}

	/**
	 * 初始化界面各控件的位置和它们的事件.
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		// selectEnvTab switches to tab index M, which is the environment tab because it is the
		// second tab added. setComponentsVisible hides the path label, path field and path button.
		envPanel = new PanelEnv(this, (byte) 2) {
			private static final long serialVersionUID = 1L;

			public void selectEnvTab() {
				tabbedPane.setSelectedIndex(M);
			}
			 
			protected void setComponentsVisible() {
				jLabelSplPath.setVisible(false);
				jTFPath.setVisible(false);
				jBPath.setVisible(false);
			}
		};

		// These literal texts are overwritten by setTexts in the constructor. Blue text marks the
		// options that, according to attentionLabel, need an IDE restart.
		autoConnectCheck.setText("自动连接（最近连接）");
		autoConnectCheck.setEnabled(true);
		autoConnectCheck.setForeground(Color.blue);
		autoBackupCheck.setText("保存时自动备份（加文件后缀.BAK）");
		logFileLabel.setText("日志文件名称");
		logExceptionCheck.setText("将异常写入日志文件");
		ideConsoleCheck.setText("接管输出");
		autoOpenCheck.setForeground(Color.blue);
		autoOpenCheck.setText("自动打开（最近文件）");
		checkLicenseCheck.setForeground(Color.blue);
		noticeExpirationCheck.setForeground(Color.blue);
		selectButton.setText("选择");
		selectButton
				.addActionListener(new DialogOptions_jBlogfile_actionAdapter(this));
		attentionLabel.setForeground(new Color(165, 0, 0));
		attentionLabel.setText("注意：选项里面蓝色的选项需要重新启动IDE才能生效。");
		windowSizeCheck.setText("记忆窗口位置大小");
		// VFlowLayout stacks OK and Cancel in the panel placed on the east side.
		buttonPanel.setLayout(new VFlowLayout());
		okButton.setActionCommand("");
		okButton.setText("确定(O)");
		okButton.addActionListener(
				new DialogOptions_jBOK_actionAdapter(this));
		okButton.setMnemonic('O');
		cancelButton.setActionCommand("");
		cancelButton.setText("取消(C)");
		cancelButton.addActionListener(
				new DialogOptions_jBCancel_actionAdapter(this));
		cancelButton.setMnemonic('C');
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);

		logLevelLabel.setText("日志级别");
		logLevelCombo.x_setData(ConfigOptions.dispLevels(),
				ConfigOptions.dispLevels());
		// DEBUG is only the initial choice; loadConfig replaces it when a level is stored.
		logLevelCombo.x_setSelectedCodeItem(Logger.DEBUG);

		logTypeCombo.x_setData(
				com.quatafen.ide.common.ConfigOptions.codeLogTypes(),
				com.quatafen.ide.common.ConfigOptions.dispLogTypes());
		// "default" is the initial code; loadConfig then selects the type from GVQuery.config.
		logTypeCombo.x_setSelectedCodeItem("default");

		normalPanel.setLayout(new GridBagLayout());
		normalPanel.add(checkPanel, GMQuery.getGBC(1, M, true, false));
		// With 10 boxes, GridLayout uses 2 columns and fills five of the six rows, two per row, in
		// the order added.
		checkPanel.setLayout(new GridLayout(6, 2, 8, 8));
		checkPanel.add(ideConsoleCheck, null);
		checkPanel.add(autoOpenCheck, null);
		checkPanel.add(autoConnectCheck, null);
		checkPanel.add(autoBackupCheck, null);
		checkPanel.add(logExceptionCheck, null);
		checkPanel.add(windowSizeCheck, null);
		checkPanel.add(checkValidCheck, null);
		checkPanel.add(trimNameCheck, null);
		checkPanel.add(noticeExpirationCheck, null);
		checkPanel.add(checkLicenseCheck, null);

		logPanel.setLayout(new GridBagLayout());

		// One inner grid holds the license row and the log file row, so their fields and buttons
		// line up.
		JPanel panelFile = new JPanel(new GridBagLayout());

		// 授权文件操作行
		panelFile.add(licenseFileLabel, GMQuery.getGBC(0, 1));
		panelFile.add(licenseFileField, GMQuery.getGBC(0, 2, true));
		panelFile.add(setLicenseButton, GMQuery.getGBC(0, 3));

		// 日志文件操作行
		panelFile.add(logFileLabel, GMQuery.getGBC(1, 1));
		panelFile.add(logFileField, GMQuery.getGBC(1, 2, true));
		panelFile.add(selectButton, GMQuery.getGBC(1, 3));
		GridBagConstraints gbc = GMQuery.getGBC(1, 1, true, false, 0, 0);
		// A gridwidth of 4 lets the file panel span the label and combo columns of the rows below.
		gbc.gridwidth = 4;
		logPanel.add(panelFile, gbc);
		logPanel.add(logLevelLabel, GMQuery.getGBC(2, 1));
		logPanel.add(logLevelCombo, GMQuery.getGBC(2, 2, true));
		logPanel.add(logTypeLabel, GMQuery.getGBC(2, 3));
		logPanel.add(logTypeCombo, GMQuery.getGBC(2, 4, true));
		logPanel.add(localeLabel, GMQuery.getGBC(3, 1));
		logPanel.add(localeCombo, GMQuery.getGBC(3, 2, true));
		logPanel.add(new JPanel(), GMQuery.getGBC(5, 1, false, true));

		normalPanel.add(logPanel, GMQuery.getGBC(2, M, true, true));
		normalPanel.add(attentionLabel, GMQuery.getGBC(3, M, true, false));
		normalPanel.setBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(142, 142, 142)));
		// The locale data must be set before loadConfig selects a code; the constructor order
		// guarantees this.
		localeCombo.x_setData(GMQuery.getCodeLocale(),
				GMQuery.getDispLocale());

		// This adapter is needed because DO_NOTHING_ON_CLOSE is set below; it routes closing to
		// windowClosing.
		addWindowListener(new DialogOptions_this_windowAdapter(this));
		tabbedPane.addTab(messages.getMessage("dialogoptions.normal"), normalPanel);
		// As the second tab, the environment panel has index M (1), which ok and selectEnvTab rely
		// on.
		tabbedPane.addTab(messages.getMessage("dialogoptions.esprocopt"), envPanel);
		setLicenseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// If the typed path resolves through getAbsolutePath to an existing file, the full
				// path goes to the scanner. Otherwise the raw text is passed. A null selection
				// after the modal scan leaves the field unchanged.
				String licFile = licenseFileField.getText();
				
				String fullPath = GMQuery.getAbsolutePath(licFile);
				File f = new File(fullPath);
				if (f.exists()) {
					licFile = fullPath;
				}
				
				DialogScanLicense dsl = new DialogScanLicense(licFile, (byte) 3, DialogOptions.this);
				dsl.setVisible(true);
				String newFile = dsl.getSelectedFile();
				if(newFile!=null){
					licenseFileField.setText(newFile);
				}
			}
		});
		
		this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.EAST);
		// The window close button alone does nothing; disposal happens only through windowClosing,
		// ok or cancel.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setModal(true);
	}

	/**
	 * 按取消时关闭界面
	 * 
	 * @param e
	 */
	void cancel(ActionEvent e) {
		// Nothing is written to ConfigOptions; only the window dimension is recorded before
		// disposal.
		option = 2;
		GMQuery.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 按确定时关闭界面
	 * 
	 * @param e
	 */
	void ok(ActionEvent e) {
		try {
			// A false result from the environment check keeps the dialog open. An exception
			// switches to the environment tab with a message and also keeps the dialog open.
			if (!envPanel.checkValid()) {
				return;
			}
		} catch (Exception ex) {
			tabbedPane.setSelectedIndex(M);
			JOptionPane.showMessageDialog(this, ex.getMessage());
			return;
		}
				
		try {
			// This must be read before saveConfig, which overwrites ConfigOptions.sLicenseFile
			// with the field text.
			String oldReportLic = (ConfigOptions.sLicenseFile);
			// Settings are saved even if the license update below then fails; in that case the
			// dialog stays open and option keeps its value.
			if(!saveConfig()){
				return; 
			}
			if(updateLicense(oldReportLic)){
				GMQuery.setWindowDimension(this);
				option = 0;
				this.dispose();
				return;
			}
		} catch (Throwable t) {
			GMQuery.showException(this, t);
			return;
		}
	}

	private boolean updateLicense(String oldReportLic) {
		// Example: old "a.lic" and new "b.lic" counts as changed; both "a.lic" returns true
		// without reloading. A new value failing isValidString counts as changed only if the old
		// value passes it.
		String newLic = licenseFileField.getText();
		boolean licChanged = false;
		if (!StringUtils.isValidString(newLic)) {
			if (StringUtils.isValidString(oldReportLic)) {
				licChanged = true;
			}
		} else {
			if (!newLic.equals(oldReportLic)) {
				licChanged = true;
			}
		}

		if (licChanged) {
			// Starts empty so the error message can still be formatted if loading fails before
			// getProductName.
			String pName = "";
			try {
				if (GVQuery.config != null)
					((BrirotecConfigReport) GVQuery.config)
							.setReportLicense(newLic);
				ConfigOptions.sLicenseFile = newLic;
				// The new license is loaded and the product name read before NLQ.checkLicense; an
				// exception at any of these steps jumps to the rollback.
				AppFrame.loadLicenseFile(newLic);
				pName = ExtCellSet.getProductName();
				
				NLQ.checkLicense();

				try {
					// A failure in updateLic is shown but does not trigger the rollback.
					ConfigUtilReport.updateLic(newLic);
				} catch (Exception ex2) {
					GMQuery.showException(ex2);
				}
				// The stamp and the frame title are refreshed only after the new license has been
				// accepted.
				GM.loadStamp();
				GVQuery.appFrame.resetTitle();
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(
						this,
						IdeMessage.get().getMessage("dialogoptions.errorlic",
								pName, ex.getMessage()));
				try {
					// The rollback restores ConfigOptions, reloads the old license and writes it
					// back via updateLic; errors here are only printed.
					ConfigOptions.sLicenseFile = (oldReportLic);
					ExtCellSet.readLicense(oldReportLic);

					try {
						ConfigUtilReport.updateLic(oldReportLic);
					} catch (Exception ex2) {
						GMQuery.showException(ex2);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// Returning false makes ok keep the dialog open with option unchanged.
				return false;
			}
		}

		return true;
	}

	/**
	 * 选择日志文件
	 * 
	 * @param e
	 */
	void selectLogFile(ActionEvent e) {
		File f = GMQuery.dialogSelectFile(this, "log");
		// A null result, such as a cancelled choice, leaves the field as it was.
		if (f != null) {
			this.logFileField.setText(f.getAbsolutePath());
		}
	}

	/**
	 * 关闭界面
	 * 
	 * @param e
	 */
	void windowClosing(WindowEvent e) {
		// Nothing is saved here, and option keeps its current value.
		GMQuery.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 打开日志文件所在目录
	 * 
	 * @param e
	 */
	void openLogFolder(ActionEvent e) {
		// Opens the log folder through cmd and explorer.exe only when getOperationSytem returns 0;
		// for any other value it does nothing. An exec failure is shown in a dialog.
		if (GMQuery.getOperationSytem() == 0) {
			try {
				Runtime.getRuntime().exec(
						"cmd /C start explorer.exe "
								+ GMQuery.getAbsolutePath("log"));
			} catch (Exception x) {
				GMQuery.showException(this, x);
			}
		}
	}

	/**
	 * 关联计算表的进度条窗口.
	 */
	class ProcessWindow extends JWindow {
		private static final long serialVersionUID = 1L;

		private JProgressBar bar;

		/**
		 * A borderless window owned by the dialog, 350x60, with the progress bar on top and a
		 * message label in the centre; it animates until disposeWindow is called.
		 */
		ProcessWindow() {
			super(DialogOptions.this);
			setSize(350, 60);
			// Orientation 0 is horizontal, with a range from 0 to 100.
			bar = new JProgressBar(0, 0, 100);
			bar.setStringPainted(false);
			bar.setValue(0);
			bar.setMinimumSize(new Dimension(1, 20));

			JPanel panelMain = new JPanel(new BorderLayout());
			panelMain.setBorder(BorderFactory.createLineBorder(Color.black));

			JPanel panelCenter = new JPanel(new GridBagLayout());
			panelCenter
					.add(new JLabel(messages
							.getMessage("dialogoptions.calctableinitspl")),
							GMQuery.getGBC(0, 0, true));
			panelMain.add(panelCenter, BorderLayout.CENTER);
			panelMain.add(bar, BorderLayout.NORTH);
			getContentPane().add(panelMain);

			bar.setIndeterminate(true);
		}

		/**
		 * Stops the animation and fills the bar to 100 before disposing.
		 */
		public void disposeWindow() {
			bar.setIndeterminate(false);
			bar.setValue(100);
			super.dispose();
		}
	}

	/**
	 * 关联计算表的进度条窗口.
	 */
	class ProcessWindow_2 extends JWindow {
		private static final long serialVersionUID = 1L;

		private JProgressBar bar;

		/**
		 * Built and shown exactly like ProcessWindow: same size, bar, label and indeterminate
		 * animation.
		 */
		ProcessWindow_2() {
			super(DialogOptions.this);
			setSize(350, 60);
			bar = new JProgressBar(0, 0, 100);
			bar.setStringPainted(false);
			bar.setValue(0);
			bar.setMinimumSize(new Dimension(1, 20));

			JPanel panelMain = new JPanel(new BorderLayout());
			panelMain.setBorder(BorderFactory.createLineBorder(Color.black));

			JPanel panelCenter = new JPanel(new GridBagLayout());
			panelCenter
					.add(new JLabel(messages
							.getMessage("dialogoptions.calctableinitspl")),
							GMQuery.getGBC(0, 0, true));
			panelMain.add(panelCenter, BorderLayout.CENTER);
			panelMain.add(bar, BorderLayout.NORTH);
			getContentPane().add(panelMain);

			bar.setIndeterminate(true);
		}

		/**
		 * Stops the animation and fills the bar to 100 before disposing.
		 */
		public void disposeWindow() {
			bar.setIndeterminate(false);
			bar.setValue(100);
			super.dispose();
		}
	}
}
