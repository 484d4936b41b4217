/*
 * Handles the cancel button: records option 2 (cancel login), then queues the dialog's closing on
 * the Swing event thread.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class CancelLoginListener implements ActionListener {
	final DialogCancelLoginBar dialog;

	CancelLoginListener(DialogCancelLoginBar bar) {
		dialog = bar;
	}

	public void actionPerformed(ActionEvent e) {
		DialogCancelLoginBar.setOption(dialog, 2);
		// Closing is queued rather than done here; CloseDialogTask later stops the timer and
		// disposes the dialog.
		SwingUtilities.invokeLater(new CloseDialogTask(this));
	}
}
