/*
 * Routes the window close box of the DialogOptions instance passed to the constructor to that
 * dialog's this_windowClosing method.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *窗体事件

 */
class DialogOptions_this_windowAdapter extends WindowAdapter {
	DialogOptions adaptee;

	DialogOptions_this_windowAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
