// Stand-in for the missing IDE framework: DialogExecCmd.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogExecCmd extends RQDialog {
}
