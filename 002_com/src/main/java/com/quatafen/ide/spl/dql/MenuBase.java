/*
 * Builds a minimal menu bar: File with new, open, recent files and quit, then the shared system
 * menu, the AIO menu when enabled, and the window and help menus.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;

/**
 * 新建、打开等基本功能的菜单
 *
 */
public class MenuBase extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuBase() {
		JMenu menu;
		// 文件
		menu = getMenu("file", 'F', true);
		menu.add(newMenuItem(GCDql.iNEW, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iOPEN, "file.open", 'O', Boolean.TRUE, true));
		menu.addSeparator();
		JMenu subMenu = getRecentFile();
		// The recent-file submenu is stored under its ID in menuItems, so it can be found later by
		// that ID.
		menuItems.put(GCDql.iRECENT_FILE, subMenu);
		menu.add(subMenu);
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iQUIT, "file.quit", 'Q', Boolean.FALSE,true));
		add(menu);

		// 系统
		menu = getSystemMenu();
		add(menu);
		if(GVSplEE.isAIOEnabled) {
			add(getAIOMenu());
		}
		// 窗口
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		// 帮助
		menu = getHelperMenu();
		add(menu);

		resetLiveMenu();
	}

}
