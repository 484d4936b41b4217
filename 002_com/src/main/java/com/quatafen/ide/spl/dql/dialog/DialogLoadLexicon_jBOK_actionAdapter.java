/*
 * Passes the OK button's action event to DialogLoadLexicon.jBOK_actionPerformed, letting the
 * dialog decide what confirming the load does.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogLoadLexicon_jBOK_actionAdapter implements ActionListener {
	DialogLoadLexicon adaptee;

	DialogLoadLexicon_jBOK_actionAdapter(DialogLoadLexicon adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
