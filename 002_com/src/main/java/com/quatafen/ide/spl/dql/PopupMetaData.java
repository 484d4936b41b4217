/*
 * Builds right-click menus for metadata tree nodes from clones of application-menu items, chosen
 * by node type. Title nodes (type 0) offer add actions that depend on their label. Table nodes (1)
 * get add, remove and duplicate. Type 2 gets row editing, and type 3 gets pseudo-table add and
 * remove. Any other type gets an empty popup.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;

import javax.swing.JPopupMenu;

/**
 * 故事板右键菜单
 *
 */
public class PopupMetaData {

	/**
	 * 字典树右键菜单
	 * @param node
	 * @return
	 */
	public JPopupMenu getPopupMenu(DqlTreeNode node) {
		MenuMetaData mMain = (MenuMetaData) GVDql.appMenu;
		JPopupMenu pop = new JPopupMenu();
		switch (node.getType()) {
		case 0:
			// A type 0 node's user object is cast to String, so it must be a String label; a label
			// matching neither title leaves the popup empty.
			String sType = (String) node.getUserObject();
			if (sType.equals(GCDql.TITLE_TABLE)) {
				pop.add(mMain.cloneMenuItem(GCDql.iADD_TABLE));// 添加表
				pop.add(mMain.cloneMenuItem(GCDql.iADD_PTABLE));// 添加参数表
			} else if (sType.equals(GCDql.TITLE_PSEUDO_TABLE)) {
				pop.add(mMain.cloneMenuItem(GCDql.iADD_PSEUDO_TABLE));// 添加伪表
			}
			break;

		case 1:
			pop.add(mMain.cloneMenuItem(GCDql.iADD_TABLE));
			pop.add(mMain.cloneMenuItem(GCDql.iADD_PTABLE));
			pop.addSeparator();
			pop.add(mMain.cloneMenuItem(GCDql.iREMOVE_TABLE));
			pop.add(mMain.cloneMenuItem(GCDql.iDUPLICATE));
			break;
			// Type 2 nodes offer only row commands, in the same order as the row buttons on the
			// metadata toolbar.
			case 2:
				pop.add(mMain.cloneMenuItem(GCDql.iADD_ROW));
				pop.add(mMain.cloneMenuItem(GCDql.iREMOVE_ROW));
				pop.add(mMain.cloneMenuItem(GCDql.iMOVE_ROW_UP));
				pop.add(mMain.cloneMenuItem(GCDql.iMOVE_ROW_DOWN));
			break;

		case 3:
			pop.add(mMain.cloneMenuItem(GCDql.iADD_PSEUDO_TABLE));
			pop.addSeparator();
			pop.add(mMain.cloneMenuItem(GCDql.iREMOVE_TABLE));
			break;
		}
		// Types outside 0 to 3 fall through, so the result is an empty popup, never null.
		return pop;
	}
}
