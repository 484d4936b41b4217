// Stand-in for the missing IDE framework: DialogCloudUploadFile.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.dialog.RQDialog;

public class DialogCloudUploadFile extends RQDialog {
}
