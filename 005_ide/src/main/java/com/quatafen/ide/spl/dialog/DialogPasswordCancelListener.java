/*
 * Forwards the cancel button's action event to the cancel method of the DialogPassword it was
 * constructed with.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPasswordCancelListener implements ActionListener {
	DialogPassword dialog;

	DialogPasswordCancelListener(DialogPassword adaptee) {
		this.dialog = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.cancel(e);
	}
}
