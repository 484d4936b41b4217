/*
 * Tree node holding a String label, whose icon is chosen by depth: a root icon, a table icon at
 * level 1, and a column icon below that.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

class NlpDataTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	private static final String IMG = "/com/quatafen/nlp/editor/images/";

	NlpDataTreeNode(String data) {
		super();
		setUserObject(data);
	}

	Icon getDispIcon() {
		return GM.getImageIcon(getIconName());
	}

	/**
	 * For example, a node at level 2 gives IMG followed by "treecolumn.gif".
	 */
	String getIconName() {
		String url = IMG + "tree";
		if (isRoot()) {
			url += "root.gif";
		} else if (getLevel() == 1) {
			url += "table.gif";
		} else {
			url += "column.gif";
		}
		return url;
	}

	public String toString() {
		return (String) getUserObject();
	}

}
