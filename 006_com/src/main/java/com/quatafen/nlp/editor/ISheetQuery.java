/*
 * Serves as the base for the editor's internal sheet windows. It creates a resizable, closable,
 * maximizable and iconifiable frame, and hides its title bar while maximized if the window-list
 * option is on. It can also be force-maximized and later restored to its earlier icon state.
 * Subclasses supply the file work: close, save, save-as, stream output, command execution and
 * environment reset.
 */
package com.quatafen.nlp.editor;

import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public abstract class ISheetQuery extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	private JComponent titlePane = null;
	private int TITLE_HEIGHT = 20;
	private boolean isForceMax = false;
	private boolean lastIsIcon = false;

	// 窗口类型，本地文件
	public static final byte TYPE_LOCAL = 0;
	// 窗口类型云端文件
	public static final byte TYPE_CLOUD = 1;
	// 窗口类型，默认是本地文件
	protected byte type = TYPE_LOCAL;
	//文件名
	protected String filePath;

	/**
	 * The file path becomes the frame title. The title-bar height is read only under a
	 * BasicInternalFrameUI. A height below 10, such as 0 before the frame is laid out, becomes 25.
	 * With any other UI, titlePane stays null, TITLE_HEIGHT stays 20, and resetSheetStyle does
	 * nothing.
	 */
	public ISheetQuery(String filePath) {
		super(filePath, true, true, true, true);
		if (getUI() instanceof BasicInternalFrameUI) {
			titlePane = ((BasicInternalFrameUI) getUI()).getNorthPane();
			if (titlePane != null) {
				TITLE_HEIGHT = titlePane.getHeight();
			}
			if (TITLE_HEIGHT < 10) {
				TITLE_HEIGHT = 25;
			}
		}
	}
	
	/**
	 * Collapses the title pane to height 0 and hides it only when ConfigOptions.bViewWinList is
	 * set, the sheet is maximized and it is not iconified. Otherwise it restores the title pane at
	 * TITLE_HEIGHT. Both branches size the pane to the application frame's current width.
	 */
	public void resetSheetStyle() {
		if (titlePane != null) {
			if (ConfigOptions.bViewWinList
					&& isMaximum() && !isIcon()) {
				titlePane
						.setMaximumSize(new Dimension(GVQuery.appFrame.getWidth(), 0));
				titlePane.setPreferredSize(new Dimension(GVQuery.appFrame.getWidth(), 0));
				titlePane.setVisible(false);
			} else {
				titlePane
						.setMaximumSize(new Dimension(GVQuery.appFrame.getWidth(), TITLE_HEIGHT));
				titlePane
						.setPreferredSize(new Dimension(GVQuery.appFrame.getWidth(), TITLE_HEIGHT));
				titlePane.setVisible(true);
			}
		}
	}
	@Override
	public void setMaximum(boolean b) throws java.beans.PropertyVetoException {
		// If the superclass vetoes, the exception propagates and the restyle and tool-window
		// refresh below are skipped. GVQuery.toolWin must be set before any maximize call reaches
		// this line.
		super.setMaximum(b);
		resetSheetStyle();
		GVQuery.toolWin.refreshSheet(this);
	}

	/**
	 * Only records the flag and the current icon state; the caller does the maximizing itself.
	 */
	public void setForceMax() {
		isForceMax = true;
		lastIsIcon = isIcon();
	}

	/**
	 * Does nothing unless setForceMax ran first. It clears the flag, un-maximizes, and
	 * re-iconifies only if the sheet was iconified when forced. A veto is printed and then
	 * ignored.
	 */
	public void resumeSheet() {
		if (isForceMax) {
			isForceMax = false;
			try {
				setMaximum(false);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
			if (lastIsIcon) {
				try {
					setIcon(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 设置文件类型
	 * @param type
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * 获取文件类型
	 * @return
	 */
	public byte getType() {
		return type;
	}
	
	
	// 抽象方法
	// 遇到Frame关闭时执行
	public abstract boolean close();

	public abstract String getSheetTitle();

	public abstract boolean save();
	
	public abstract boolean saveAs();

	public abstract Object executeCmd(short cmd);
	
	public abstract void resetEnv();

	/**
	 * 保存文件到输出流
	 * @param os 文件输出流
	 * @param isBaseDs
	 * @return
	 * @throws Exception
	 */
	public abstract boolean saveOutStream(OutputStream os, boolean isBaseDs) throws Exception;
}
