/*
 * Forwards the Cancel button's action events to DialogOptions.cancel, which sets option to 2 and
 * disposes the dialog without saving.
 */
package com.quatafen.nlq.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBCancel_actionAdapter implements ActionListener{
	DialogOptions adaptee;
	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee){
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e){
		adaptee.cancel(e);
	}
}
