/*
 * Abstract base for internal sheet windows. It captures the title bar from the basic look-and-feel
 * UI, then hides or shows that bar according to the window-list option and the maximized state.
 * setMaximum re-applies this style and asks the tool window to refresh for this sheet. setForceMax
 * and resumeSheet are used as a pair: the first records whether the sheet was iconified, and the
 * second undoes the forced maximize and restores that icon state. Subclasses supply closing,
 * saving, command execution and the title.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.dql.base.FileTree;

import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public abstract class ISheetDql extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	private JComponent northPane = null; // 标题栏
	private int northPaneHeight = 20;// 标题的高度
	private boolean forceMax = false; // 强制窗口最大化
	private boolean wasIconBeforeForceMax = false;// 记住之前的窗口状态，本来是最小化

	public static final byte TYPE_LOCAL = 0;
	public static final byte TYPE_CLOUD = 1;
	protected byte type = TYPE_LOCAL; // 窗口资源类型，本地或集群
	protected String filePath; // 窗口对应的文件路径

	public ISheetDql(String title) {
		super(title, true, true, true, true);
		if (getUI() instanceof BasicInternalFrameUI) {
			northPane = ((BasicInternalFrameUI) getUI()).getNorthPane(); // 获取标题栏
			northPaneHeight = northPane.getHeight();// 获取标题高度
			// A height under 10, for example 0 from a bar not yet laid out, is replaced by 25 so
			// the restored title bar still gets visible space.
			if (northPaneHeight < 10) {
				// 如果取出来的高度过小，则设成25，保留窗口空间
				northPaneHeight = 25;
			}
		}
	}
	
	public abstract boolean close();//子类扩展窗口关闭方法
	
	public abstract String getSheetTitle();//子类扩展获取窗口名称的方法

	/*
	 * 根据用户设置显示或隐藏标题栏
	 */
	public void resetSheetStyle() {
		if (northPane != null) {
			// The title bar is hidden only for a maximized, non-iconified sheet while the window
			// list is enabled. Every other case restores the captured height at full frame width.
			if (ConfigOptions.bViewWinList && isMaximum() && !isIcon()) {
				// 若用户选项显示窗口列表，最大化状态隐藏标题栏
				northPane.setMaximumSize(new Dimension(GVDql.appFrame
						.getWidth(), 0));
				northPane.setPreferredSize(new Dimension(GVDql.appFrame
						.getWidth(), 0));
				northPane.setVisible(false);
			} else {
				northPane.setMaximumSize(new Dimension(GVDql.appFrame
						.getWidth(), northPaneHeight));
				northPane.setPreferredSize(new Dimension(GVDql.appFrame
						.getWidth(), northPaneHeight));
				northPane.setVisible(true);
			}
		}
	}

	@Override
	public void setMaximum(boolean b) throws PropertyVetoException {
		super.setMaximum(b);
		resetSheetStyle();

		GVDql.toolWin.refreshSheet(this); // 刷新
	}

	public void setForceMax() {
		forceMax = true;
		wasIconBeforeForceMax = isIcon();
	}

	public void resumeSheet() {
		// Does nothing unless setForceMax was called first. The flag is cleared before
		// un-maximizing, so a repeated call is a no-op.
		if (forceMax) {
			forceMax = false;
			try {
				setMaximum(false);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}

			if (wasIconBeforeForceMax) {
				try {
					setIcon(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public abstract Object executeCmd(short id);
	
	public abstract void resetEnv();
	
	
	/**
	 * 获取集群对象
	 */
	protected ICloudClientDql getCloud() {
		// Requires filePath to contain ':'; the server name is the text before the first colon, so
		// "srv1:/a/b" gives "srv1". Without a colon, indexOf returns -1 and substring throws.
		String serverName = filePath.substring(0,filePath.indexOf(':'));
		if(!StringUtils.isValidString(serverName)) return null;
		return FileTree.getCloud(serverName);
	}
	
	public void setType(byte type) {
		this.type = type;
	}
	
	public byte getType() {
		return type;
	}
	
	public abstract boolean save();

	public abstract boolean saveAs();

	public abstract boolean saveOutStream(OutputStream out, boolean isAppend) throws Exception;
}
