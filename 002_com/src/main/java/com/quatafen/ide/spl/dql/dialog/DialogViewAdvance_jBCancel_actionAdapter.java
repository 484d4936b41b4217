/*
 * Relays the Cancel button's ActionEvent unchanged to DialogViewAdvance.jBCancel_actionPerformed,
 * which closes the dialog and leaves option at -1.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogViewAdvance_jBCancel_actionAdapter implements ActionListener {
	DialogViewAdvance adaptee;

	DialogViewAdvance_jBCancel_actionAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
