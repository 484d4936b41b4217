/*
 * Forwards window-closing events to DialogOptions.windowClosing, which disposes the dialog without
 * saving any settings.
 */
package com.quatafen.nlq.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOptions_this_windowAdapter extends WindowAdapter{
	DialogOptions adaptee;
	DialogOptions_this_windowAdapter(DialogOptions adaptee){
		this.adaptee = adaptee;
	}
	public void windowClosing(WindowEvent e){
		adaptee.windowClosing(e);
	}
}
