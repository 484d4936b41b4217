/*
 * Forwards the frame's window-activated and window-closing events to the matching handlers on the
 * NLQ instance passed to the constructor.
 */
package com.quatafen.nlq.ide;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Query_this_windowAdapter extends WindowAdapter {
	NLQ adaptee;

	Query_this_windowAdapter(NLQ adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
