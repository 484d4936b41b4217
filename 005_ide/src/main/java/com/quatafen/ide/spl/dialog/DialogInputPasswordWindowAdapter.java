/*
 * Passes the window-closing event to the close method of the DialogInputPassword it holds,
 * ignoring other window events.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogInputPasswordWindowAdapter extends WindowAdapter {
	DialogInputPassword dialog;

	DialogInputPasswordWindowAdapter(DialogInputPassword adaptee) {
		this.dialog = adaptee;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		dialog.close(e);
	}
}
