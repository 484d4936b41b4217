/*
 * Forwards the confirm button's action event to the confirm method of the DialogPassword it was
 * constructed with.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPasswordConfirmListener implements ActionListener {
	DialogPassword dialog;

	DialogPasswordConfirmListener(DialogPassword adaptee) {
		this.dialog = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.confirm(e);
	}
}
