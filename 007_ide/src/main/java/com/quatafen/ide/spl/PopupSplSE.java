/*
 * Extends the SPL pop-up menu, adding the function-assist item when the selection status is 1.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GV;

import javax.swing.JPopupMenu;

/**
 * SPL右键菜单(SE)
 */
public class PopupSplSE extends PopupSpl {


	public JPopupMenu getSplPop(byte selectStatus) {
		JPopupMenu pm =  super.getSplPop(selectStatus);
		if (selectStatus == 1) {
			int count = pm.getComponentCount();
			MenuSpl mSpl = (MenuSpl) GV.appMenu;
			// A clone of the menu bar's item, inserted two places before the end.
			pm.insert(mSpl.cloneMenuItem(GCSplSE.iFUNC_ASSIST), count - 2);
		}
		return pm;
	}
	
}
