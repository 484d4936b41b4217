/*
 * Routes the window-closing event to DialogEditSequence.this_windowClosing, which saves the
 * dimension and disposes, leaving the option as cancel.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogEditSequence_this_windowAdapter extends
		WindowAdapter {
	DialogEditSequence adaptee;

	DialogEditSequence_this_windowAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
