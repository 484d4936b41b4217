// Stand-in for the missing IDE framework: DialogPassword.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogPassword extends RQDialog {
}
