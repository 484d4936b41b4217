// Stand-in for the missing IDE framework: DialogCloudLogout.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogCloudLogout extends RQDialog {
}
