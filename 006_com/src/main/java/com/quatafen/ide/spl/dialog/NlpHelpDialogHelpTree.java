/*
 * Sends text double-clicked in the help tab into the owner dialog's command area through
 * GM.addText, skipping strings that isValidString rejects.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;

class NlpHelpDialogHelpTree extends NlpHelpTree {
	private static final long serialVersionUID = 1L;

	final NlpHelpDialog owner;

	NlpHelpDialogHelpTree(NlpHelpDialog dialog) {
		owner = dialog;
	}

	protected void addText(String str) {
		if (StringUtils.isValidString(str)) {
			GM.addText(NlpHelpDialog.commandArea(owner), str);
		}
	}

}
