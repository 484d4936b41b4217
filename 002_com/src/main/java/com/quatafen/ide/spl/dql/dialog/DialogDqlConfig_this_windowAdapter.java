/*
 * Routes the window-closing event of DialogDQLConfig to its this_windowClosing method, which
 * decides how the dialog closes.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogDqlConfig_this_windowAdapter extends WindowAdapter {
	DialogDQLConfig adaptee;

	DialogDqlConfig_this_windowAdapter(DialogDQLConfig adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
