/*
 * Timer listener that advances the dialog's countdown by one step each time the Swing timer fires.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TickListener implements ActionListener {
	final DialogCancelLoginBar dialog;

	TickListener(DialogCancelLoginBar bar) {
		dialog = bar;
	}

	public void actionPerformed(ActionEvent e) {
		DialogCancelLoginBar.tickDialog(dialog);
	}
}
