/*
 * Forwards clicks on the OK button to DialogOptions.jBOK_actionPerformed on the dialog it was
 * built with.
 */
package com.quatafen.nlp.editor.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBOK_actionAdapter implements
		ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
