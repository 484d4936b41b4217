/*
 * Forwards each action event it receives, unchanged, to the adaptee's jBOK_actionPerformed.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPassword_jBOK_actionAdapter implements ActionListener {
	DialogPassword adaptee;

	DialogPassword_jBOK_actionAdapter(DialogPassword adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
