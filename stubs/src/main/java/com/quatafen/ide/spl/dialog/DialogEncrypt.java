// Stand-in for the missing IDE framework: DialogEncrypt.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogEncrypt extends RQDialog {
}
