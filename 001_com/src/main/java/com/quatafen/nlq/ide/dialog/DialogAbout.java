/*
 * Builds the About dialog on the shared base dialog, supplying the application frame's product
 * name, release date and logo through overridden hooks. The base layout calls placeCenter, which
 * adds a bordered partner label and returns the position below it. loadMessage then fills that
 * label, and initWindow enlarges, centers and wires the dialog after init.
 */
package com.quatafen.nlq.ide.dialog;

import com.brirotec.report.base.tool.GM;
import com.quatafen.app.common.AppUtil;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * 关于对话框
 */
public class DialogAbout extends com.quatafen.ide.spl.dialog.DialogAbout {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts with the default partner text; loadMessage overwrites it.
	 */
	private JLabel isvLabel = new JLabel(IdeCommonMessage.get().getMessage(
			"dialogabout.defisv"));

	private Thread checkThread = null;
	protected boolean isChecking = false;

	public DialogAbout() {
		super(GVQuery.appFrame, GVQuery.appFrame.getProductName());
		init();
		initWindow();
	}

	protected String getReleaseDate() {
		return GVQuery.appFrame.getReleaseDate();
	}

	protected ImageIcon getLogoImageIcon() {
		return GMQuery.getLogoImage(this, false);
	}

	@Override
	protected void closeDialog() {
		// The thread is only passed on when one exists; the base close runs either way.
		if (checkThread != null) {
			AppUtil.destroyThread(checkThread);
		}
		super.closeDialog();
	}

	private void initWindow() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				GMQuery.setDialogDefaultButton(// 设置缺省按钮
						DialogAbout.this, jBClose, jBClose);
			}
		});

		// The extra 55 pixels cover the 36 that placeCenter adds for the partner label.
		int dialogHeight = DIALOG_HEIGHT + 55;
		this.setSize(DIALOG_WIDTH, dialogHeight);
		GMQuery.centerWindow(this);
	}

	protected int getBottomLabel1Width() {
		return GMQuery.isChineseLanguage() ? 80 : 140;
	}

	@Override
	protected int placeCenter() {
		int y = super.placeCenter();

		// 合作伙伴
		isvLabel.setFont(new java.awt.Font("Dialog", 0, 14));
		isvLabel.setForeground(Color.black);
		isvLabel.setHorizontalAlignment(SwingConstants.CENTER);
		isvLabel.setBorder(BorderFactory.createEtchedBorder());
		panelTop.add(isvLabel, new FreeConstraints(10, y, DIALOG_WIDTH - 30, 30));
		// Advances past the 30-high label plus a 6-pixel gap, so later content starts below it.
		y += 36;

		return y;
	}

	@Override
	protected void loadMessage() {
		super.loadMessage();

		String isv = null;
		// A failing lookup is swallowed and leaves isv null, so the default text is shown.
		try {
			isv = GM.getISV();
		} catch (Exception ex) {
		}
		if (StringUtils.isValidString(isv)) {
			// The html wrapper makes Swing render the text as HTML.
			isvLabel.setText("<html>" + isv + "</html>");
		} else {
			isvLabel.setText("<html>" + IdeCommonMessage.get().getMessage("dialogabout.defisv") + "</html>");
		}
	}
}
