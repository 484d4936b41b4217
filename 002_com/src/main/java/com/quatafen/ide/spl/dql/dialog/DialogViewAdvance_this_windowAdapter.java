/*
 * Relays the window-closing event unchanged to DialogViewAdvance.this_windowClosing, which saves
 * the window size and disposes the dialog.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogViewAdvance_this_windowAdapter extends
		WindowAdapter {
	DialogViewAdvance adaptee;

	DialogViewAdvance_this_windowAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
