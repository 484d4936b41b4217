/*
 * Builds a menu bar with File (new, open, close, close all, save, save as, recent files, quit),
 * and Edit for adding, removing and moving table items and rows. A System menu follows with
 * metadata loading, a hidden merge item, the window-list toggle and options. The AIO menu is added
 * when GVSplEE.isAIOEnabled is set, then the window and help menus. resetMenuText renames an
 * already-built item in place.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 定义资料字典的菜单
 *
 */
public class MenuDictionary extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuDictionary() {
		JMenu menu;
		// 文件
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
		
		//编辑
		menu = getMenu("edit", 'E', true);
		// Table-item actions come first and row actions after the separator.
		menu.add(newMenuItem(GCDql.iADD_TABLE, "edit.addtableitem", 'T', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iREMOVE_TABLE, "edit.removetableitem", 'D', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_NODE_UP, "edit.nodeup", 'U', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_NODE_DOWN, "edit.nodedown", 'W', Boolean.TRUE, true));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iADD_ROW, "edit.addrow", 'I', Boolean.TRUE,true));
		menu.add(newMenuItem(GCDql.iREMOVE_ROW, "edit.removerow", 'R', Boolean.TRUE,true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_UP, "edit.rowup", 'V', Boolean.FALSE,true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_DOWN, "edit.rowdown", 'N', Boolean.FALSE,true));
		add(menu);

		// 系统
		menu = getMenu("system", 'T', true);
		menu.add(newMenuItem(GCDql.iLOAD_METADATA, "system.loaddata", 'L', Boolean.FALSE,true));
		// The merge item is built but both hidden and disabled, so users can neither see nor
		// trigger it from this menu.
		JMenuItem mi = newMenuItem(GCDql.iMERGE_DCT, "system.mergedct",
				'G', Boolean.FALSE, false);
		mi.setVisible(false);
		mi.setEnabled(false);
		menu.add(mi);
		menu.addSeparator();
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
		// A menuId with no entry in menuItems is silently ignored, so callers need not check which
		// menu is currently installed.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if(mi != null) {
			mi.setText(newText);
		}
	}
	
}
