/*
 * Sends the Add button's action event to DialogEditSequence.jBAdd_actionPerformed, which appends
 * an empty row to the table.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBAdd_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBAdd_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBAdd_actionPerformed(e);
	}
}
