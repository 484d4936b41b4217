/*
 * Forwards clicks on the Cancel button to DialogOptions.jBCancel_actionPerformed on the dialog
 * passed in at construction.
 */
package com.quatafen.nlp.editor.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBCancel_actionAdapter implements
		ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
