/*
 * Builds a node's right-click menu from clones of items in the application menu. A type 0 node
 * whose label equals TITLE_TABLE gets add-table, a type 1 node gets add-table and remove-table,
 * and every other node gets an empty popup.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;

import javax.swing.JPopupMenu;

/**
 * 表浏览故事板表字典右键菜单
 *
 */
public class PopupDictionary {
	/**
	 * 字典树右键菜单
	 * @param node
	 * @return
	 */
	public JPopupMenu getPopupMenu(DqlTreeNode node) {
		// The cast assumes GVDql.appMenu currently holds a MenuDictionary; any other menu class
		// throws ClassCastException here.
		MenuDictionary mMain = (MenuDictionary) GVDql.appMenu;
		JPopupMenu pop = new JPopupMenu();
		switch (node.getType()) {
		case 0:
			String sType = (String) node.getUserObject();
			if (sType.equals(GCDql.TITLE_TABLE)) {
				pop.add(mMain.cloneMenuItem(GCDql.iADD_TABLE));
			}
			break;
		case 1:
			pop.add(mMain.cloneMenuItem(GCDql.iADD_TABLE));
			pop.add(mMain.cloneMenuItem(GCDql.iREMOVE_TABLE));
			break;
		}
		// Node types other than 0 and 1 fall through the switch, so the caller receives an empty
		// popup and never null.
		return pop;
	}

}
