/*
 * Extends the about dialog with licence details read from SplEditorSE. A check-update button is
 * always added, and it starts UpdateManager.checkUpdate at most once at a time. When dispSN is
 * true, the dialog also shows expiration and service-period rows, a clickable download-address
 * label and a user banner whose text depends on the sign and IP checks. Construction sets dispSN
 * and then runs init() and initSE(). The overridden layout and loadMessage hooks all return early
 * when dispSN is false, so the dialog then keeps only the base version information.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.app.common.AppUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;
import com.quatafen.ide.spl.update.UpdateManager;
import com.quatafen.util.Variant;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * About dialog with serial number, service and update information
 *
 */
public class DialogAboutSE extends DialogAbout {

	private static final long serialVersionUID = 1L;

	private JLabel labelExpDate1 = new JLabel(IdeCommonMessage.get()
			.getMessage("dialogabout.expdate")); // SN: 序列号有效期:
	private JLabel labelExpDate2 = new JLabel(); // SN: 序列号有效期:
	private JLabel labelServiceDate1 = new JLabel(IdeSplSEMessage.get()
			.getMessage("dialogaboutse.serviceexp")); // SN: 服务期限:
	private JLabel labelServiceDate2 = new JLabel(); // SN: 服务期限:
	private JLabel labelDownload1 = new JLabel(IdeCommonMessage.get()
			.getMessage("dialogabout.download")); // SN: 下载最新版本:
	private JLabel labelDownload2 = new JLabel(); // SN: 下载地址
	private JLabel labelUser2 = new JLabel(IdeCommonMessage.get().getMessage(
			"dialogabout.defisv")); // SN: 用户名

	private JButton jBCheckUpdate = new JButton(IdeCommonMessage.get()
			.getMessage("menu.help.update")); // 检查更新
	
	/**
	 * When false, initSE stops after wiring the update button, and every overridden hook leaves
	 * the superclass layout and text unchanged.
	 */
	public boolean dispSN=false;

	/**
	 * Constructor
	 * @param dispSN true if not only show version, but SN info
	 */
	public DialogAboutSE(boolean dispSN) {
		// Uses the application frame both as owner and as the source of the edition name.
		this(GV.appFrame, GV.appFrame.getProductName(), dispSN);
	}

	public DialogAboutSE(JFrame frame, String editionName,boolean dispSN) {
		super(frame, editionName);
		// Assigned before init() and initSE() because initSE reads it to decide whether to style
		// the download label and enlarge the dialog.
		this.dispSN=dispSN;
		init();
		initSE();
	}

	/**
	 * 改变检查更新按钮的可见状态。
	 * @param isVisible
	 */
	public void setCheckUpdateVisible(boolean isVisible){
		// Visibility and enabled state are set together, overriding the UpdateManager.canUpdate()
		// result applied in initSE.
		jBCheckUpdate.setVisible(isVisible);
		jBCheckUpdate.setEnabled(isVisible);
	}

	/**
	 * Check if update available for download
	 */
	protected void checkUpdate() {
		// Errors are shown in a dialog with the logo and an update-error prefix instead of being
		// thrown to the button handler.
		try {
			String productId = GMSplSE.getServiceProductId();
			UpdateManager.checkUpdate(this, false, productId, productName);
		} catch (Exception e) {
			GM.showException(this, e, true, GM.getLogoImage(this, true),
					IdeSplMessage.get().getMessage("spl.updateerrorpre"));
		}
	}

	/**
	 * Close the dialog
	 */
	protected void closeDialog() {
		// A pending update runnable is destroyed before the window closes.
		if (cuThread != null) {
			AppUtil.destroyThread(cuThread);
		}
		super.closeDialog();
	}

	/**
	 * Holds the update runnable between the click and the end of its run; the runnable's finally
	 * block resets it to null.
	 */
	private Thread cuThread = null;
	/**
	 * Guards against stacking update checks: a click while this is true is ignored, and it is
	 * cleared in the runnable's finally block even when checkUpdate fails.
	 */
	protected boolean isChecking = false;
	/**
	 * 界面中的按钮
	 */
	private void initSE() {
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// 设置默认的按钮，cancel为esc的快捷键
				GM.setDialogDefaultButton(DialogAboutSE.this, jBClose, jBClose);

			}
		});

		//添加检查最新版本按钮。
		jBCheckUpdate.setMnemonic('U');
		jPButton.add(jBCheckUpdate, 0);
		// The button is always added but starts disabled when UpdateManager reports that updates
		// are unavailable.
		boolean canUpdate = UpdateManager.canUpdate();
		jBCheckUpdate.setEnabled(canUpdate);
		jBCheckUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(isChecking){
					return;
				}
				isChecking = true;
				cuThread = new Thread() {
					public void run() {
						try {
							checkUpdate();
						} finally {
							isChecking = false;
							cuThread = null;
						}
					}
				};
				// The Thread is used only as a Runnable here, so invokeLater runs checkUpdate
				// later on the event dispatch thread rather than starting a new thread.
				SwingUtilities.invokeLater(cuThread);
			}
		});

		if(!dispSN){
			return;
		}
		labelDownload2.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		labelDownload2.setForeground(FORE_COLOR);
		labelDownload2.setBorder(null);
		labelDownload2.setFont(URL_FONT);
		labelDownload2.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a left click opens the download address; other buttons are ignored.
				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				try {
					GM.browse(labelDownload2.getText());
				} catch (Exception e1) {
					GM.showException(DialogAboutSE.this, e1);
				}
			}
		});

		int dialogHeight = DIALOG_HEIGHT;
		// Adds 80 pixels (25 + 55) for the user banner when the edition is free or trial or the
		// licence check fails, so a 300-pixel base height would become 380.
		if (SplEditorSE.isFree() || SplEditorSE.isTrial() || !isSnReallyValid()) {
			// 为用户信息标签留出空间
			dialogHeight += 25 + 55;
		}

		setSize(DIALOG_WIDTH, dialogHeight);
		GM.centerWindow(this);
	}

	/**
	 * Turns any exception from the sign check into false, so the dialog still opens when that
	 * check fails.
	 */
	private boolean isSignMatched(){
		try{
			return SplEditorSE.isSignMatched();
		}catch(Exception x){
			return false;
		}
	}

	/**
	 * checkIP signals a mismatch only by throwing, so a normal return counts as a match.
	 */
	private boolean isIpMatched(){
		try{
			SplEditorSE.checkIP();
			return true;
		}catch(Exception x){
			return false;
		}
	}

	/**
	 * Valid only when both the sign and the IP checks pass.
	 */
	private boolean isSnReallyValid(){
		if(!isSignMatched()){
			return false;
		}
		if(!isIpMatched()){
			return false;
		}
		return true;
	}

	/**
	 * 看标签2是否要显示用户信息
	 */
	private boolean needLabelUser2(){
		// Returns false only for a valid licence that is none of free, trial, sale or
		// subscription.
		if(!isSnReallyValid()){
			return true;
		}
		if(SplEditorSE.isFree()){
			return true;
		}
		if(SplEditorSE.isTrial()){
			return true;
		}
		if(SplEditorSE.isSale()){
			return true;
		}
		if(SplEditorSE.isSubs()){
			return true; //在订阅的情况下会显示SN
		}
		return false;
	}

	/**
	 * 布置中间
	 */
	@Override
	protected int placeCenter() {
		int y = super.placeCenter();
		if(!dispSN){
			return y;
		}
		if (needLabelUser2()) {
			labelUser2.setFont(new Font("Dialog", Font.PLAIN, 14));
			labelUser2.setForeground(GM.getForeColor());
			labelUser2.setHorizontalAlignment(JLabel.CENTER);
			labelUser2.setBorder(BorderFactory.createEtchedBorder());
			// The banner is 30 pixels high, and y then advances 36, leaving a 6-pixel gap before
			// whatever the caller places next.
			panelTop.add(labelUser2, new FreeConstraints(10, y, DIALOG_WIDTH - 30,
					30));
			y += 36;
		}
		return y;
	}

	@Override
	protected void placeLogo() {
		super.placeLogo();
		if(!dispSN){
			return;
		}
		// The value column starts right after the caption column; y1 is the shared vertical cursor
		// that advances 25 for each added row.
		int x2 = x1 + getTopLabel1Width();
		final int LABEL1_WIDTH = -1;
		final int LABEL2_WIDTH = -1;

		// Free editions get no expiration row; only sale and subscription editions get the service
		// row.
		if (!SplEditorSE.isFree()) {
			y1 += 25;
			panelTop.add(labelExpDate1, new FreeConstraints(x1, y1, LABEL1_WIDTH,
					-1));
			panelTop.add(labelExpDate2, new FreeConstraints(x2, y1, LABEL2_WIDTH,
					-1));

		}
		if (SplEditorSE.isSale() || SplEditorSE.isSubs()) {
			y1 += 25;
			panelTop.add(labelServiceDate1, new FreeConstraints(x1, y1, LABEL1_WIDTH, -1));
			panelTop.add(labelServiceDate2, new FreeConstraints(x2, y1, LABEL2_WIDTH, -1));

		}
	}

	@Override
	protected void placeBottom(int x1, int x2, int y1) {
		if(!dispSN){
			return;
		}
		panelTop.add(labelDownload1, new FreeConstraints(x1, y1, -1, -1));
		panelTop.add(labelDownload2, new FreeConstraints(x2, y1, -1, -1));
	}

	@Override
	protected void placeLongLogo() {
		super.placeLongLogo();
		if(!dispSN){
			return;
		}
		// Unlike placeLogo, the value column here has a fixed width of 200.
		final int LABEL1_WIDTH = getTopLabel1Width();
		final int LABEL2_WIDTH = 200;
		// EXP DATE:
		if (!SplEditorSE.isFree()) {
			y1 += 25;
			panelTop.add(labelExpDate1, new FreeConstraints(x1, y1, LABEL1_WIDTH,
					-1));
			panelTop.add(labelExpDate2, new FreeConstraints(x1 + LABEL1_WIDTH, y1, LABEL2_WIDTH,
					-1));
		}
		if (SplEditorSE.isSale() || SplEditorSE.isSubs()) {
			y1 += 25;
			panelTop.add(labelServiceDate1, new FreeConstraints(x1, y1, LABEL1_WIDTH, -1));
			panelTop.add(labelServiceDate2, new FreeConstraints(x1 + LABEL1_WIDTH, y1, LABEL2_WIDTH, -1));
		}
	}

	/**
	 * 加载标签信息
	 */
	@Override
	protected void loadMessage() {
		super.loadMessage();
		if(!dispSN){
			return;
		}
		long expTime = SplEditorSE.getExpiration();
		String expDate;
		// A positive expiration time is formatted as yyyy-MM-dd; zero or a negative value shows
		// the "forever" text.
		if (expTime > 0) {
			if (expTime == 0) {
				expDate = "";
			} else {
				expDate = Variant.format(new Date(expTime), "yyyy-MM-dd");
			}
		} else {
			expDate = IdeCommonMessage.get().getMessage("dialogabout.expforever"); // 永久
		}
		// For a sale licence the expiration row always reads "forever" and the expiration time
		// appears as the service deadline; otherwise both rows show the same date.
		if (SplEditorSE.isSale()) {
			labelExpDate2.setText(IdeCommonMessage.get().getMessage("dialogabout.expforever")); // 永久
			labelServiceDate2.setText(expDate);
		} else {
			labelExpDate2.setText(expDate);
			labelServiceDate2.setText(expDate);
		}
		labelDownload2.setText(GMSplSE.getDownloadUrl());

		boolean signOk=isSignMatched();
		boolean ipOk=isIpMatched();

		// A sign mismatch takes priority over every other case; && binds tighter than ||, so the
		// next branch means trial, or subscription with isSign0.
		if(!signOk){
			labelUser2.setText("<html>"+SplEditorSE.getSignNotMatchedMessage()+"</html>");
		}else if (SplEditorSE.isTrial() || SplEditorSE.isSubs() && SplEditorSE.isSign0()) {
			//试用版或无SN
			if(!ipOk){
				labelUser2.setText(IdeSplSEMessage.get().getMessage("dialogaboutse.nosn"));
			}else{
				labelUser2.setText(IdeSplSEMessage.get().getMessage("sn.trialsn"));
			}
		} else if (!SplEditorSE.isFree() && ipOk) {
			if (SplEditorSE.isSale() || SplEditorSE.isSubs() && !SplEditorSE.isSign0()) {
				try {
					// If neither sale nor subscription without isSign0 applies here, the banner
					// keeps its constructor text.
					labelUser2.setText(SplEditorSE.getUserInfoContent());
				} catch (Exception e2) {
					labelUser2.setText("<html>"+SplEditorSE.getSignNotMatchedMessage()+"</html>");
				}
			}
		}else{
			labelUser2.setText(IdeSplSEMessage.get().getMessage("dialogaboutse.nosn"));
		}

		String labelProduct = LABEL_EXT;
		// Product 4 selects LABEL_DESK, and product 6 selects LABEL_ENT or, when isNoIDE is true,
		// LABEL_ENT_LITE; any other value keeps LABEL_EXT.
		switch (SplEditorSE.getProduct()) {
		case 4: // 桌面版
			labelProduct = LABEL_DESK;
			break;
		case 6: // 企业版
			if (SplEditorSE.isNoIDE()) { //无IDE
				labelProduct = LABEL_ENT_LITE;
			} else {
				labelProduct = LABEL_ENT;
			}
			break;
		}
		labelProductEdition2.setText(labelProduct);
	}

	@Override
	protected boolean isEditionVisible() {
		// The edition line is hidden for free editions.
		return !SplEditorSE.isFree();
	}

}
