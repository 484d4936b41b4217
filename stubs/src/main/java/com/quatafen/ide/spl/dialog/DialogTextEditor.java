// Stand-in for the missing IDE framework: DialogTextEditor.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogTextEditor extends RQDialog {
}
