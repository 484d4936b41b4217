/*
 * Passes each action event unchanged to cancelPressed of the DialogSelectCloudFile given at
 * construction, so that method can be registered as a listener.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSelectCloudFile_actionListener2 implements ActionListener {
	DialogSelectCloudFile adaptee;

	public DialogSelectCloudFile_actionListener2(DialogSelectCloudFile adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.cancelPressed(e);
	}
}
