/*
 * Runnable that closes the dialog reached through the given cancel listener.
 */
package com.quatafen.ide.spl.dialog;

class CloseDialogTask implements Runnable {
	final CancelLoginListener listener;

	CloseDialogTask(CancelLoginListener o) {
		listener = o;
	}

	public void run() {
		DialogCancelLoginBar.closeDialog(listener.dialog);
	}
}
