/*
 * Builds a right-click menu for lexicon tree nodes by cloning items from the application menu. A
 * type 4 node gets add-table and remove-table, a type 0 node gets an empty popup, and any other
 * type gets null.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;

import javax.swing.JPopupMenu;

/**
 * 数据库连接对话框-词法定义右键菜单
 *
 */
public class PopupLexicon {

	/**
	 * 字典树右键菜单
	 * @param node
	 * @return
	 */
	public JPopupMenu getPopupMenu(DqlTreeNode node) {
		MenuLexicon mMain = (MenuLexicon) GVDql.appMenu;
		JPopupMenu pop = new JPopupMenu();
		switch (node.getType()) {
		case 0:
			break;
		case 4:
			pop.add(mMain.cloneMenuItem(GCDql.iADD_TABLE));
			pop.add(mMain.cloneMenuItem(GCDql.iREMOVE_TABLE));
			break;
		// Unlike type 0, which returns an empty popup, every other type returns null, so callers
		// must check for null before showing the result.
		default:
			return null;
		}
		return pop;
	}
}
