/*
 * Builds a menu bar of file, edit and system menus whose items are keyed by GCDql command ids,
 * then adds an optional AIO menu, the window menu and the helper menu, in that order. Each item
 * comes from the inherited newMenuItem with a resource key and a mnemonic. The window menu is kept
 * in the inherited tmpLiveMenu field, and resetLiveMenu runs only after every menu has been added.
 * resetMenuText later relabels a single item by its id.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 数据库连接对话框-可视化表定义菜单
 *
 */
public class MenuVisibility extends MenuFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造
	 */
	public MenuVisibility() {
		JMenu menu;
		menu = getMenu("file", 'F', true);
		menu.add(newMenuItem(GCDql.iNEW, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iOPEN, "file.open", 'O', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCDql.iCLOSE, "file.close", 'W', Boolean.TRUE));
		menu.add(newMenuItem(GCDql.iCLOSE_ALL, "file.closeall", 'C',
				Boolean.FALSE));
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iSAVE, "file.save", 'S', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCDql.iSAVEAS, "file.saveas", 'A',
				Boolean.FALSE, true));
		menu.add(getRecentFile());
		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iQUIT, "file.quit", 'Q', Boolean.FALSE, true));
		add(menu);

		menu = getMenu("edit", 'E', true);
		menu
				.add(newMenuItem(GCDql.iADD_TABLE, "edit.addtable", 'T',
						Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iREMOVE_TABLE, "edit.removetable", 'D',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_NODE_UP, "edit.nodeup", 'U',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_NODE_DOWN, "edit.nodedown", 'W',
				Boolean.TRUE, true));
		menu.addSeparator();

		menu.add(newMenuItem(GCDql.iADD_ROW, "edit.addrow", 'I', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCDql.iREMOVE_ROW, "edit.removerow", 'R',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_UP, "edit.rowup", 'V',
				Boolean.FALSE, true));
		menu.add(newMenuItem(GCDql.iMOVE_ROW_DOWN, "edit.rowdown", 'N',
				Boolean.FALSE, true));
		add(menu);

		// 系统菜单
		menu = getMenu("system", 'T', true);

		menu.add(newMenuItem(GCDql.iLOAD_METADATA, "system.loaddata", 'L',
				Boolean.FALSE, true));
		// The merge item is built like the others but hidden and disabled before it is added, so
		// the system menu contains it without showing it or letting it fire.
		JMenuItem mi = newMenuItem(GCDql.iMERGE_VSB, "system.mergevsb", 'G',
				Boolean.FALSE, false);
		mi.setVisible(false);
		mi.setEnabled(false);
		menu.add(mi);

		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iSHOW_WINLIST, "window.showwinlist",
				'W', Boolean.FALSE, false));

		menu.addSeparator();
		menu.add(newMenuItem(GCDql.iOPTIONS, "system.options", 'O',
				Boolean.FALSE, true));
		add(menu);
		// The AIO menu is added only when GVSplEE.isAIOEnabled is set, so the window and helper
		// menus move one place to the right when it is present.
		if (GVSplEE.isAIOEnabled) {
			add(getAIOMenu());
		}
		
		// The window menu is stored in the inherited tmpLiveMenu rather than a local, so later
		// live-menu calls can reach it.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		menu = getHelperMenu();
		add(menu);
		// Called last so that it runs against a menu bar that already holds every menu.
		resetLiveMenu();
	}
	
	/**
	 * Looks the item up by id in the inherited menuItems map; an id with no entry is ignored, so a
	 * bad id changes nothing and throws nothing.
	 */
	public void resetMenuText(short menuId, String newText) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setText(newText);
		}
	}
}
