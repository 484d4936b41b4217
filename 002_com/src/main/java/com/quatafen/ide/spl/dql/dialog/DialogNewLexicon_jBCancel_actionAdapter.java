/*
 * Forwards Cancel button clicks to jBCancel_actionPerformed on the DialogNewLexicon instance
 * passed to the constructor of this adapter.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *取消按钮事件
 
 */
class DialogNewLexicon_jBCancel_actionAdapter implements ActionListener {
	DialogNewLexicon adaptee;

	DialogNewLexicon_jBCancel_actionAdapter(DialogNewLexicon adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
