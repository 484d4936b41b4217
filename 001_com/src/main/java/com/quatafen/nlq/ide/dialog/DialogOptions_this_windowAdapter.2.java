package com.quatafen.nlq.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window-close event to the dialog so closing by the title bar runs the dialog's own
 * close handling.
 */
class DialogOptions_this_windowAdapter extends WindowAdapter {
	DialogOptions adaptee;

	DialogOptions_this_windowAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	/**
	 * 窗口关闭时
	 * 
	 * @param e WindowEvent
	 */
	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
