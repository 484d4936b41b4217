/*
 * Passes the Cancel button's action event to DialogLoadLexicon.jBCancel_actionPerformed, letting
 * the dialog decide how cancelling is handled.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogLoadLexicon_jBCancel_actionAdapter implements ActionListener {
	DialogLoadLexicon adaptee;

	DialogLoadLexicon_jBCancel_actionAdapter(DialogLoadLexicon adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
