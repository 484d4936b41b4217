/*
 * Sends double-clicked table and field names from the data tab into the owner dialog's command
 * area through GM.addText, skipping strings that isValidString rejects.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;

class NlpHelpDialogDataTree extends NlpDataTree {
	private static final long serialVersionUID = 1L;

	final NlpHelpDialog owner;

	NlpHelpDialogDataTree(NlpHelpDialog dialog) {
		owner = dialog;
	}

	protected void addText(String str) {
		if (StringUtils.isValidString(str)) {
			GM.addText(NlpHelpDialog.commandArea(owner), str);
		}
	}

}
