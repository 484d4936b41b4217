/*
 * Forwards Cancel button clicks to jBCancel_actionPerformed on the DialogMergeOption given to the
 * constructor, which closes it without setting option.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *取消按钮事件
 
 */
class DialogMergeOption_jBCancel_actionAdapter implements ActionListener {
	DialogMergeOption adaptee;

	DialogMergeOption_jBCancel_actionAdapter(DialogMergeOption adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
