/*
 * Forwards OK button clicks to jBOK_actionPerformed on the DialogOptions instance passed to the
 * constructor of this adapter.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *确认按钮事件
 
 */
class DialogOptions_jBOK_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBOK_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
