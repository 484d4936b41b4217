/*
 * Base class for the internal frames that hold documents in the main window, with the file path as
 * the frame title. Subclasses supply closing, saving, command and stream handling. The base class
 * hides the title bar while the frame is maximized and the window list is shown, and it updates
 * the tool window on every maximize change. setForceMax and resumeSheet form a pair that undoes a
 * temporary maximize.
 */
package com.quatafen.nlq.ide;

import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * 可放在主窗口中的viwer必须继承此类
 * 
 */
public abstract class ISheetQuery extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	private JComponent northPane = null;
	private int northPaneHeight = 20;
	
	public static final byte TYPE_LOCAL = 0;
	public static final byte TYPE_CLOUD = 1;
	protected byte type = TYPE_LOCAL;
	/**
	 * 综合分析文档窗口
	 * @param filePath String
	 */
	public ISheetQuery(String filePath) {
		super(filePath, true, true, true, true);
		// The title bar can only be reached through the basic UI; with any other UI, northPane
		// stays null and resetSheetStyle does nothing. A height under 10, such as 0 before layout,
		// is replaced by 25.
		if (getUI() instanceof BasicInternalFrameUI) {
			northPane = ((BasicInternalFrameUI) this.getUI()).getNorthPane();
			northPaneHeight = northPane.getHeight();
			if (northPaneHeight < 10) {
				northPaneHeight = 25;
			}
		}
	}

	public void resetSheetStyle() {
		// 显示窗口列表且窗口最大化时，把NorthPane的高度修改为0并隐藏
		if (northPane != null) {
			// Widths come from GVQuery.appFrame, so that frame must exist before this runs.
			if (ConfigOptions.bViewWinList && isMaximum() && !isIcon()) {
				northPane.setMaximumSize(new Dimension(GVQuery.appFrame.getWidth(), 0));
				northPane.setPreferredSize(new Dimension(GVQuery.appFrame.getWidth(), 0));
				northPane.setVisible(false);
			} else {
				northPane.setMaximumSize(new Dimension(GVQuery.appFrame.getWidth(), northPaneHeight));
				northPane.setPreferredSize(new Dimension(GVQuery.appFrame.getWidth(), northPaneHeight));
				northPane.setVisible(true);
			}
		}
	}

	@Override
	public void setMaximum(boolean b) throws PropertyVetoException {
		super.setMaximum(b);
		resetSheetStyle();
		// Runs on every maximize change, including the one made by resumeSheet, and needs
		// GVQuery.toolWin to be set.
		GVQuery.toolWin.refreshSheet(this);
	}
	
	private boolean forceMax = false;
	private boolean wasIcon = false;
	/**
	 * 标记窗口被强制最大化，并记录当前是否为图标状态
	 */
	public void setForceMax(){
		forceMax=true;
		// Does not maximize the frame itself; it only records the state so that resumeSheet can
		// restore it later, re-iconifying if needed.
		wasIcon = isIcon();
	}
	/**
	 * 恢复窗口大小
	 */
	public void resumeSheet(){
		if(forceMax){
			forceMax = false;
			try {
				setMaximum(false);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
			if(wasIcon){
				try {
					setIcon(true);
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setType(byte type){
		this.type = type;
	}
	
	public byte getType(){
		return type;
	}
	
	protected String filePath;
	
	public abstract boolean close();

	public abstract String getSheetTitle();

	public abstract boolean save();

	public abstract boolean saveAs();

	public abstract Object executeCmd(short code);

	public abstract void resetEnv();

	public abstract boolean saveOutStream(OutputStream os, boolean isSave) throws Exception;

}
