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
		// GVDql.appMenu must be a MenuMetaData here. The ids match the ToolBarMetaData buttons.
		MenuMetaData mMain = (MenuMetaData) GVDql.appMenu;
		JPopupMenu pop = new JPopupMenu();
		// Type 0 is a title node and is split by its user-object text. Type 1 adds and removes
		// tables, type 2 edits rows, and type 3 handles pseudo tables. Unknown types get an empty
		// menu.
		switch (node.getType()) {
		case 0:
			String sType = (String) node.getUserObject();
			if (sType.equals(GCDql.TITLE_TABLE)) {
				pop.add(mMain.cloneMenuItem((short) 4113));// 添加表
				pop.add(mMain.cloneMenuItem((short) 4114));// 添加参数表
			} else if (sType.equals(GCDql.TITLE_PSEUDO_TABLE)) {
				pop.add(mMain.cloneMenuItem((short) 4111));// 添加伪表
			}
			break;

		case 1:
			pop.add(mMain.cloneMenuItem((short) 4113));
			pop.add(mMain.cloneMenuItem((short) 4114));
			pop.addSeparator();
			pop.add(mMain.cloneMenuItem((short) 4115));
			pop.add(mMain.cloneMenuItem((short) 4116));
			break;
			case 2:
				pop.add(mMain.cloneMenuItem((short) 4121));
				pop.add(mMain.cloneMenuItem((short) 4123));
				pop.add(mMain.cloneMenuItem((short) 4125));
				pop.add(mMain.cloneMenuItem((short) 4127));
			break;

		case 3:
			pop.add(mMain.cloneMenuItem((short) 4111));
			pop.addSeparator();
			pop.add(mMain.cloneMenuItem((short) 4115));
			break;
		}
		return pop;
	}
}
