/*
 * An SPL cell-set sheet for the SE edition that adds execute-command, Excel copy/paste and
 * password commands after the base sheet handles each command. Its refresh syncs the SE menu: for
 * execute-only cell sets it disables nearly all menus and toolbars, leaving a few IDs and the
 * password item active, and relabels the password item. Password dialogs change the cell set's
 * password state, then refresh so menus and editability follow.
 */
package com.quatafen.ide.spl;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.control.JWindowNames;
import com.quatafen.ide.spl.control.SplEditor;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogExecCmd;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.dialog.DialogPassword;

import javax.swing.JOptionPane;

public class SheetSplSE extends SheetSpl {
	private static final long serialVersionUID = 1L;

	public SheetSplSE(String filePath, PgmCellSet cs, StepInfo stepInfo)
			throws Exception {
		super(filePath, cs, stepInfo);
	}

	public void executeCmd(short cmd) {
		// The base handler runs for every command first; this switch only adds the SE cases.
		super.executeCmd(cmd);
		switch (cmd) {
		case GCSplSE.iEXEC_CMD: // 执行命令
			// Cancel in the save prompt aborts; any other answer opens the dialog.
			int option = querySave(1);
			if (option == JOptionPane.CANCEL_OPTION) {
				return;
			}
			DialogExecCmd dec = new DialogExecCmd();
			// The sheet's path is preset in the dialog only when it is non-empty and FileObject
			// reports the file exists.
			if (StringUtils.isValidString(filePath)) {
				FileObject fo = new FileObject(filePath, "s", new Context());
				if (fo.isExists()) {
					dec.setSplFile(filePath);
				}
			}
			dec.setVisible(true);
			break;
		case GCSplSE.iEXCEL_COPY:
			// The cast relies on newSplEditor creating a SplEditorSE; refresh happens only when
			// excelCopy reports success.
			if (((SplEditorSE) splEditor).excelCopy()) {
				refresh();
			}
			break;
		case GCSplSE.iEXCEL_PASTE:
			((SplEditorSE) splEditor).excelPaste();
			break;
		case GCSplSE.iPWD:
			// A failed serial check ends the command; execute-only cell sets get the unlock
			// dialog, others the set-password dialog.
			if (!GMSplSE.checkSerialNo()) {
				return;
			}
			if (!splControl.cellSet.isExecuteOnly()) {
				dialogPassword();
			} else {
				dialogInputPassword();
			}
			break;
		}
	}

	protected SplEditor newSplEditor() {
		return new SplEditorSE(this);
	}

	protected void refresh(boolean keyEvent, boolean isRefreshState) {
		super.refresh(keyEvent, isRefreshState);
		MenuSplSE md = (MenuSplSE) GV.appMenu;
		md.setMenuEnabled(GCSplSE.iEXCEL_COPY, true);
		// Excel copy is always enabled here, and paste follows GMSpl.canPaste.
		md.setMenuEnabled(GCSplSE.iEXCEL_PASTE, GMSpl.canPaste());

		if (splControl.cellSet.isExecuteOnly()) {
			boolean isDataChanged = splEditor.isDataChanged();
			// Execute-only mode: everything is disabled, then 50 is re-enabled only when data
			// changed, 130 always, 1301 stays off, and only toolbar button 50 may be active.
			md.setEnable(md.getMenuItems(), false);
			md.setMenuEnabled((short) 50, isDataChanged);
			md.setMenuEnabled((short) 130, true);
			md.setMenuEnabled((short) 1301, false);
			GVSpl.appTool.setBarEnabled(false);
			GVSpl.appTool.setButtonEnabled((short) 50, isDataChanged);
			GV.toolBarProperty.setEnabled(false);

			md.setMenuEnabled(GCSplSE.iPWD, true);

		}
		// The full password label shows when no password hash exists or the cell set is editable.
		md.resetPasswordMenu(!hasPassword() || !splControl.cellSet.isExecuteOnly());
	}

	protected void sheetDeactivated() {
		JWindowNames.stopMatch();
	}

	protected void dialogPassword() {
		DialogPassword dp = new DialogPassword(splControl.cellSet,
				hasPassword());
		dp.setVisible(true);
		// Only OK refreshes and marks the sheet changed.
		if (dp.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		refresh();
		setChanged(true);
	}

	// 输入密码
	protected void dialogInputPassword() {
		DialogInputPassword dip = new DialogInputPassword(true);
		dip.setPassword(null);
		dip.setVisible(true);
		if (dip.getOption() == JOptionPane.OK_OPTION) {
			String psw = dip.getPassword();
			// After setting the password, isExecuteOnly is read again; the view changes only if
			// editability differs, and initEditor runs only when it becomes editable.
			splControl.cellSet.setCurrentPassword(psw);
			boolean isFull = !splControl.cellSet.isExecuteOnly();
			((MenuSplSE) GV.appMenu).resetPasswordMenu(isFull);
			boolean lastEditable = splControl.contentView.isEditable();
			if (lastEditable != isFull) {
				splControl.contentView.setEditable(isFull);
				if (isFull) {
					splControl.contentView.initEditor((byte) 1);
				}
			}
			refresh();
		}
	}

	// 是否已设置密码
	protected boolean hasPassword() {
		// True when the stored password hash is a valid string.
		return StringUtils.isValidString(splControl.cellSet.getPasswordHash());
	}
}
