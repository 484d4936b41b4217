/*
 * Runs a startup registration check from the splash window and shows its progress in a text field
 * and button drawn over the splash image. connectWebsite returns at once when no check is needed.
 * Otherwise it shows a connecting message and calls count, which reports the product use and falls
 * back to probing two public web pages. When nothing is reachable and skipping is not allowed, it
 * opens a serial-number dialog and then either retries the whole check or exits the program.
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
import java.awt.Image;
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
	/**
	 * 版本号
	 */
	private static final long serialVersionUID = 1L;

	public DialogSplashSE(String splashImage) {
		super(splashImage);
	}

	/**
	 * 关闭启动窗口前检测是否注册
	 */
	public void connectWebsite(final String productType,
			final String productName, final ICheckHandler handler) {
		boolean bNeed = needConnectWebsite();
		if (!bNeed) {
			return;
		}

		// canStop is fixed by the first setMessage call, because initJText builds the button and
		// its listener only once.
		boolean canStop = !forceConnectWebsite();
		setMessage(ManageMsg.get().getMessage("update.connect"), canStop);
		if (!count(productType)) {
			// When skipping is allowed and no connection is found, the message and the skip button
			// stay on screen.
			if (!canStop) {
				ImageIcon ii = GMSpl.getLogoImage(this, true);
				Image logo = (ii == null) ? null : ii.getImage();
				DialogSerialNo dsn = new DialogSerialNo(GV.appFrame,
						GV.config.getRalbetixSerialNo(), IdeCommonMessage.get()
								.getMessage("dialogsplash.nointernet",
										productName), logo) {
					private static final long serialVersionUID = 1L;

					// After the new number is stored, the expiration checks run and then the
					// caller's handler, if one was given.
					public void updateSerialNo(String serialNo)
							throws Exception {
						GMSplSE.updateSerialNo(serialNo);
						IDEBase.checkExpirationSystem();
						SplEditorSE.checkNoIDE();
						if (handler != null) {
							handler.check();
						}
					}

					public String getDownloadUrl() {
						return GMSplSE.getDownloadUrl();
					}
				};
				if (GM.isMacOS()) {
					dsn.setAlwaysOnTop(true);
				}
				dsn.setVisible(true);
				// OK repeats the whole check, which may open another dialog; any other choice ends
				// the program.
				if (dsn.getOption() == JOptionPane.OK_OPTION) {
					connectWebsite(productType, productName, handler);
				} else {
					System.exit(0);
				}
			}
		} else {
			// A successful check hides the progress text and button.
			textMessage.setVisible(false);
			jBExit.setVisible(false);
			refreshImage();
		}
	}

	/**
	 * 是否需要检测注册
	 *
	 * @return 是否需要检测注册
	 */
	public abstract boolean needConnectWebsite();

	public abstract boolean forceConnectWebsite();

	private boolean isCanceled = false;

	private boolean count(String productType) {
		// isCanceled is checked again between attempts, so a skip during a slow attempt stops the
		// remaining probes.
		if (isCanceled) {
			return false;
		}
		try {
			// A network reached only through the fallback pages still counts as connected; false
			// comes back only when the check is canceled or when the service call and both probes
			// all fail.
			ServiceUtil.count(productType);
			return true;
		} catch (Throwable t) {
			if (isCanceled) {
				return false;
			}
			try {
				getContent("http://www.baidu.com", true);
			} catch (Throwable t1) {
				if (isCanceled) {
					return false;
				}
				try {
					getContent("http://www.google.com", true);
				} catch (Throwable tt) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 根据网址获取网页内容
	 * 
	 * @param urlAddress
	 *            网址
	 * @param oneline
	 *            是否读取一行
	 * @return 网页内容
	 * @throws Exception
	 */
	private String getContent(String urlAddress, boolean oneline)
			throws Exception {
		// 1初始化url，2建立连接，3读取网页数据，4IO流读取到字符串变量，5返回遍历
		BufferedReader br = null;
		try {
			// With oneline set, only the first line is returned; otherwise lines are joined with
			// \n and no trailing break, and a response with no lines gives an empty string.
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer content = new StringBuffer();
			String tmp;
			while ((tmp = br.readLine()) != null) {
				if (oneline) {
					return tmp;
				} else {
					if (content.length() > 0) {
						content.append("\n");
					}
					content.append(tmp);
				}
			}
			return content.toString();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 取消连接
	 */
	public void cancelConnect() {
		// Hides the progress controls as a successful check does; the flag makes count stop before
		// its next attempt.
		isCanceled = true;
		textMessage.setVisible(false);
		jBExit.setVisible(false);
		refreshImage();
	}

	/**
	 * 导入提示语和“退出”按钮
	 * 
	 * @param message
	 *            提示语
	 * @param canStop
	 *            是否可以退出
	 */
	public void setMessage(String message, boolean canStop) {
		// The text field and button are built on the first call only, so later calls just change
		// the text.
		if (textMessage == null) {
			initJText(canStop);
		}
		textMessage.setText(message);
		refreshImage();
	}

	/**
	 * 刷新背景图
	 */
	private void refreshImage() {
		panelImage.updateUI();
		panelImage.revalidate();
		panelImage.repaint();
	}

	/**
	 * 添加提示文本框和按钮到背景图中
	 * 
	 * @param canStop
	 *            是否可以退出
	 */
	private void initJText(boolean canStop) {
		int HEIGHT = 25;
		int TEXT_WIDTH = 250;
		// The button is 60 wide by 25 high; the field is 250 wide by 27 high.
		int BUTTON_WIDTH = HEIGHT * 2 + 10;

		textMessage = new JTextField();
		textMessage.setEditable(false);
		textMessage.setPreferredSize(new Dimension(TEXT_WIDTH, HEIGHT + 2));

		jBExit.setPreferredSize(new Dimension(BUTTON_WIDTH, HEIGHT));
		jBExit.setBorder(null);
		jBExit.setOpaque(true);

		if (canStop) {
			jBExit.setText(IdeCommonMessage.get().getMessage("public.skip"));
			jBExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelConnect();
				}
			});
		} else {
			jBExit.setText(IdeCommonMessage.get().getMessage("public.exit"));
			jBExit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
		}
		// The field is placed at x 30, y 324, and the button starts 5 pixels after the field's
		// right edge, at x 285, y 325.
		int x1 = 30;
		int y = 325;
		panelImage.add(textMessage, new FreeConstraints(x1, y - 1, TEXT_WIDTH,
				-1));
		panelImage.add(jBExit, new FreeConstraints(x1 + 5 + TEXT_WIDTH, y,
				BUTTON_WIDTH, -1));
	}

	private JButton jBExit = new JButton();
	private JTextField textMessage;
}
