/*
 * Passes the OK button's action event to DialogFormat.jBOK_actionPerformed, letting the dialog
 * decide what confirming does.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogFormat_jBOK_actionAdapter implements ActionListener {
	DialogFormat adaptee;

	DialogFormat_jBOK_actionAdapter(DialogFormat adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
