/*
 * Routes the window-closing event of DialogExpEditor to its this_windowClosing method, which
 * decides how the editor closes.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogExpEditor_this_windowAdapter extends WindowAdapter {
	DialogExpEditor adaptee;

	DialogExpEditor_this_windowAdapter(DialogExpEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
