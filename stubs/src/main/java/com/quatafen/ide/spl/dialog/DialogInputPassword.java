// Stand-in for the missing IDE framework: DialogInputPassword.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogInputPassword extends RQDialog {
}
