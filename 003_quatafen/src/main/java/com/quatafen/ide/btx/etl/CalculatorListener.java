/*
 * Listens to a calculator sheet's internal frame. On activation it makes that sheet current,
 * installs the calculator menu and toolbar, refreshes the sheet and redraws the application frame.
 * On closing it hands the sheet to the application frame to close.
 */
package com.quatafen.ide.btx.etl;

import com.quatafen.ide.btx.AbstractBtx;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.common.GV;

import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 计算程序设计界面事件监听
 *
 */
class CalculatorListener extends InternalFrameAdapter {
	SheetCalculator sheet;

	public CalculatorListener(SheetCalculator parent) {
		sheet = parent;
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		// Deferred with invokeLater, so the menu swap and refresh run on the event thread after
		// the activation event has been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GV.appSheet = sheet;
				// Both branches do the same work through different frame types, and any frame that
				// is not an AbstractBtx is cast to DFT.
				if (GV.appFrame instanceof AbstractBtx) {
					AbstractBtx btx = (AbstractBtx) GV.appFrame;
					MenuCalculator mc = (MenuCalculator) btx.getMenuCalculator();
					GV.appFrame.changeMenuAndToolBar(mc, btx.getToolBarCalculator());
					btx.setCurrentSheet(sheet);
					btx.resetTitle();
					btx.setStatus(true);
				} else {
					DFT btx = (DFT) GV.appFrame;
					MenuCalculator mc = (MenuCalculator) btx.getMenuCalculator();
					GV.appFrame.changeMenuAndToolBar(mc, btx
							.getToolBarCalculator());

					btx.setCurrentSheet(sheet);
					btx.resetTitle();
					btx.setStatus(true);
				}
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
