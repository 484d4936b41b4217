/*
 * Forwards the OK button's action events to DialogOptions.ok, which validates, saves and may close
 * the dialog.
 */
package com.quatafen.nlq.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBOK_actionAdapter implements ActionListener{
	DialogOptions adaptee;
	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee){
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e){
		adaptee.ok(e);
	}
}
