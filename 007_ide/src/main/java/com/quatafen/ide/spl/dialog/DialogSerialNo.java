/*
 * Shows a dialog for entering a serial number and, in edit mode, the current license's expiry and
 * service dates. Every constructor funnels into dialogInit, which stores showPrompt, sets the
 * icon, builds the layout in init, and then sizes and centers the window. On OK, okAction hands
 * the text to the subclass's updateSerialNo. Success shows a confirmation and, in edit mode,
 * reloads the dates through loadSNMessage, while an exception's message goes to the red label.
 * Subclasses must implement updateSerialNo and getDownloadUrl.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;
import com.quatafen.util.Variant;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.sql.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 输入序列号
 *
 */
public abstract class DialogSerialNo extends RQDialog {
	/**
	 * 版本号
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 对话框宽度
	 */
	private static final int DIALOG_WIDTH = 500;

	/**
	 * 对话框高度
	 */
	private static final int DIALOG_HEIGHT = 150;

	/**
	 * 构造函数
	 *
	 * @param parent
	 *            Frame
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 */
	public DialogSerialNo(Frame parent, String serialNo, String message,
			Image image) {
		this(parent, serialNo, message, image, false);
	}

	/**
	 * 构造函数
	 *
	 * @param parent
	 *            Frame
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 * @param isEdit
	 *            是否编辑
	 */
	public DialogSerialNo(Frame parent, String serialNo, String message,
			Image image, boolean isEdit) {
		this(parent, serialNo, message, image, isEdit, false);
	}

	public DialogSerialNo(Frame parent, String serialNo, String message,
			Image image, boolean isEdit, boolean showPrompt) {
		// DIALOG_WIDTH and DIALOG_HEIGHT only seed the base dialog; dialogInit resizes it
		// afterwards from getDialogWidth and getDialogHeight.
		super(parent, IdeCommonMessage.get().getMessage("dialogserialno.title"),
				DIALOG_WIDTH, DIALOG_HEIGHT);
		dialogInit(serialNo, message, image, isEdit, showPrompt);
	}

	/**
	 * 构造函数
	 *
	 * @param parent
	 *            Dialog
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 */
	public DialogSerialNo(Dialog parent, String serialNo, String message,
			Image image) {
		this(parent, serialNo, message, image, false);
	}

	/**
	 * 构造函数
	 *
	 * @param parent
	 *            Dialog
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 * @param isEdit
	 *            是否编辑
	 */
	public DialogSerialNo(Dialog parent, String serialNo, String message,
			Image image, boolean isEdit) {
		this(parent, serialNo, message, image, isEdit, false);
	}

	/**
	 * 构造函数
	 *
	 * @param parent
	 *            Dialog
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 * @param isEdit
	 *            是否编辑
	 * @param showPrompt
	 *            是否显示提示
	 */
	public DialogSerialNo(Dialog parent, String serialNo, String message,
			Image image, boolean isEdit, boolean showPrompt) {
		super(parent, IdeCommonMessage.get().getMessage("dialogserialno.title"),
				DIALOG_WIDTH, DIALOG_HEIGHT);
		dialogInit(serialNo, message, image, isEdit, showPrompt);
	}

	/**
	 * 设置自由模式可见
	 *
	 * @param isVisible
	 *            是否可见
	 */
	public void setFreeModeVisible(boolean isVisible) {
		// Both the enabled state and the visibility follow the flag; the cancel button is only
		// placed in the layout when showPrompt was true.
		jBCancel.setEnabled(isVisible);
		jBCancel.setVisible(isVisible);
	}

	/**
	 * 对话框初始化
	 *
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param image
	 *            图标
	 * @param isEdit
	 *            是否编辑
	 * @param showPrompt
	 *            是否显示提示
	 */
	private void dialogInit(String serialNo, String message, Image image,
			boolean isEdit, boolean showPrompt) {
		try {
			// showPrompt must be set before init and getDialogHeight run, because both read it to
			// decide the layout and the height.
			this.showPrompt = showPrompt;
			if (image != null) {
				this.setIconImage(image);
			}
			init(serialNo, message, isEdit);
			setSize(getDialogWidth(), getDialogHeight());
			GM.centerWindow(this);
		} catch (Exception e) {
			GM.showException(this, e);
		}
	}

	/**
	 * 获得对话框宽度
	 *
	 * @return int 宽度
	 */
	private int getDialogWidth() {
		// The starting value is always overwritten: 480 for Chinese, 530 otherwise.
		int width = DIALOG_WIDTH;
		if (GM.isChineseLanguage()) {
			width = 480;
		} else {
			width = 530;
		}
		return width;
	}

	/**
	 * 获得对话框高度
	 *
	 * @return int 高度
	 */
	private int getDialogHeight() {
		int height = DIALOG_HEIGHT;
		// The extra 20 pixels (155 versus 135) make room for the row holding the prompt checkbox
		// and cancel button.
		if (showPrompt) {
			height = 155;
		} else {
			height = 135;
		}
		return height;
	}

	/**
	 * 更新序列号
	 *
	 * @param serialNo
	 *            序列号
	 * @throws Exception
	 */
	public abstract void updateSerialNo(String serialNo) throws Exception;

	/**
	 * 获得下载地址
	 *
	 * @return String 下载地址
	 */
	public abstract String getDownloadUrl();

	/**
	 * 是否编辑状态
	 */
	protected boolean isEdit = false;

	/**
	 * 是否显示提示
	 */
	protected boolean showPrompt = false;

	/**
	 * 设置跳过按钮
	 */
	public void setSkipButton() {
	}

	/**
	 * 获得序列号
	 *
	 * @return String 序列号
	 */
	public String getSerialNo() {
		return jTFSerialNo.getText();
	}

	/**
	 * 是否序列号提示
	 *
	 * @return boolean 是否允许
	 */
	public boolean isSNPrompt() {
		// Returns true when the checkbox is cleared; init sets its selection from
		// ConfigOptions.bSNPrompt.
		return !jCBPrompt.isSelected();
	}

	/**
	 * OK 事件响应
	 */
	protected boolean okAction(ActionEvent e) {
		// Returns true only after a successful update outside edit mode. In edit mode it refreshes
		// the date labels and returns false, and any exception from updateSerialNo also returns
		// false.
		String serialNo = jTFSerialNo.getText();
		try {
			updateSerialNo(serialNo);
			// Clears any earlier error message before the confirmation appears.
			label.setText(" ");
			JOptionPane.showMessageDialog(this, IdeCommonMessage.get()
					.getMessage("dialogserialno.setsn"));
			if (!isEdit) {
				return true;
			}
			loadSNMessage();
			return false;
		} catch (Exception ex) {
			setMessage(ex.getMessage());
			// In edit mode all four date labels are hidden, so only the error message remains.
			if (isEdit) {
				labelExpDate1.setVisible(false);
				labelExpDate2.setVisible(false);
				labelServiceDate1.setVisible(false);
				labelServiceDate2.setVisible(false);
			}
			return false;
		}
	}

	/**
	 * 设置消息
	 *
	 * @param message
	 *            消息
	 */
	private void setMessage(String message) {
		// Multi-line text becomes HTML so the JLabel shows the line breaks. \r\n is replaced
		// before \n so no carriage return is left; for example "a\r\nb" becomes
		// "<html>a<br>b</html>". Single-line and null messages pass through unchanged.
		if (message != null && message.indexOf("\n") > -1) {
			message = message.replaceAll("\r\n", "<br>");
			message = message.replaceAll("\n", "<br>");
			message = "<html>" + message + "</html>";
		}
		label.setText(message);
	}

	/**
	 * 初始化
	 *
	 * @param serialNo
	 *            序列号
	 * @param message
	 *            消息
	 * @param isEdit
	 *            是否编辑
	 */
	private void init(String serialNo, String message, boolean isEdit) {
		this.isEdit = isEdit;
		jTFSerialNo.setText(serialNo);
		jBOK.setText(IdeSplSEMessage.get().getMessage(
				"dialogserialno.buttonset"));
		jBOK.setMnemonic('S');
		jBCancel.setText(IdeSplSEMessage.get().getMessage("button.usefree"));
		jBCancel.setMnemonic('F');
		// A null message becomes a single space, so setMessage always receives text.
		if (message == null) {
			message = " ";
		}
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setForeground(GM.getRedColor());
		setMessage(message);
		// panelSouth is removed so the OK and cancel buttons sit inside the center grid instead.
		getContentPane().remove(panelSouth);
		// Grid rows: row 0 holds the title, serial field and OK; row 1 holds the prompt checkbox
		// and cancel when showPrompt is set; rows 2 and 3 hold the expiry and service dates in
		// edit mode; row 5 holds the message label spanning three columns.
		panelCenter.setLayout(new GridBagLayout());
		panelCenter.add(new JLabel(IdeCommonMessage.get().getMessage(
				"dialogserialno.title")), GM.getGBC(0, 0, false, false, 10, 8));
		panelCenter.add(jTFSerialNo, GM.getGBC(0, 1, true, false, 0));
		panelCenter.add(jBOK, GM.getGBC(0, 2, false, false, 8));
		if (showPrompt) {
			panelCenter.add(jCBPrompt, GM.getGBC(1, 0));
			panelCenter.add(jBCancel, GM.getGBC(1, 2));
		}
		if (isEdit) {
			panelCenter.add(labelExpDate1, GM.getGBC(2, 0, false, false,
					GridBagConstraints.EAST));
			panelCenter.add(labelExpDate2, GM.getGBC(2, 1, true));
			panelCenter.add(labelServiceDate1, GM.getGBC(3, 0, false, false,
					GridBagConstraints.EAST));
			panelCenter.add(labelServiceDate2, GM.getGBC(3, 1, true));

			// Fills the date labels right after they are added, so they show current values when
			// the dialog opens.
			loadSNMessage();
		}
		GridBagConstraints gbc = GM.getGBC(5, 0, true, true, 0, 0);
		gbc.gridwidth = 3;
		label.setVerticalAlignment(SwingConstants.TOP);
		panelCenter.add(label, gbc);
		jCBPrompt.setSelected(ConfigOptions.bSNPrompt);
	}

	/**
	 * 获得到期时间
	 *
	 * @return long 到期时间
	 */
	protected long getExpiration() {
		// Delegates to SplEditorSE, as isSale, isSubs and isFree do; because these are protected,
		// subclasses can override them to supply license data.
		return SplEditorSE.getExpiration();
	}

	/**
	 * 是否销售版
	 *
	 * @return boolean 是否销售
	 */
	protected boolean isSale() {
		return SplEditorSE.isSale();
	}

	/**
	 * 是否订阅版
	 *
	 * @return boolean 是否订阅版
	 */
	protected boolean isSubs() {
		return SplEditorSE.isSubs();
	}

	/**
	 * 是否自由版
	 *
	 * @return boolean 是否自由版
	 */
	protected boolean isFree() {
		return SplEditorSE.isFree();
	}

	/**
	 * 加载序列号消息（设置到期时间，维护到期时间）
	 */
	protected void loadSNMessage() {
		// Any positive value is formatted as yyyy-MM-dd; zero or a negative value uses the forever
		// message instead.
		long expTime = getExpiration();
		String expDate;
		if (expTime > 0) {
			if (expTime == 0) {
				expDate = "";
			} else {
				expDate = Variant.format(new Date(expTime), "yyyy-MM-dd");
			}
		} else {
			expDate = IdeCommonMessage.get().getMessage(
					"dialogabout.expforever");
		}
		// For a sale license the expiry label always shows the forever text and the computed date
		// goes to the service label; every other license shows the same date in both.
		if (isSale()) {
			labelExpDate2.setText(IdeCommonMessage.get().getMessage(
					"dialogabout.expforever"));
			labelServiceDate2.setText(expDate);
		} else {
			labelExpDate2.setText(expDate);
			labelServiceDate2.setText(expDate);
		}

		// Expiry labels are hidden for a free license; service labels appear only for sale or
		// subscription licenses.
		boolean expVisible = !isFree();
		labelExpDate1.setVisible(expVisible);
		labelExpDate2.setVisible(expVisible);
		boolean serviceVisible = isSale() || isSubs();
		labelServiceDate1.setVisible(serviceVisible);
		labelServiceDate2.setVisible(serviceVisible);
	}

	// 消息标签
	private JLabel label = new JLabel();
	// 序列号输入框
	private JTextField jTFSerialNo = new JTextField();
	private JLabel labelExpDate1 = new JLabel(IdeCommonMessage.get()
			.getMessage("dialogabout.expdate")); // 到期时间
	private JLabel labelExpDate2 = new JLabel();
	private JLabel labelServiceDate1 = new JLabel(IdeCommonMessage.get()
			.getMessage("dialogabout.servicedate")); // 维护到期时间
	private JLabel labelServiceDate2 = new JLabel();
	private JCheckBox jCBPrompt = new JCheckBox(IdeSplSEMessage.get()
			.getMessage("dialogserialno.noprompt")); // 下次不再提示
}
