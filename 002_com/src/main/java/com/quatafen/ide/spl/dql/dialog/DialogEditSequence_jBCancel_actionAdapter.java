/*
 * Sends the Cancel button's action event to DialogEditSequence.jBCancel_actionPerformed, which
 * saves the window dimension and closes without OK.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBCancel_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBCancel_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
