// Stand-in for the missing IDE framework: the right-click menu of the script grid, made of copies of the main menu's items.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.GV;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class PopupSpl {
	/**
	 * The menu for the way the cells are selected (cells 1, rows 3, columns 4).
	 */
	public JPopupMenu getSplPop(byte selectStatus) {
		JPopupMenu pm = new JPopupMenu();
		AppMenu menu = GV.appMenu;
		if (menu == null) {
			return pm;
		}
		short[] ids;
		if (selectStatus == 3) {
			ids = new short[] { 1111, 1121, 1123, 0, 1145, 1141, 1164, 0, 1160, 1171 };
		} else if (selectStatus == 4) {
			ids = new short[] { 1111, 1121, 1123, 0, 1131, 1133, 1165, 0, 1160, 1171 };
		} else {
			ids = new short[] { 1111, 1121, 1123, 0, 1145, 1131, 0, 1160, 1171 };
		}
		for (short id : ids) {
			if (id == 0) {
				pm.addSeparator();
				continue;
			}
			JMenuItem mi = menu.cloneMenuItem(id);
			if (mi.getText() != null && mi.getText().length() > 0) {
				pm.add(mi);
			}
		}
		return pm;
	}
}
