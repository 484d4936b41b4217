/*
 * Passes AWT window-activated and window-closing events on to the IDEBase given to the
 * constructor.
 */
package com.quatafen.ide.spl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class IDEBase_this_windowAdapter extends WindowAdapter {
	IDEBase adaptee;

	IDEBase_this_windowAdapter(IDEBase adaptee) {
		this.adaptee = adaptee;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		adaptee.windowActivated(e);
	}

	@Override
	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
