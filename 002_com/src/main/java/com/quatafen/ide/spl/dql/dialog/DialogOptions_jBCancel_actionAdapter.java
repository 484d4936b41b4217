/*
 * Forwards Cancel button clicks to jBCancel_actionPerformed on the DialogOptions instance passed
 * to the constructor of this adapter.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *取消按钮事件
 
 */
class DialogOptions_jBCancel_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBCancel_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
