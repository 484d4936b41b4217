/*
 * Builds a menu bar with File (new, open, close, close all, save, save as, recent files, quit), a
 * System menu holding the window-list toggle and options, the AIO menu when GVSplEE.isAIOEnabled
 * is set, and the inherited window and help menus. resetMenuText renames a built item by its ID.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuDataMaintenance extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuDataMaintenance() {
		JMenu menu;
		menu = getMenu("file", 'F', true);
		menu.add(newMenuItem(GCDql.iNEW, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iOPEN, "file.open", 'O', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iCLOSE, "file.close", 'W', Boolean.TRUE));
		menu.add(newMenuItem(GCDql.iCLOSE_ALL, "file.closeall", 'C', Boolean.FALSE));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iSAVE, "file.save", 'S', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iSAVEAS, "file.saveas",
				'A', Boolean.FALSE, true));
		menu.add(getRecentFile());
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iQUIT, "file.quit", 'Q', Boolean.FALSE,true));
		add(menu);

		// 系统
		menu = getMenu("system", 'T', true);
		menu.add(newMenuItem(GCDql.iSHOW_WINLIST, "window.showwinlist",
				'W', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iOPTIONS, "system.options",
				'O', Boolean.FALSE, true));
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
	
	/**
	 * 改变菜单Text文本动态设置
	 */
	public void resetMenuText(short menuId, String newText) {
		// An ID with no entry in menuItems is ignored. The cast also accepts submenus, since JMenu
		// extends JMenuItem.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if(mi != null) {
			mi.setText(newText);
		}
	}
	
}
