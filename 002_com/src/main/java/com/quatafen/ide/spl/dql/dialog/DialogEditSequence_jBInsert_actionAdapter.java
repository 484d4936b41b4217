/*
 * Sends the Insert button's action event to DialogEditSequence.jBInsert_actionPerformed, which
 * inserts a blank row at the selected row.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogEditSequence_jBInsert_actionAdapter implements ActionListener {
	DialogEditSequence adaptee;

	DialogEditSequence_jBInsert_actionAdapter(DialogEditSequence adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBInsert_actionPerformed(e);
	}
}
