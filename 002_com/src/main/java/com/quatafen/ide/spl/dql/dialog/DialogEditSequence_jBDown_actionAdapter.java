/*
 * Sends the Down button's action event to DialogEditSequence.jBDown_actionPerformed, which shifts
 * the selected table rows down by one.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBDown_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBDown_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDown_actionPerformed(e);
	}
}
