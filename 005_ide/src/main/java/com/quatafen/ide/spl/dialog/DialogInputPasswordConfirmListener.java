/*
 * Forwards the confirm button's action event to the confirm method of the DialogInputPassword
 * passed to the constructor.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogInputPasswordConfirmListener implements ActionListener {
	DialogInputPassword dialog;

	DialogInputPasswordConfirmListener(DialogInputPassword adaptee) {
		this.dialog = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.confirm(e);
	}
}
