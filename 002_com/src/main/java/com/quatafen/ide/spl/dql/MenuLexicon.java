/*
 * Builds a menu bar with File (new, open, close, close all, save, save as, recent files, quit),
 * and Edit for adding, removing and moving tables, nodes and rows. A System menu follows with data
 * loading, a hidden merge item, a search-test item, the window-list toggle and options. The AIO,
 * window and help menus come last. Whether search test is offered depends on the sheet that is
 * active when the menu is constructed.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 定义词典的菜单
 *
 */
public class MenuLexicon extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuLexicon() {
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
		menu.add(newMenuItem(GCDql.iADD_TABLE, "edit.addlmdtable", 'T', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iREMOVE_TABLE, "edit.removelmdtable", 'D', Boolean.TRUE, true));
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
		// The merge item exists but is hidden and disabled, so it cannot be seen or used from this
		// menu.
		JMenuItem miMerge = newMenuItem(GCDql.iMERGE_LXC, "system.mergelxc",
				'G', Boolean.FALSE, false);
		miMerge.setVisible(false);
		miMerge.setEnabled(false);
		menu.add(miMerge);
		
		//查询测试，当前文件是集群时隐藏
		ISheetDql sheet = GVDql.activeSheet;
		boolean isCloudSheet = (sheet!=null)?(sheet.getType()==ISheetDql.TYPE_CLOUD):false;
		JMenuItem miSearch = newMenuItem(GCDql.iSEARCH_TEST, "system.searchtest",
				'T', Boolean.FALSE);
		miSearch.setVisible(!isCloudSheet);
		miSearch.setEnabled(!isCloudSheet);
		menu.add(miSearch);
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
		// Looks the item up by ID in menuItems and renames it. A missing entry is ignored rather
		// than raising an error.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if(mi != null) {
			mi.setText(newText);
		}
	}
}
