/*
 * Forwards OK button clicks to jBOK_actionPerformed on the DialogMergeOption given to the
 * constructor, which records OK_OPTION and closes it.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *确认按钮事件
 
 */
class DialogMergeOption_jBOK_actionAdapter implements ActionListener {
	DialogMergeOption adaptee;

	DialogMergeOption_jBOK_actionAdapter(DialogMergeOption adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
