/*
 * Forwards window activation and closing events to the matching this_window methods of the DQL
 * frame passed to the constructor; other window events do nothing.
 */
package com.quatafen.ide.spl.dql;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DQL_this_windowAdapter extends WindowAdapter {

	DQL adaptee;

	DQL_this_windowAdapter(DQL adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}

}
