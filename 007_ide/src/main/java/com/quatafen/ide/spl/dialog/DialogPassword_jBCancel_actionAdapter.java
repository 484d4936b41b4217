/*
 * Forwards each action event it receives, unchanged, to the adaptee's jBCancel_actionPerformed.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPassword_jBCancel_actionAdapter implements ActionListener {
	DialogPassword adaptee;

	DialogPassword_jBCancel_actionAdapter(DialogPassword adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
