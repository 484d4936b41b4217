/*
 * Routes the window-closing event of DialogFormat to its this_windowClosing method, which decides
 * how the dialog closes.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogFormat_this_windowAdapter extends WindowAdapter {
	DialogFormat adaptee;

	DialogFormat_this_windowAdapter(DialogFormat adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
