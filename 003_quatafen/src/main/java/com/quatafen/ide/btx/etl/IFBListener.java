/*
 * Listens to an ETL steps sheet's internal frame. On activation it makes the sheet current,
 * installs the ETL steps menu and toolbar, adds the sheet title as a live menu entry, resets the
 * privilege menu, sets the current path from the title, then refreshes and redraws. On closing it
 * asks the application frame to close the sheet.
 */
package com.quatafen.ide.btx.etl;

import com.quatafen.ide.btx.AbstractBtx;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.dft.etl.MenuEtlSteps;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;

import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * ETL步骤设计界面事件监听
 *
 */
class IFBListener extends InternalFrameAdapter {
	SheetEtlSteps sheet;

	/**
	 * 构造函数
	 * 
	 * @param parent
	 */
	public IFBListener(SheetEtlSteps parent) {
		sheet = parent;
	}

	/**
	 * 窗口激活方法
	 */
	public void internalFrameActivated(InternalFrameEvent e) {
		// Runs later on the event thread so the menu, path and refresh updates follow the
		// activation event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GV.appSheet = sheet;
				// Any frame other than an AbstractBtx is cast to DFT, and both branches run
				// identical steps.
				if (GV.appFrame instanceof AbstractBtx) {
					AbstractBtx btx = (AbstractBtx) GV.appFrame;
					MenuEtlSteps me = (MenuEtlSteps) btx.getMenuEtlSteps();
					GV.appFrame.changeMenuAndToolBar(me, btx.getToolBarEtlSteps());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					GV.appMenu.resetPrivilegeMenu();
					btx.setCurrentSheet(sheet);
				} else {
					DFT btx = (DFT) GV.appFrame;
					MenuEtlSteps me = (MenuEtlSteps) btx.getMenuEtlSteps();
					GV.appFrame.changeMenuAndToolBar(me, btx.getToolBarEtlSteps());
					GV.appMenu.addLiveMenu(sheet.getSheetTitle());
					GV.appMenu.resetPrivilegeMenu();
					btx.setCurrentSheet(sheet);
				}
				GM.setCurrentPath(sheet.getSheetTitle());
				sheet.refresh();
				GV.appFrame.validate();
				GV.appFrame.repaint();
			}
		});
	}

	/**
	 * 窗口关闭时关闭工作表
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		GV.appFrame.closeSheet(sheet);
	}
}
