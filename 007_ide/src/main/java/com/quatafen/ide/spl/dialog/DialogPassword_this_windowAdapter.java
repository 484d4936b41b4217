/*
 * Forwards the window-closing event to the adaptee's this_windowClosing; other window events keep
 * WindowAdapter's empty handlers.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogPassword_this_windowAdapter extends WindowAdapter {
	DialogPassword adaptee;

	DialogPassword_this_windowAdapter(DialogPassword adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
