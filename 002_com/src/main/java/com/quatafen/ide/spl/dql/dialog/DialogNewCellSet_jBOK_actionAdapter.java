/*
 * Forwards OK button clicks to jBOK_actionPerformed on the DialogNew given to the constructor,
 * which sets OK_OPTION and closes it.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *确认按钮事件
 
 */
class DialogNewCellSet_jBOK_actionAdapter implements ActionListener {
	DialogNew adaptee;

	DialogNewCellSet_jBOK_actionAdapter(DialogNew adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
