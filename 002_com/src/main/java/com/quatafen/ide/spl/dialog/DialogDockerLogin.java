/*
 * A modal dialog that takes an IP, port, user and password, checks them and calls Client.login. On
 * success it puts the session, IP and port into static fields of GVSplEE. When the UI is built,
 * earlier values are read from the DOCKER node of the shared ConfigFile, and after a login they
 * are written back as comma-joined lists with the newest entry first. The config accessors switch
 * that file to the DOCKER node lazily and keep the node that was active before. The login, cancel
 * and window-closing paths all end in saveAndClose, which puts that node back before saving. After
 * the dialog closes, callers read getOption to learn whether login succeeded.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.app.common.Section;
import com.quatafen.common.MessageManager;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.docker.client.Client;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.GVSplEE;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

public class DialogDockerLogin extends JDialog{
	private static final long serialVersionUID = 1L;

	/**
	 * Attribute names under the DOCKER config node: ip, port and user hold comma-separated history
	 * lists, and password holds the text produced by PwdUtils.encrypt.
	 */
	public static final String N_IP = "ip";

	public static final String N_PORT = "port";

	public static final String N_USER = "user";

	public static final String N_PASSWORD = "password";

	public static final String N_REMEMBER = "remember";

	public static final String N_FORCE = "force";

	private JButton loginButton = new JButton();

	private JButton cancelButton = new JButton();

	// IP输入框
	private JComboBoxEx ipBox = new JComboBoxEx();

	// Port输入框
	private JComboBoxEx portBox = new JComboBoxEx();

	// user输入框
	private JComboBoxEx userBox = new JComboBoxEx();

	// Password输入框
	private JPasswordField passwordField = new JPasswordField();
	
	// 记住密码
	private JCheckBox rememberCheck = new JCheckBox();
	
	// 强制登录
	private JCheckBox forceCheck = new JCheckBox();

	// 错误提示框
	private JLabel errorLabel = new JLabel();

	private MessageManager messages = IdeSplMessage.get();

	/**
	 * Stays CLOSED_OPTION unless the login button handler gets a successful login, which sets it
	 * to YES_OPTION before closing.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * Loaded on first use by getConfigValue or setConfigValue; configNode keeps the node that was
	 * active before the switch to DOCKER_NODE, so saveAndClose can restore it.
	 */
	private ConfigFile configFile = null;

	private String configNode = null;
	
	private static final String DOCKER_NODE = "DOCKER";

	/**
	 * 实例化登录窗口
	 */
	public DialogDockerLogin() {
		// The dialog is modal and owned by the application frame, so making it visible blocks the
		// caller until saveAndClose disposes it.
		super(GV.appFrame, "登录", true);
		try {
			initUI();
			// This runs after initUI, so any force value loaded from config is cleared; in login a
			// -2 result therefore reports its message, and saveAndClose stores "false".
			forceCheck.setVisible(false);
			forceCheck.setEnabled(false);
			forceCheck.setSelected(false);
			// Runs after initUI and replaces its hard-coded button and checkbox captions with
			// texts from the message resources.
			initTexts();
			GM.setDialogDefaultButton(this, loginButton, cancelButton);
		} catch (Exception ex) {
			GM.showException(this, ex);
		}
	}
	
	private void initTexts() {
		setTitle(messages.getMessage("dialogdlogin.title"));
		loginButton.setText(messages.getMessage("dialoglogin.loginbutton"));
		cancelButton.setText(messages.getMessage("button.cancel"));
		rememberCheck.setText(messages.getMessage("dialoglogin.rem"));
	}

	/**
	 * 获取登录结果，登录成功为YES_OPTION，否则为CLOSED_OPTION
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 获取输入框的IP
	 */
	private String getIpText() {
		return getComboText(ipBox);
	}

	/**
	 * 获取输入框的Port
	 */
	private String getPortText() {
		return getComboText(portBox);
	}

	/**
	 * 获取输入框的user
	 */
	private String getUserText() {
		return getComboText(userBox);
	}

	/**
	 * 获取输入框的Password
	 */
	public String getPassword() {
		return new String(passwordField.getPassword());
	}

	/**
	 * 获取错误提示框的内容
	 */
	public String getError() {
		return errorLabel.getText();
	}

	/**
	 * 登录
	 * @param showException 是否抛出异常，false时错误显示在界面上
	 * @return 是否登录成功
	 * @throws Exception
	 */
	public boolean login(boolean showException) throws Exception {
		// Fields are checked in the order IP, port, user, password, and only the first empty one
		// is reported. It is either thrown as an RQException or shown in errorLabel, depending on
		// showException.
		String ip = getIpText();
		String sPort = getPortText();
		String user = getUserText();
		String pwd = new String(passwordField.getPassword());
		if (!StringUtils.isValidString(ip)) {
			if (showException) {
				throw new RQException(messages
						.getMessage("dialoglogin.urlnotnull"));
			}
			errorLabel.setText(messages.getMessage("dialoglogin.urlnotnull"));
			return false;
		}
		if (!StringUtils.isValidString(sPort)) {
			if (showException) {
				throw new RQException(messages
						.getMessage("dialoglogin.portnotnull"));
			}
			errorLabel.setText(messages.getMessage("dialoglogin.portnotnull"));
			return false;
		}
		if (!StringUtils.isValidString(user)) {
			if (showException) {
				throw new RQException(messages
						.getMessage("dialoglogin.usernotnull"));
			}
			errorLabel.setText(messages.getMessage("dialoglogin.usernotnull"));
			return false;
		}
		if (!StringUtils.isValidString(pwd)) {
			if (showException) {
				throw new RQException(messages
						.getMessage("dialoglogin.passwordnotnull"));
			}
			errorLabel.setText(messages
					.getMessage("dialoglogin.passwordnotnull"));
			return false;
		}
		// Example: a port typed as "12a" fails to parse and reports portisint, while "8080"
		// becomes the int 8080.
		int port = 0;
		try {
			port = Integer.parseInt(sPort);
		} catch (Exception e) {
			if (showException) {
				throw new RQException(messages
						.getMessage("dialoglogin.portisint"));
			}
			errorLabel.setText(messages.getMessage("dialoglogin.portisint"));
			return false;
		}
		// A negative result is an error code: -1 to -4 each map to their own message, and any
		// other negative value, such as -7, gives unknownerror with "-7" filled in.
		int session = Client.login(ip, port, user, pwd);
		if(session < 0) {
			String message = null;
			if(session == -1) {
				message = messages.getMessage("dialoglogin.error1");
			} else if(session == -2) {
				// If -2 comes back while force is selected, message stays null, but the login
				// still fails: it throws with a null message or clears errorLabel.
				if(!forceCheck.isSelected()) {
					message = messages.getMessage("dialoglogin.error2");
				}
			} else if(session == -3) {
				message = messages.getMessage("dialoglogin.error3");
			} else if(session == -4) {
				message = messages.getMessage("dialoglogin.error4");
			} else {
				message = messages.getMessage("dialoglogin.unknownerror", session+"");
			}
			if (showException) {
				throw new RQException(message);
			}
			errorLabel.setText(message);
			return false;
		}
		// Only a non-negative session reaches this point; other code reads these statics to talk
		// to the same server.
		GVSplEE.dockerSession = session;
		GVSplEE.dockerIP = ip;
		GVSplEE.dockerPort = port;
		// Each history list is rebuilt with the entered value first. Example: entering "b" with
		// stored items "a,b,c" saves "b,a,c".
		if (StringUtils.isValidString(ip)) {
			setConfigValue(N_IP, buildItemList(ip, ipBox.totalItems()));
		}
		if (StringUtils.isValidString(sPort)) {
			setConfigValue(N_PORT, buildItemList(sPort, portBox.totalItems()));
		}
		if (StringUtils.isValidString(user)) {
			setConfigValue(N_USER, buildItemList(user, userBox.totalItems()));
		}
		// The password is stored, encrypted, only when "remember" is ticked; saveAndClose clears
		// it otherwise.
		if (rememberCheck.isSelected() && StringUtils.isValidString(pwd)) {
			setConfigValue(N_PASSWORD, PwdUtils.encrypt(pwd));
		}
		errorLabel.setText("");
		return true;
	}

	/**
	 * Uses the selected item when it is a valid string, and otherwise falls back to the editor's
	 * text. This way a value typed into an editable combo but not yet committed is still read.
	 * Returns null if neither applies.
	 */
	private String getComboText(JComboBox combo) {
		Object item = combo.getSelectedItem();
		if (StringUtils.isValidString(item)) {
			return (String) item;
		}
		Component c = combo.getEditor().getEditorComponent();
		if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		}
		return null;
	}

	/**
	 * When "remember" is off, the stored password is also blanked, so one saved earlier is dropped
	 * on this close.
	 */
	private void saveAndClose() {
		if (rememberCheck.isSelected()) {
			setConfigValue(N_REMEMBER, "true");
		} else {
			setConfigValue(N_REMEMBER, "false");
			setConfigValue(N_PASSWORD, "");
		}
		if (forceCheck.isSelected()) {
			setConfigValue(N_FORCE, "true");
		} else {
			setConfigValue(N_FORCE, "false");
		}
		// Before saving, the original config node is restored, because the accessors left the
		// shared file pointing at DOCKER. A save failure is only printed, and the dialog still
		// closes.
		if (this.configFile != null) {
			this.configFile.setConfigNode(this.configNode);
			try {
				this.configFile.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 获取配置文件中property的值
	 */
	private String getConfigValue(String attr) {
		try {
			if (this.configFile == null) {
				this.configFile = ConfigFile.getConfigFile();
				this.configNode = this.configFile.getConfigNode();
				this.configFile.setConfigNode(DOCKER_NODE);
			}
			return this.configFile.getAttrValue(attr);
		} catch (Throwable x) {
			return null;
		}
	}

	/**
	 * 设置配置文件中property的值
	 */
	private void setConfigValue(String attr, String value) {
		try {
			if (this.configFile == null) {
				this.configFile = ConfigFile.getConfigFile();
				this.configNode = this.configFile.getConfigNode();
				this.configFile.setConfigNode(DOCKER_NODE);
			}
			this.configFile.setAttrValue(attr, value);
		} catch (Throwable t) {
		}
	}

	/**
	 * 把以前使用过的选项汇总
	 */
	private String buildItemList(String selectedItem, String totalItems) {
		String sortString = selectedItem;
		Section s = new Section(totalItems);
		Vector v = s.toVector();
		for (int i = 0; i < v.size(); i++) {
			if (!v.get(i).equals(selectedItem)) {
				sortString += "," + v.get(i);
			}
		}
		return sortString;
	}

	private void initUI() {
		loginButton.setMnemonic('L');
		loginButton.setText("登录(L)");
		cancelButton.setMnemonic('C');
		cancelButton.setText("取消(C)");
		JLabel labelIP = new JLabel("IP");
		JLabel labelPort = new JLabel(messages.getMessage("dialoglogin.port"));
		JLabel labelUser = new JLabel(messages.getMessage("dialoglogin.user"));
		JLabel labelPwd = new JLabel(
				messages.getMessage("dialoglogin.password"));
		rememberCheck.setText("记住密码");
		forceCheck.setText(messages.getMessage("dialoglogin.forcelogin"));
		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JPanel panelEast = new JPanel(new VFlowLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);
		panelEast.add(loginButton);
		panelEast.add(cancelButton);
		JPanel panelInput = new JPanel(new GridBagLayout());
		panelCenter.add(panelInput);
		panelInput.add(labelIP, GM.getGBC(0, 0));
		panelInput.add(ipBox, GM.getGBC(0, 1, true));
		panelInput.add(labelPort, GM.getGBC(1, 0));
		panelInput.add(portBox, GM.getGBC(1, 1, true));
		panelInput.add(labelUser, GM.getGBC(2, 0));
		panelInput.add(userBox, GM.getGBC(2, 1, true));
		panelInput.add(labelPwd, GM.getGBC(3, 0));
		panelInput.add(passwordField, GM.getGBC(3, 1, true));
		GridBagConstraints gbc = GM.getGBC(4, 0, true);
		gbc.gridwidth = 2;
		panelInput.add(rememberCheck, gbc);
		panelInput.add(new JPanel(), GM.getGBC(5, 0, false, true));
		gbc = GM.getGBC(6, 0, true);
		gbc.gridwidth = 2;
		JPanel panelError = new JPanel(new BorderLayout());
		panelError.add(errorLabel, BorderLayout.CENTER);
		panelInput.add(panelError, gbc);
		errorLabel.setForeground(Color.RED);
		ImageIcon icon = GM.getLogoImage(this, false);
		JLabel labelLogo;
		// A logo wider than twice its height is scaled to width 430 with its height kept in
		// proportion (860x200 becomes 430x100). Any other logo has its longer side scaled to 175
		// (300x200 becomes 175x116).
		final int LOGO_SIZE = 175;
		final int LONG_LOGO_WIDTH = 430;
		boolean isLongLogo = false;
		if (icon != null) {
			Image image = icon.getImage();
			int w = icon.getIconWidth(), h = icon.getIconHeight();
			isLongLogo = w * 1.0 / h > 2;
			if (isLongLogo) {
				image = image.getScaledInstance(LONG_LOGO_WIDTH, LONG_LOGO_WIDTH
						* h / w, Image.SCALE_SMOOTH);
			} else {
				if (w > h) {
					image = image.getScaledInstance(LOGO_SIZE, (int) (LOGO_SIZE
							* (h * 1.0 / w)), Image.SCALE_SMOOTH);
				} else {
					image = image.getScaledInstance(
							(int) (LOGO_SIZE * (w * 1.0 / h)), LOGO_SIZE,
							java.awt.Image.SCALE_SMOOTH);
				}
			}
			labelLogo = new JLabel(new ImageIcon(image));
		} else {
			labelLogo = new JLabel();
		}
		// A wide logo sits above the inputs in a taller window (365); any other logo sits to their
		// left, and the window is 225 high.
		if (isLongLogo) {
			panelCenter.add(labelLogo, BorderLayout.NORTH);
			setSize(500, 365);
		} else {
			panelCenter.add(labelLogo, BorderLayout.WEST);
			setSize(500, 225);
		}
		// Closing the window goes through saveAndClose too, so histories and flags are saved and
		// option stays CLOSED_OPTION.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveAndClose();
			}
		});
		// The combos are editable so new values can be typed; getComboText reads that typed text
		// through the editor component.
		userBox.setEditable(true);
		ipBox.setEditable(true);
		portBox.setEditable(true);
		// Each history list is loaded newest-first, so preselecting index 0 restores the last
		// login's value; an empty list leaves nothing selected.
		String ips = getConfigValue(N_IP);
		Section s = new Section(ips);
		Vector vIP = s.toVector();
		ipBox.setListData(vIP);
		if (vIP.size() > 0) {
			ipBox.setSelectedIndex(0);
		}
		String ports = getConfigValue(N_PORT);
		s = new Section(ports);
		Vector vPort = s.toVector();
		portBox.setListData(vPort);
		if (vPort.size() > 0) {
			portBox.setSelectedIndex(0);
		}
		String users = getConfigValue(N_USER);
		s = new Section(users);
		Vector vUser = s.toVector();
		userBox.setListData(vUser);
		if (vUser.size() > 0) {
			userBox.setSelectedIndex(0);
		}
		// The stored password is always decrypted, but it is put into the field only when
		// "remember" was saved as "true".
		String pwd = PwdUtils.decrypt(getConfigValue(N_PASSWORD));
		String auto = getConfigValue(N_REMEMBER);
		if ("true".equals(auto)) {
			rememberCheck.setSelected(true);
			passwordField.setText(pwd);
		}
		String force = getConfigValue(N_FORCE);
		if ("true".equals(force)) {
			forceCheck.setSelected(true);
		}
		loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// login(false) reports input and server errors in errorLabel and keeps the
					// dialog open. Exceptions that still escape, for example from Client.login,
					// are shown in an error box.
					if (login(false)) {
						option = JOptionPane.YES_OPTION;
						saveAndClose();
					}
				} catch (Exception ex) {
					GM.showException(DialogDockerLogin.this, ex);
				}
			}
		});
		// Cancel still saves the flags and restores the config node, but leaves option as
		// CLOSED_OPTION.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAndClose();
			}
		});
	}
}
