/*
 * Passes the OK button's action event to DialogDQLConfig.jBOK_actionPerformed, so the dialog
 * itself decides what confirming does.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDqlConfig_jBOK_actionAdapter implements ActionListener {
	DialogDQLConfig adaptee;

	DialogDqlConfig_jBOK_actionAdapter(DialogDQLConfig adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
