/*
 * Forwards the cancel button's action event to the cancel method of the DialogInputPassword passed
 * to the constructor.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogInputPasswordCancelListener implements ActionListener {
	DialogInputPassword dialog;

	DialogInputPasswordCancelListener(DialogInputPassword adaptee) {
		this.dialog = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.cancel(e);
	}
}
