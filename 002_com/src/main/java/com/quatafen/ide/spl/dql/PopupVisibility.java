/*
 * Builds right-click menus for tree nodes from clones of the application menu's items. A type 0
 * node labelled TITLE_TABLE gets add-table, a type 1 node gets add-table and remove-table, and
 * other nodes get an empty popup.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;

import javax.swing.JPopupMenu;

/**
 * 数据库连接对话框-可视化表定义节点右键菜单
 *
 */
public class PopupVisibility {

	/**
	 * 字典树右键菜单
	 * @param node
	 * @return
	 */
	public JPopupMenu getPopupMenu(DqlTreeNode node) {
		// Requires GVDql.appMenu to be a MenuVisibility at call time; otherwise the cast throws
		// ClassCastException.
		MenuVisibility mMain = (MenuVisibility) GVDql.appMenu;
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
		// Node types other than 0 and 1 return the empty popup rather than null.
		return pop;
	}
}
