/*
 * Forwards every action event, unchanged, to okPressed on the DialogSelectCloudFile passed to its
 * constructor, so the method can be attached as a listener.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSelectCloudFile_jBOK_actionListener implements
		ActionListener {
	DialogSelectCloudFile adaptee;

	public DialogSelectCloudFile_jBOK_actionListener(
			DialogSelectCloudFile adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.okPressed(e);
	}
}
