/*
 * Keeps the application's global state in step with one ETL steps sheet's internal frame.
 * Activation makes the sheet current and swaps in the ETL steps menu and toolbar, and closing
 * hands the sheet to the main frame to close.
 */
package com.quatafen.ide.dft.etl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.DFT;

import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class IFBListener extends InternalFrameAdapter {
	SheetEtlSteps sheet;

	public IFBListener(SheetEtlSteps s) {
		sheet = s;
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		// 在事件线程中切换当前页、菜单和工具栏
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GV.appSheet = sheet;
				DFT dft = (DFT) GV.appFrame;
				dft.showRight(true);
				dft.putDropListener(sheet);
				MenuEtlSteps me = (MenuEtlSteps)dft.getMenuEtlSteps();
				GV.appFrame.changeMenuAndToolBar(me, dft.getToolBarEtlSteps());
				GV.appMenu.addLiveMenu(sheet.getSheetTitle());
				GV.appMenu.resetPrivilegeMenu();
				dft.setCurrentSheet(sheet);
				dft.resetTitle();
				dft.setStatus(true);
				GM.setCurrentPath(sheet.getSheetTitle());
				sheet.refresh();
				GV.appFrame.validate();
				GV.appFrame.repaint();
			}
		});
	}

	public void internalFrameClosing(InternalFrameEvent e) {
		GV.appFrame.closeSheet(sheet);
	}
}
