/*
 * Relays the OK button's ActionEvent unchanged to DialogViewAdvance.jBOK_actionPerformed;
 * initComponents registers this adapter for the OK button.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogViewAdvanceOkAdapter implements ActionListener {
	DialogViewAdvance adaptee;

	DialogViewAdvanceOkAdapter(DialogViewAdvance adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
