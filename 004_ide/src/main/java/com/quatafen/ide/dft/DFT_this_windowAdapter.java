/*
 * Passes the main window's activation and closing events to the matching handlers of the DFT given
 * at construction; other window events do nothing.
 */
package com.quatafen.ide.dft;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * 主窗口激活、关闭事件
 *
 */
class DFT_this_windowAdapter extends WindowAdapter {
	private DFT adaptee;

	DFT_this_windowAdapter(DFT adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
