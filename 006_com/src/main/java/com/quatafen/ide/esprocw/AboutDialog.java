/*
 * Shows the command window's about box. Its title is the product name when the owner is an
 * AppFrame and the window title otherwise, and its logo comes from RalbetixW.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.spl.dialog.DialogAbout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * 命令窗口的关于对话框：产品名称和发布日期取自主窗口
 */
public class AboutDialog extends DialogAbout {
	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame frame) {
		super(frame, frame instanceof AppFrame ? ((AppFrame) frame).getProductName() : frame.getTitle());
		init();
	}

	protected ImageIcon getLogoImageIcon() {
		return RalbetixW.getLogoImage();
	}
}
