// Stand-in for the missing IDE framework: DialogUnitConfig.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogUnitConfig extends RQDialog {
}
