/*
 * Provides an abstract Swing dialog for entering a serial number, which subclasses apply through
 * updateSerialNo. Every constructor funnels into dialogInit, which records the prompt flag, builds
 * the layout in init, then sizes and centres the window. The prompt flag must be set first because
 * init reads it to decide whether the no-prompt checkbox and the free-use button appear. In edit
 * mode the dialog also shows expiry and service dates, which loadSNMessage fills from license
 * queries that subclasses may override; these dates are refreshed after each successful OK.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * 修改序列号对话框
 * 
 */
public abstract class DialogSerialNo extends RQDialog {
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
	 * @param serialNo
	 *            旧的序列号
	 * @param message
	 *            提示消息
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
	 * @param serialNo
	 *            旧的序列号
	 * @param message
	 *            提示消息
	 * @param image
	 *            图标
	 */
	public DialogSerialNo(Frame parent, String serialNo, String message,
			Image image, boolean isEdit) {
		this(parent, serialNo, message, image, isEdit, false);
	}

	/**
	 * 构造函数
	 * 
	 * @param serialNo
	 * @param message
	 * @param image
	 * @param isEdit
	 * @param snPromptEnabled
	 *            是否可选序列号提示
	 */
	public DialogSerialNo(Frame parent, String serialNo, String message,
			Image image, boolean isEdit, boolean snPromptEnabled) {
		// The base size passed here is replaced by setSize in dialogInit once the language and
		// edit mode are known.
		super(parent, IdeCommonMessage.get().getMessage(
				"dialogserialno.title"), DIALOG_WIDTH, DIALOG_HEIGHT);
		dialogInit(serialNo, message, image, isEdit, snPromptEnabled);
	}

	/**
	 * 构造函数
	 * 
	 * @param serialNo
	 *            旧的序列号
	 * @param message
	 *            提示消息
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
	 * @param serialNo
	 *            旧的序列号
	 * @param message
	 *            提示消息
	 * @param image
	 *            图标
	 */
	public DialogSerialNo(Dialog parent, String serialNo, String message,
			Image image, boolean isEdit) {
		this(parent, serialNo, message, image, isEdit, false);
	}

	/**
	 * 构造函数
	 * 
	 * @param serialNo
	 * @param message
	 * @param image
	 * @param isEdit
	 * @param snPromptEnabled
	 *            是否可选序列号提示
	 */
	public DialogSerialNo(Dialog parent, String serialNo, String message,
			Image image, boolean isEdit, boolean snPromptEnabled) {
		super(parent, IdeCommonMessage.get().getMessage(
				"dialogserialno.title"), DIALOG_WIDTH, DIALOG_HEIGHT);
		dialogInit(serialNo, message, image, isEdit, snPromptEnabled);
	}

	/**
	 * 是否显示免费使用按钮
	 * 
	 * @param isVisible
	 */
	public void setFreeModeVisible(boolean isVisible) {
		// jBCancel is relabelled as the free-use button in init and is placed in the button row
		// only when showPrompt is set, so this toggle shows or hides it only in that layout.
		jBCancel.setEnabled(isVisible);
		jBCancel.setVisible(isVisible);
	}

	// 初始化对话框
	private void dialogInit(String serialNo, String message, Image image,
			boolean isEdit, boolean snPromptEnabled) {
		try {
			// Must precede init, which reads showPrompt while laying out the south panel.
			showPrompt = snPromptEnabled;
			if (image != null)
				this.setIconImage(image);
			init(serialNo, message, isEdit);
			// Runs after init because getDialogHeight depends on the isEdit field that init sets.
			setSize(getDialogWidth(), getDialogHeight());
			GM.centerWindow(this);
		} catch (Exception e) {
			// Any failure during setup is reported to the user rather than thrown out of the
			// constructor.
			GM.showException(this, e);
		}
	}

	/**
	 * 取得Dialog窗口的宽度(英文窗口要大一些)
	 * 
	 * @return
	 */
	private int getDialogWidth() {
		// Gives 480 pixels for Chinese UI text and 530 otherwise.
		if (GM.isChineseLanguage())
			return 480;
		return 530;
	}

	/**
	 * 取得Dialog窗口的高度
	 * 
	 * @return
	 */
	private int getDialogHeight() {
		// For example, this gives 170 normally and 215 in edit mode, leaving room for the two date
		// rows.
		int height = 170;
		if (isEdit)
			height += 45;
		return height;
	}

	/**
	 * 更新序列号
	 * 
	 * @param sn
	 *            要保存的序列号
	 */
	public abstract void updateSerialNo(String sn) throws Exception;

	/**
	 * 取得下载地址
	 * @return
	 */
	public abstract String getDownloadUrl();

	/**
	 * 是否为编辑模式
	 */
	protected boolean isEdit = false;
	/**
	 * 是否显示序列号提示
	 */
	protected boolean showPrompt = false;

	/**
	 * 设置跳过按钮，默认不处理
	 */
	public void setSkipButton() {

	}

	/**
	 * 返回序列号
	 * @return
	 */
	public String getSerialNo() {
		return jTFSerialNo.getText();
	}

	/**
	 * 是否提示序列号
	 * @return
	 */
	public boolean isSNPrompt() {
		// The checkbox means do not prompt, so a checked box yields false here.
		return !jCBPrompt.isSelected();
	}

	/**
	 * @see com.quatafen.ide.common.dialog.RQDialog#okAction(java.awt.event.ActionEvent)
	 */
	@Override
	protected boolean okAction(ActionEvent e) {
		String serialNo = jTFSerialNo.getText();
		try {
			// updateSerialNo decides whether the serial is valid: any exception it throws is shown
			// in the red message label, and the result stays false.
			updateSerialNo(serialNo);
			label.setText(" ");
			JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage(
					"dialogserialno.setsn"));
			// Outside edit mode a successful update returns true; in edit mode the date labels are
			// reloaded for the new serial and false is returned instead.
			if (!isEdit)
				return true;
			else {
				loadSNMessage();
				return false;
			}
		} catch (Exception ex) {
			setMessage(ex.getMessage());
			if (isEdit) { // 编辑模式下设置失败时，隐藏日期信息
				labelExpDate1.setVisible(false);
				labelExpDate2.setVisible(false);
				labelServiceDate1.setVisible(false);
				labelServiceDate2.setVisible(false);
			}
			return false;
		}
	}

	/**
	 * 设置消息。如果存在多行则用html的代码显示。
	 * @param message
	 *            显示的消息
	 */
	private void setMessage(String message) {
		if (message != null) {
			// 包括回车。则使用HTML显示
			if (message.indexOf("\n") > -1) {
				message = message.replaceAll("\r\n", "<br>");
				message = message.replaceAll("\n", "<br>");
				message = "<html>" + message + "</html>";
			}
		}
		label.setText(message);
	}

	// 初始化界面
	private void init(String serialNo, String message, boolean isEdit) {
		// Stored before any layout so that getDialogHeight and okAction see the same mode.
		this.isEdit = isEdit;
		jTFSerialNo.setText(serialNo);
		jBOK.setText(IdeSplSEMessage.get().getMessage("dialogserialno.buttonset"));
		jBOK.setMnemonic('S');

		jBCancel.setText(IdeSplSEMessage.get().getMessage("button.usefree"));
		jBCancel.setMnemonic('F');
		// A null message becomes a single space so setMessage always receives text.
		if (message == null)
			message = " ";
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setForeground(GM.getRedColor());
		setMessage(message);

		jBClose.setText(IdeCommonMessage.get().getMessage("button.close"));
		jBClose.setMnemonic('C');
		jBClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// 点击关闭按钮，关闭窗口
				DialogSerialNo.this.closeDialog(JOptionPane.CLOSED_OPTION);
			}
		});

		// Replaces the default south panel contents with a custom row: the optional checkbox on
		// the left and the buttons on the right.
		panelSouth.removeAll();
		panelSouth.setLayout(new BorderLayout());
		panelSouth.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		// The checkbox and the free-use button are added only when showPrompt is set; jBClose and
		// jBOK always appear, in that order.
		if (showPrompt) {
			JPanel promptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,
					5, 5));
			promptPanel.add(jCBPrompt);
			panelSouth.add(promptPanel, BorderLayout.WEST);
			buttonPanel.add(jBCancel);
		}
		buttonPanel.add(jBClose);
		buttonPanel.add(jBOK);
		panelSouth.add(buttonPanel, BorderLayout.EAST);
		// 使各按钮大小一致
		int buttonWidth = Math.max(jBOK.getPreferredSize().width,
				jBClose.getPreferredSize().width);
		if (showPrompt)
			buttonWidth = Math.max(buttonWidth, jBCancel.getPreferredSize().width);
		// All three buttons share the widest preferred width among those shown, together with the
		// OK button's height.
		Dimension buttonSize = new Dimension(buttonWidth, jBOK
				.getPreferredSize().height);
		jBOK.setPreferredSize(buttonSize);
		jBCancel.setPreferredSize(buttonSize);
		jBClose.setPreferredSize(buttonSize);

		panelCenter.setLayout(new GridBagLayout());
		panelCenter.add(new JLabel(IdeCommonMessage.get().getMessage(
				"dialogserialno.title")), GM.getGBC(0, 0, false, false, 10, 8));
		panelCenter.add(jTFSerialNo, GM.getGBC(0, 1, true, false, 8));
		// The date rows occupy grid rows 2 and 3 and are filled immediately from the current
		// license state.
		if (isEdit) {
			panelCenter.add(labelExpDate1, GM.getGBC(2, 0, false, false, 10));
			panelCenter.add(labelExpDate2, GM.getGBC(2, 1, true));

			panelCenter.add(labelServiceDate1,
					GM.getGBC(3, 0, false, false, 10));
			panelCenter.add(labelServiceDate2, GM.getGBC(3, 1, true));
			loadSNMessage();
		}
		// The message label sits in row 4, below everything else, and spans both columns.
		GridBagConstraints gbc = GM.getGBC(4, 0, true, true, 10, 8);
		gbc.gridwidth = 2;
		label.setVerticalAlignment(SwingConstants.TOP);
		panelCenter.add(label, gbc);

		// If the prompt question was answered before, the box shows the stored answer inverted
		// (bSNPrompt true gives unchecked); if it was never asked, the box starts checked.
		boolean selected = ConfigOptions.bSNPromptAsked ? !ConfigOptions.bSNPrompt
				: true;
		jCBPrompt.setSelected(selected);
	}

	/**
	 * 取得过期日期
	 * @return
	 */
	protected long getExpiration() {
		// Protected so that subclasses can supply license data other than SplEditorSE's.
		return SplEditorSE.getExpiration();
	}

	/**
	 * 是否为销售版
	 * @return
	 */
	protected boolean isSale() {
		return SplEditorSE.isSale();
	}

	/**
	 * 是否为订阅版
	 * @return
	 */
	protected boolean isSubs() {
		return SplEditorSE.isSubs();
	}

	/**
	 * 是否为免费版
	 * @return
	 */
	protected boolean isFree() {
		return SplEditorSE.isFree();
	}

	/**
	 * 加载序列号信息
	 */
	protected void loadSNMessage() {
		// A positive value is formatted as yyyy-MM-dd; zero or a negative value shows the
		// never-expires message.
		long expTime = getExpiration();
		String expDate;
		if (expTime > 0) {
			if (expTime == 0) {
				expDate = "";
			} else {
				expDate = Variant.format(new Date(expTime), "yyyy-MM-dd");
			}
		} else {
			expDate = IdeCommonMessage.get().getMessage("dialogabout.expforever");
		}
		// A sale license never expires, but its service period uses the computed date; other
		// licenses show the same date in both rows.
		if (isSale()) {
			labelExpDate2.setText(IdeCommonMessage.get().getMessage(
					"dialogabout.expforever"));
			labelServiceDate2.setText(expDate);
		} else {
			labelExpDate2.setText(expDate);
			labelServiceDate2.setText(expDate);
		}

		boolean expVisible = !isFree();// 免费版不显示过期日期
		labelExpDate1.setVisible(expVisible);
		labelExpDate2.setVisible(expVisible);

		boolean serviceVisible = isSale() || isSubs(); // 销售版与订阅版显示服务保证期
		labelServiceDate1.setVisible(serviceVisible);
		labelServiceDate2.setVisible(serviceVisible);

	}

	/**
	 * 用来显示SN提示信息
	 */
	private JLabel label = new JLabel();

	/**
	 * 输入序列号
	 */
	private JTextField jTFSerialNo = new JTextField();

	/**
	 * 用于显示过期日期的文本信息
	 */
	private JLabel labelExpDate1 = new JLabel(IdeCommonMessage.get().getMessage(
			"dialogabout.expdate"));

	/**
	 * 用于显示过期日期
	 */
	private JLabel labelExpDate2 = new JLabel();

	/**
	 * 用于显示服务日期的文本信息
	 */
	private JLabel labelServiceDate1 = new JLabel(IdeCommonMessage.get().getMessage(
			"dialogabout.servicedate"));

	/**
	 * 用于显示服务日期
	 */
	private JLabel labelServiceDate2 = new JLabel();

	/**
	 * 是否显示序列号提示选项
	 */
	private JCheckBox jCBPrompt = new JCheckBox(IdeSplSEMessage.get().getMessage(
			"dialogserialno.noprompt"));

	/**
	 * 关闭按钮
	 */
	private JButton jBClose = new JButton();

}
