/*
 * Routes the window-closing event of DialogLoadLexicon to its this_windowClosing method, which
 * decides how the dialog closes.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogLoadLexicon_this_windowAdapter extends WindowAdapter {
	DialogLoadLexicon adaptee;

	DialogLoadLexicon_this_windowAdapter(DialogLoadLexicon adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
