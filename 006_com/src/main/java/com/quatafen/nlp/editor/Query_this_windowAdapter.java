/*
 * Forwards window activation and closing events to the editor's handlers, which update the shared
 * active frame and decide whether closing may go ahead.
 */
package com.quatafen.nlp.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Query_this_windowAdapter extends WindowAdapter {
	NLPEditor adaptee;
	Query_this_windowAdapter(NLPEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
