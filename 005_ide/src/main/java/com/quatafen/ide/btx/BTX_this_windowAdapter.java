/*
 * Passes the main window's activated and closing events on to the AbstractBtx it wraps, so that
 * class handles them in its own methods.
 */
package com.quatafen.ide.btx;

import java.awt.event.WindowEvent;

/**
 * 主窗口激活、关闭事件
 *
 */
class BTX_this_windowAdapter extends java.awt.event.WindowAdapter {
	AbstractBtx adaptee;

	BTX_this_windowAdapter(AbstractBtx adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
