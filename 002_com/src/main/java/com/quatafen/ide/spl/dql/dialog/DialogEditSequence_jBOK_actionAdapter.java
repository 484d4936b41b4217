/*
 * Sends the OK button's action event to DialogEditSequence.jBOK_actionPerformed, which verifies
 * values and closes with OK_OPTION.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBOK_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBOK_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
