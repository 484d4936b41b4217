/*
 * Builds the editor's menu bar in order: File (New, Open, a recent-files submenu, Quit), then the
 * system menu, then the window menu. The recent-files submenu is also stored in menuItems under
 * GCQuery.iRECENT_FILE, and the window menu is kept in tmpLiveMenu before resetLiveMenu runs.
 */
package com.quatafen.nlp.editor;

import javax.swing.JMenu;

public class MenuBase extends MenuFactory {
	private static final long serialVersionUID = 1L;
	public MenuBase() {
		JMenu menu = getMenu(GCQuery.FILE, 'F', true);
		//文件菜单(File)
		//菜单项：新建(N)
		menu.add(newMenuItem(GCQuery.iNEW, GCQuery.NEW, 'N', Boolean.TRUE, true));
		//菜单项：打开(O)
		menu.add(newMenuItem(GCQuery.iOPEN, GCQuery.OPEN, 'O', Boolean.TRUE, true));
		menu.addSeparator();
		//子菜单：最近的文件列表
		JMenu subMenu = getRecentFile();
		//按编号登记子菜单，以便维护最近的文件列表
		menuItems.put(GCQuery.iRECENT_FILE, subMenu);
		menu.add(subMenu);
		menu.addSeparator();
		menu.add(newMenuItem(GCQuery.iQUIT, GCQuery.QUIT, 'Q', Boolean.FALSE, true));
		add(menu);
		// Menus appear in the order they are added, so File, system and Window follow each other
		// left to right.
		menu = getSystemMenu();
		add(menu);
		//窗口菜单(Windows)
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		resetLiveMenu();
		
	}
}
