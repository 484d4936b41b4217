/*
 * Escape-key action bound by NlpHelpDialog; it hides its owner by calling closeDialog.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NlpHelpDialogCloseAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	final NlpHelpDialog owner;

	NlpHelpDialogCloseAction(NlpHelpDialog dialog) {
		owner = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		owner.closeDialog();
	}

}
