/*
 * Sends the Up button's action event to DialogEditSequence.jBUp_actionPerformed, which shifts the
 * selected table rows up by one.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBUp_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBUp_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBUp_actionPerformed(e);
	}
}
