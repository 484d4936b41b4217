/*
 * Shows a modal login dialog for up to five remembered cloud servers and keeps them in an XML
 * config under a CLOUD_SERVER node with one serveruser0..serveruser4 child per slot. The
 * constructor loads the saved slots into parallel arrays (initConfig), builds the form from them
 * (initComponents) and may schedule an automatic login. A login validates the typed name, URL and
 * verify text, creates a client through newCloudClient and, on success, moves that server to slot
 * 0 and rewrites every named slot plus the timeout. It then closes or stays open depending on the
 * client's selectVM answer. Subclasses supply config access, the names of clouds already open, and
 * what happens to the new client and to error messages.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.XMLFile;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.GMSplEE;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Callers read getOption after the dialog closes: OK_OPTION means a client was logged in and
 * passed to addCloud, CANCEL_OPTION comes from the cancel button or a null selectVM answer.
 */
abstract public class DialogCloudLogin extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static MessageManager messageManager = IdeSplMessage.get();
	public static final String N_TIMEOUT = "timeout";
	public static final String N_NAME = "name";
	public static final String N_URL = "url";
	public static final String N_VERIFY = "verify";
	public static final String N_AUTO = "auto";
	/**
	 * Attribute names written on each serveruser element, except N_TIMEOUT, which sits on the
	 * CLOUD_SERVER node itself.
	 */
	public static final String N_SAVEVERIFY = "saveverify";

	private JButton btnLogin = new JButton();
	private JButton btnCancel = new JButton();
	private JComboBoxEx cmbName = new JComboBoxEx();
	private JComboBoxEx cmbUrl = new JComboBoxEx();
	private JLabel labelVerify = new JLabel(messageManager.getMessage("dialogcloud.labelverify"));
	private JTextArea txtVerify = new JTextArea();
	private JCheckBox chkAutoLogin = new JCheckBox();
	private JCheckBox chkSaveVerify = new JCheckBox();

	private Throwable throwable = null;
	/**
	 * Stays CLOSED_OPTION when the window is closed from its title bar, because that path calls
	 * closeDialog without setting an option.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	private static final int SERVER_COUNT = 5;
	/**
	 * Parallel arrays indexed by slot: index i of every array describes the same server, entries
	 * loaded by initConfig are packed from index 0, and after a login slot 0 holds the most recent
	 * server.
	 */
	public String[] names = new String[SERVER_COUNT];
	public String[] urls = new String[SERVER_COUNT];
	public String[] verifys = new String[SERVER_COUNT];
	public boolean[] autos = new boolean[SERVER_COUNT];
	public boolean[] saveverifys = new boolean[SERVER_COUNT];
	/**
	 * Timeout in seconds, or null for none; login multiplies it by 1000 before passing it to the
	 * client.
	 */
	public Integer timeout = null;
	private JLabel labelTimeout = new JLabel(messageManager.getMessage("dialogcloudlogin.timeout"));
	/**
	 * A spinner value of 0 means no timeout (getTimeout turns it into null).
	 */
	private JSpinner spinTimeout = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

	/**
	 * Number of named slots found by initConfig; it is reset there and decides whether the combos
	 * preselect index 0.
	 */
	private static int serverCount = 0;
	private ImageIcon icon;
	private ImageIcon productImage;
	private XMLFile xmlFile;
	private JFrame parent;

	private static final String CLOUD_SERVER_NODE = "CLOUD_SERVER";
	private static final String SERVER_USER_NODE = "serveruser";

	/**
	 * The order matters: initConfig must fill the arrays before initComponents hands them to the
	 * combos, and setTexts then replaces the hard-coded button captions. Automatic login runs only
	 * if the restored auto-login box is checked and the preselected name is not already among the
	 * open clouds. It is deferred with invokeLater so it runs after construction has finished.
	 */
	public DialogCloudLogin(JFrame parent, ImageIcon imageIcon, ImageIcon productImage, XMLFile xmlFile) {
		super(parent, "登录", true);
		this.parent = parent;
		this.icon = imageIcon;
		this.productImage = productImage;
		this.xmlFile = xmlFile;

		try {
			initConfig();
			initComponents();
			setTexts();
			// This size replaces the one initComponents picked from the logo shape.
			if (GM.isChineseLanguage()) {
				setSize(540, 220);
			} else {
				setSize(630, 220);
			}
			this.loadWindowSize(this, this.btnLogin, this.btnCancel);

			if (chkAutoLogin.isSelected()) {
				Vector<String> cloudNames = this.getCloudNames();
				String name = this.getCloudName();
				if (cloudNames != null && name != null && !cloudNames.contains(name)) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							confirmLogin();
						}
					});
				}
			}
		} catch (Exception ex) {
			GM.showException(this, ex, true, imageIcon);
		}
	}

	protected ICloudClientIDE newCloudClient(String name, String surl) {
		return GMSplEE.newCloudClientInstance(name, surl, (byte) 1);
	}
	
	/**
	 * Overridable hooks for how the dialog sets its default buttons and keeps its size;
	 * closeDialog calls saveWindowSize.
	 */
	protected void loadWindowSize(JDialog dlg, JButton okButton, JButton cancelButton){
		GM.setDialogDefaultButton(dlg, okButton, cancelButton);
	}
	
	protected void saveWindowSize(JDialog dlg){
		GM.setWindowDimension(dlg);
	}

	/**
	 * The code relies on setConfigNode choosing the node that later getAttrValue and setAttrValue
	 * calls act on, with paths relative to getRootName().
	 */
	abstract public String getRootName();
	abstract public void setConfigNode(String node);
	abstract public String getConfigNode();
	abstract public String getAttrValue(String name);
	abstract public void setAttrValue(String name, Object obj);
	abstract public void saveConfig();
	abstract public void addCloud(ICloudClientIDE cc);
	abstract public Vector<String> getCloudNames();
	abstract public void outputMessage(Object msg);
	
	/**
	 * If the CLOUD_SERVER node is missing, it first creates it with five serveruser children, each
	 * carrying empty name, url, verify, auto and saveverify attributes. Slots without a valid name
	 * are skipped and later ones move up. For example, if only serveruser0 and serveruser2 are
	 * named, they load into indexes 0 and 1 and serverCount becomes 2.
	 */
	private void initConfig() {
		try {
			String rootName = this.getRootName();
			String remoteNode = rootName + "/" + CLOUD_SERVER_NODE;
			if (!xmlFile.isPathExists(remoteNode)) {
				xmlFile.newElement(rootName, CLOUD_SERVER_NODE);
				String userNode = remoteNode + "/"
						+ SERVER_USER_NODE;
				for (int i = 0; i < SERVER_COUNT; i++) {
					xmlFile.newElement(remoteNode, SERVER_USER_NODE
							+ i);
					xmlFile.newAttribute(userNode + i, N_NAME);
					xmlFile.newAttribute(userNode + i, N_URL);
					xmlFile.newAttribute(userNode + i, N_VERIFY);
					xmlFile.newAttribute(userNode + i, N_AUTO);
					xmlFile.newAttribute(userNode + i, N_SAVEVERIFY);
				}
			}

			serverCount = 0;
			String name;
			String url;
			String verify;
			boolean isAuto = false;
			boolean saveVerify = false;
			this.setConfigNode(CLOUD_SERVER_NODE);
			String sTimeout = this.getAttrValue(N_TIMEOUT);
			timeout = null;
			// A timeout that is non-numeric, zero or negative becomes null; for example "30" gives
			// 30 and "0" gives null.
			if (StringUtils.isValidString(sTimeout)) {
				try {
					timeout = Integer.parseInt(sTimeout);
					if (timeout <= 0) {
						timeout = null;
					}
				} catch (Exception ex) {
				}
			}

			for (int i = 0; i < SERVER_COUNT; i++) {
				this.setConfigNode(CLOUD_SERVER_NODE + "/"
						+ SERVER_USER_NODE + i);
				name = this.getAttrValue(N_NAME);
				url = this.getAttrValue(N_URL);
				verify = this.getAttrValue(N_VERIFY);
				isAuto = Boolean.valueOf(this.getAttrValue(N_AUTO));
				saveVerify = Boolean.valueOf(this.getAttrValue(N_SAVEVERIFY));
				verify = PwdUtils.decrypt(verify);
				if (StringUtils.isValidString(name)) {
					names[serverCount] = name;
					urls[serverCount] = url;
					verifys[serverCount] = verify;
					autos[serverCount] = isAuto;
					saveverifys[serverCount] = saveVerify;
					serverCount++;
				}
			}
		} catch (Throwable e) {
			GM.showException(this, e, true, icon);
		}
	}

	/**
	 * loginAction runs only when the cancel bar reports OK_OPTION; any other outcome leaves the
	 * dialog open with nothing done.
	 */
	private void confirmLogin() {
		DialogCancelLoginBar dcb = new DialogCancelLoginBar(this);
		if (dcb.getOption() == JOptionPane.OK_OPTION) {
			this.loginAction();
		}
	}

	private void setTexts() {
		setTitle(messageManager.getMessage("public.login"));
		btnLogin.setText(messageManager.getMessage("button.login"));
		btnCancel.setText(messageManager.getMessage("button.cancel"));
		chkAutoLogin.setText(messageManager
				.getMessage("dialogfilecenterlogin.autologin"));
		chkSaveVerify.setText(messageManager
				.getMessage("dialogcloudlogin.saveverify"));
	}

	public int getOption() {
		return option;
	}

	public boolean isAutoLogin() {
		return chkAutoLogin.isSelected();
	}
	
	public boolean isSaveVerify() {
		return chkSaveVerify.isSelected();
	}

	public String getCloudName() {
		return getComboText(cmbName);
	}

	public String getUrl() {
		return getComboText(cmbUrl);
	}

	public String getVerify() {
		return txtVerify.getText();
	}

	public Throwable getThrowable() {
		return throwable;
	}
	
	/**
	 * The cast holds because the spinner model is built from int values; 0 maps to null so that
	 * "no timeout" has one form.
	 */
	public Integer getTimeout(){
		int timeout = (Integer)spinTimeout.getValue();
		if(timeout<=0){
			return null;
		}else{
			return timeout;
		}
	}
	
	protected String getSystemConfigFileName(){
		return "systemconfig";
	}
	
	/**
	 * Returns false and keeps the dialog open if any check fails or the client refuses the login.
	 * The checks run in this order: name present, name without a colon, name not already open, URL
	 * present, verify text present. Returns true only after the dialog has been closed.
	 */
	public boolean login() throws Exception {
		String name = this.getCloudName();
		String surl = this.getUrl();
		String verify = this.getVerify();
		if (!StringUtils.isValidString(name)) {
			GM.showException(this,
					messageManager.getMessage("dialogfilecenterlogin.servernotnull"), true, icon);
			return false;
		}
		
		if(name.indexOf(":")>-1){
			GM.showException(this, messageManager.getMessage("dialogcloudlogin.namenosign"), true, icon);
			return false;
		}

		if (!this.isNameUnused(name)) {
			GM.showException(this, messageManager
					.getMessage("dialogfilecenterlogin.servernamerepeat"), true, icon);
			return false;
		}

		if (!StringUtils.isValidString(surl)) {
			GM.showException(this,
					messageManager.getMessage("dialogfilecenterlogin.urlnotnull"), true, icon);
			return false;
		}

		if (!StringUtils.isValidString(verify)) {
			GM.showException(this,
					messageManager.getMessage("dialogcloudlogin.verifynotnull"), true, icon);
			return false;
		}
		
		boolean isLogin = false;
		ICloudClientIDE cloud =  newCloudClient(name, surl);
		if (icon != null) {
			cloud.setImageIcon(icon);
		}
		// The field is updated here so the value saved below matches what the client got; for
		// example 30 seconds becomes 30000.
		timeout = getTimeout();
		cloud.setConnectTimeout(timeout==null?null:timeout*1000);
		try {
			isLogin = cloud.login(verify);
		} catch (Exception e) {
			GM.showException(this, e, true, icon);
			return false;
		}

		if (isLogin) {
			// 放到第一位
			int existNameIndex = -1;
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					if (names[i] != null && names[i].equals(name)) {
						existNameIndex = i;
						break;
					}
				}
			}
			try {
				String oldConfigNode = this.getConfigNode();
				// If the name is already stored at slot k, slots 0..k-1 each move down one and
				// overwrite slot k. Otherwise all slots move down and slot 4 is dropped. For
				// example, with A,B,C,D,E, logging in to C gives C,A,B,D,E, and logging in to F
				// gives F,A,B,C,D.
				if (existNameIndex > -1) {
					for (int i = existNameIndex; i >= 1; i--) {
						names[i] = names[i - 1];
						urls[i] = urls[i - 1];
						verifys[i] = verifys[i - 1];
						autos[i] = autos[i - 1];
						saveverifys[i] = saveverifys[i - 1];
					}
				} else {
					for (int i = SERVER_COUNT - 1; i >= 1; i--) {
						names[i] = names[i - 1];
						urls[i] = urls[i - 1];
						verifys[i] = verifys[i - 1];
						autos[i] = autos[i - 1];
						saveverifys[i] = saveverifys[i - 1];
					}
				}
				names[0] = name;
				urls[0] = surl;
				autos[0] = chkAutoLogin.isSelected();
				saveverifys[0] = chkSaveVerify.isSelected();
				// The verify text is kept in memory only when saving is checked, so an unsaved one
				// is not carried along when the slot later moves.
				if(saveverifys[0]){
					verifys[0] = verify;
				}else{
					verifys[0] = null;
				}

				String rootName = this.getRootName();
				this.setConfigNode(CLOUD_SERVER_NODE);
				// A null timeout is stored as 0, which initConfig reads back as null.
				this.setAttrValue(N_TIMEOUT, timeout==null?0:timeout);
				String USER_NODE = CLOUD_SERVER_NODE + "/" + SERVER_USER_NODE;
				for (int i = 0; i < SERVER_COUNT; i++) {
					if (!xmlFile.isPathExists(rootName
							+ "/" + CLOUD_SERVER_NODE
							+ "/" + SERVER_USER_NODE)) {
						xmlFile.newElement(rootName + "/"
								+ CLOUD_SERVER_NODE, SERVER_USER_NODE
								+ i);
					}
					this.setConfigNode(CLOUD_SERVER_NODE + "/"
							+ SERVER_USER_NODE + i);
					// Only named slots are written. The verify attribute gets the encrypted text
					// when its save flag is set and an empty string otherwise.
					if (StringUtils.isValidString(names[i])) {
						this.setAttrValue(N_NAME, names[i]);
						this.setAttrValue(N_URL, urls[i]);
						if(saveverifys[i]){
							this.setAttrValue(N_VERIFY, PwdUtils.encrypt(verifys[i]));
						}else{
							this.setAttrValue(N_VERIFY, "");
						}
						this.setAttrValue(N_AUTO, autos[i] ? "true" : "false");
						this.setAttrValue(N_SAVEVERIFY, saveverifys[i] ? "true" : "false");
					}
				}
				// Restores whichever node was current before, so later config access by the
				// subclass is not left pointing at a serveruser slot.
				this.setConfigNode(oldConfigNode);
				this.saveConfig();
			} catch (Throwable t) {
				this.outputMessage(t);
			}
			// Three outcomes: null sets CANCEL_OPTION and closes without adding the client, false
			// keeps the dialog open and returns false, and true sets OK_OPTION, closes and hands
			// the client to addCloud.
			Boolean select = cloud.selectVM();
			if (select == null) {
				option = JOptionPane.CANCEL_OPTION;
				closeDialog();
				return true;
			} else if (select != null && !select) {
				return false;
			} else {// true
				option = JOptionPane.OK_OPTION;
				closeDialog();
				this.addCloud(cloud);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Exact, case-sensitive comparison against the names the subclass reports as already in use.
	 */
	private boolean isNameUnused(String name) {
		Vector<String> cloudNames = this.getCloudNames();
		for (String string : cloudNames) {
			if (name.equals(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The combos are editable, so typed text may not yet be the selected item; the editor text is
	 * therefore preferred, and the selected item is the fallback. Returns null when both are
	 * blank.
	 */
	private String getComboText(JComboBox combo) {
		Component c = combo.getEditor().getEditorComponent();
		if (c instanceof JTextComponent) {
			String text = ((JTextComponent) c).getText();
			if (StringUtils.isValidString(text)) {
				return text;
			}
		}

		Object item = combo.getSelectedItem();
		if (StringUtils.isValidString(item)) {
			return (String) item;
		}
		return null;
	}

	private void closeDialog() {
		saveWindowSize(this);
		dispose();
	}

	/**
	 * Copies one slot into the form; indexes outside 0..4 are ignored. When the slot's auto flag
	 * is set, the save box is forced on and the verify text is shown even if that slot was not
	 * marked to save it.
	 */
	private void showServer(int index) {
		if (index < 0) {
			return;
		}
		if (index >= names.length) {
			return;
		}

		try {
			// Setting cmbUrl's selection here would otherwise re-enter showServer through cmbUrl's
			// listener.
			updatingSelection = true;

			cmbName.setSelectedItem(names[index]);
			cmbUrl.setSelectedItem(urls[index]);

			String verify = verifys[index];
			boolean auto = autos[index];
			boolean saveVerify = saveverifys[index];
			if(saveVerify){
				chkSaveVerify.setSelected(true);
				txtVerify.setText(verify);
			}else{
				chkSaveVerify.setSelected(false);
				txtVerify.setText(null);
			}
			if (auto) {
				chkAutoLogin.setSelected(true);
				chkSaveVerify.setSelected(true);
				txtVerify.setText(verify);
			} else {
				chkAutoLogin.setSelected(false);
			}
		} finally {
			updatingSelection = false;
		}
	}
	/**
	 * Set only while showServer fills the form; cmbUrl's listener returns early while it is true.
	 */
	private boolean updatingSelection = false;

	/**
	 * These captions are placeholders; setTexts, called next by the constructor, replaces them.
	 */
	private void initComponents() {
		this.btnLogin.setMnemonic('L');
		this.btnLogin.setText("登录(L)");
		this.btnCancel.setMnemonic('C');
		this.btnCancel.setText("取消(C)");

		JLabel labelName = new JLabel(messageManager
				.getMessage("dialogfilecenterlogin.servername"));
		JLabel labelUrl = new JLabel("URL");

		this.getContentPane().setLayout(new BorderLayout());

		JPanel panelCenter = new JPanel(new BorderLayout());
		JPanel panelEast = new JPanel(new VFlowLayout());

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelEast, BorderLayout.EAST);
		panelEast.add(this.btnLogin);
		panelEast.add(this.btnCancel);

		JPanel panelInput = new JPanel(new GridBagLayout());
		panelCenter.add(panelInput);

		JScrollPane jSPVerify = new JScrollPane(this.txtVerify);
		panelInput.add(labelName, GM.getGBC(0, 0));
		panelInput.add(this.cmbName, GM.getGBC(0, 1, true));
		panelInput.add(labelUrl, GM.getGBC(1, 0));
		panelInput.add(this.cmbUrl, GM.getGBC(1, 1, true));
		panelInput.add(this.labelVerify, GM.getGBC(2, 0));
		panelInput.add(jSPVerify, GM.getGBC(2, 1, true, true));
		panelInput.add(labelTimeout, GM.getGBC(3, 0));
		panelInput.add(spinTimeout, GM.getGBC(3, 1, true));
		GridBagConstraints gbc = GM.getGBC(4, 0, true);
		gbc.gridwidth = 2;
		JPanel panelCB = new JPanel(new FlowLayout());
		panelCB.add(chkSaveVerify);
		panelCB.add(chkAutoLogin);
		panelInput.add(panelCB, gbc);

		JLabel labelLogo = new JLabel();
		boolean isLongLogo = false;
		if(productImage!=null){
			Image image = productImage.getImage();
			int w = productImage.getIconWidth();
			int h = productImage.getIconHeight();
			// A logo more than twice as wide as it is tall goes across the top at width 430; any
			// other logo has its longer side fitted to 150 and sits on the left. For example,
			// 600x200 becomes 430x143, and 300x200 becomes 150x100.
			isLongLogo = w * 1d / h > 2;
			if(isLongLogo){
				image = image.getScaledInstance(430, (int)(430d * h / w), Image.SCALE_SMOOTH);
			}else{
				if(w > h){
					image = image.getScaledInstance(150, (int)(150 * (h * 1d / w)), Image.SCALE_SMOOTH);
				}else{
					image = image.getScaledInstance((int)(150 * (w * 1d / h)), 150, Image.SCALE_SMOOTH);
				}
			}
			labelLogo = new JLabel(new ImageIcon(image));
		}else{
			labelLogo = new JLabel();
		}
		
		if(isLongLogo){
			panelCenter.add(labelLogo, BorderLayout.NORTH);
			this.setSize(500, 320);
		}else{
			panelCenter.add(labelLogo, BorderLayout.WEST);
			this.setSize(500, 180);
		}
		// Title-bar closing goes through the same path as cancel, minus setting the option.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		spinTimeout.setValue(timeout == null ? 0 : timeout);

		cmbUrl.setEditable(true);
		cmbName.setEditable(true);

		// The first entry is preselected only when at least one server was loaded; this happens
		// before the listener is added, so it does not call showServer.
		this.cmbUrl.setListData(urls);
		if (serverCount > 0) {
			this.cmbUrl.setSelectedIndex(0);
		}
		this.cmbUrl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updatingSelection) {
					return;
				}
				int index = cmbUrl.getSelectedIndex();
				showServer(index);
			}
		});

		this.cmbName.setListData(names);
		if (serverCount > 0) {
			this.cmbName.setSelectedIndex(0);
		}
		// Choosing a remembered name fills the URL, verify text and checkboxes from the same slot.
		this.cmbName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = cmbName.getSelectedIndex();
				showServer(index);
			}
		});

		// Repeats showServer's checkbox and verify logic for slot 0, because the preselection
		// above ran before the listeners existed.
		String verify = verifys[0];
		boolean auto = autos[0];
		boolean saveVerify = saveverifys[0];
		if(saveVerify){
			chkSaveVerify.setSelected(true);
			txtVerify.setText(verify);
		}
		if (auto) {
			chkAutoLogin.setSelected(true);
			chkSaveVerify.setSelected(true);
			txtVerify.setText(verify);
		}

		// The dialog handles both buttons and both checkboxes in actionPerformed.
		btnLogin.addActionListener(this);
		btnCancel.addActionListener(this);
		chkAutoLogin.addActionListener(this);
		chkSaveVerify.addActionListener(this);

		// Enter in either combo editor is consumed and only moves focus to the login button, so
		// typing a value never starts a login by itself.
		KeyAdapter ka = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					try {
						e.consume();
						btnLogin.requestFocusInWindow();
					} catch (Exception e1) {
					}
				}
			}
		};
		this.cmbName.getEditor().getEditorComponent().addKeyListener(ka);
		this.cmbUrl.getEditor().getEditorComponent().addKeyListener(ka);
		
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				btnLogin.requestFocusInWindow();
			}
		});
	}

	/**
	 * Exceptions thrown by login are shown here; on success, login has already closed the dialog
	 * as needed.
	 */
	public void loginAction() {
		boolean valid = false;
		try {
			valid = login();
		} catch (Exception e) {
			GM.showException(this, e, true, icon);
			return;
		}
		if (valid) {
		}
	}

	/**
	 * The two checkboxes keep the rule that auto-login implies saving the verify text: checking
	 * auto also checks save, and unchecking save also unchecks auto.
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();

		if (c == this.btnLogin) {
			loginAction();
		} else if (c == this.btnCancel) {
			option = JOptionPane.CANCEL_OPTION;
			closeDialog();
		} else if (c == this.chkAutoLogin) {
			if (chkAutoLogin.isSelected()) {
				chkSaveVerify.setSelected(true);
			}
		} else if (c == this.chkSaveVerify) {
			if (!chkSaveVerify.isSelected()) {
				chkAutoLogin.setSelected(false);
			}
		}
	}

	
}
