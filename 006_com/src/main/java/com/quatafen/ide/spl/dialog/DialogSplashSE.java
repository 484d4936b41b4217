/*
 * Extends the splash window with a startup check that reports product usage through ServiceUtil
 * and shows its progress in a text field and button laid over the splash image. connectWebsite
 * drives the flow: it builds the message row on first use, tries count, and on success hides the
 * row. When the subclass forces the connection and count fails, it opens a DialogSerialNo, retries
 * recursively after a serial is set, and exits the process otherwise. cancelConnect, reached
 * through the skip button, sets a flag that count checks between attempts.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.ICheckHandler;
import com.quatafen.ide.spl.IDEBase;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.resources.ManageMsg;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public abstract class DialogSplashSE extends DialogSplash {

	private static final long serialVersionUID = 1L;

	public DialogSplashSE(String splashImage) {
		super(splashImage);
	}


	/**
	 * 连接网站累计流量
	 */
	public void connectWebsite(final String productType, final String productName,
			final ICheckHandler handler) {
		if (!needConnectWebsite()) return;
		// When the connection is optional the row gets a skip button; when it is forced, the row
		// gets an exit button.
		boolean canStop = !forceConnectWebsite();
		setMessage(ManageMsg.get().getMessage("update.connect"), canStop);
		// If count fails while skipping is allowed, nothing further happens here and the message
		// stays until the user skips.
		if (!count(productType)) {
			if (!canStop) {
				ImageIcon ii = GMSpl.getLogoImage(this, true);
				DialogSerialNo dsn = new DialogSerialNo(GV.appFrame,
						GV.config.getRalbetixSerialNo(), IdeCommonMessage.get()
								.getMessage("dialogsplash.nointernet",
										productName),
						ii == null ? null : ii.getImage()) {
					private static final long serialVersionUID = 1L;

					@Override
					public void updateSerialNo(String sn) throws Exception {
						GMSplSE.updateSerialNo(sn);
						IDEBase.checkExpirationSystem();
						SplEditorSE.checkNoIDE();
						if (handler != null)
							handler.check();
					}

					@Override
					public String getDownloadUrl() {
						return GMSplSE.getDownloadUrl();
					}
				};
				if (GM.isMacOS())
					dsn.setAlwaysOnTop(true);
				dsn.setVisible(true);
				// OK repeats the whole check with the new serial; any other outcome ends the
				// process.
				if (dsn.getOption() == JOptionPane.OK_OPTION) {
					// 更新序列号后，重新验证是否有网络
					connectWebsite(productType, productName, handler);
				} else {
					System.exit(0);
				}
			}
		} else {
			textMessage.setVisible(false);
			jBExit.setVisible(false);
			refreshImage();
		}
	}

	/**
	 * 返回当前产品是否需要连接网站累计流量
	 * @return
	 */
	public abstract boolean needConnectWebsite();

	/**
	 * 返回当前产品是否需要强制连接网站
	 * @return
	 */
	public abstract boolean forceConnectWebsite();

	/**
	 * 是否已取消连接
	 */
	private boolean isCanceled = false;

	/**
	 * 连接网站
	 * @param productType 
	 * 
	 * @return
	 */
	private boolean count(String productType) {
		// The cancel flag is checked before each attempt so that a skip stops further network
		// calls.
		if (isCanceled) return false;
		try {
			ServiceUtil.count(productType);
			return true;
		} catch (Throwable t) {
			// When the usage call fails, reaching either of two public sites still counts as
			// success, so only a machine with no connection at all gets false.
			if (isCanceled) return false;
			try {
				getContent("http://www.baidu.com", true);
			} catch (Throwable t1) {
				if (isCanceled) return false;
				try {
					getContent("http://www.google.com", true);
				} catch (Throwable tt) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * With oneline true the first line is returned at once; otherwise lines are joined with "\n"
	 * and no trailing newline. An empty response gives an empty string in both modes.
	 */
	private String getContent(String urlAddress, boolean oneline)
			throws Exception {
		BufferedReader br = null;
		try {
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			String tmp;
			StringBuffer content = new StringBuffer();
			while ((tmp = br.readLine()) != null) {
				if (oneline)
					return tmp;
				if (content.length() > 0) {
					content.append("\n");
				}
				content.append(tmp);
			}
			return content.toString();
		} finally {
			// Close errors are ignored, including those from a reader that was never opened, so
			// the original exception propagates.
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 取消连接网站
	 */
	public void cancelConnect() {
		isCanceled = true;
		textMessage.setVisible(false);
		jBExit.setVisible(false);
		refreshImage();
	}

	/******************* 以下与连接网站显示相关 *********************/

	/**
	 * 设置连接网站的消息提示
	 * 
	 * @param message
	 *            消息提示内容
	 */
	public void setMessage(String message, boolean canStop) {
		// The row is built only once, so the canStop value from the first call fixes the button's
		// label and action; later calls change only the text.
		if (textMessage == null)
			initJText(canStop);
		textMessage.setText(message);
		refreshImage();
	}

	/**
	 * 界面刷新一下
	 */
	private void refreshImage() {
		// Forces the image panel to lay out and repaint after components are added or hidden.
		panelImage.updateUI();
		panelImage.revalidate();
		panelImage.repaint();
	}

	/**
	 * 连接网站的消息提示
	 */
	private JTextField textMessage;

	/**
	 * 初始化连接网站页面
	 */
	private void initJText(boolean canStop) {
		final int HEIGHT = 25;
		final int PADDING = 5;
		final int TEXT_WIDTH = 250;
		final int BUTTON_WIDTH = 60;
		textMessage = new JTextField();
		textMessage.setEditable(false);
		textMessage.setPreferredSize(new Dimension(TEXT_WIDTH, HEIGHT + 2));
		jBExit.setPreferredSize(new Dimension(BUTTON_WIDTH, HEIGHT));
		jBExit.setBorder(null);
		jBExit.setOpaque(true);
		if (canStop) {
			jBExit.setText(IdeCommonMessage.get().getMessage("public.skip"));
			jBExit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelConnect();
				}
			});
		} else {
			jBExit.setText(IdeCommonMessage.get().getMessage("public.exit"));
			jBExit.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
		}

		// For example, the text field sits at x 30, y 324 with width 250, and the button at x 285
		// (30 + 5 + 250), y 325, with width 60.
		int x1 = 30;
		int y = 325;
		panelImage.add(textMessage, new FreeConstraints(x1, y - 1, TEXT_WIDTH,
				-1));
		panelImage.add(jBExit, new FreeConstraints(x1 + PADDING + TEXT_WIDTH,
				y, BUTTON_WIDTH, -1));
	}

	private JButton jBExit = new JButton();

}
