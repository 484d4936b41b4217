/*
 * Relays each ActionEvent unchanged to DialogViewAdvance.jBOK_actionPerformed, the same target as
 * DialogViewAdvanceOkAdapter, which initComponents registers instead.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogViewAdvance_jBOK_actionAdapter implements ActionListener {
	DialogViewAdvance adaptee;

	DialogViewAdvance_jBOK_actionAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
