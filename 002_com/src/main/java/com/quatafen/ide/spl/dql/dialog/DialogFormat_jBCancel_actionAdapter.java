/*
 * Passes the Cancel button's action event to DialogFormat.jBCancel_actionPerformed, letting the
 * dialog decide how cancelling is handled.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogFormat_jBCancel_actionAdapter implements
		ActionListener {
	DialogFormat adaptee;

	DialogFormat_jBCancel_actionAdapter(DialogFormat adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
