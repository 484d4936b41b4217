/*
 * A file tree for the SE edition that adds a "search subdirectory" popup action for directory
 * nodes. Popup items store their action byte as the component name, and menuAction parses it back
 * to dispatch. Search and show both load a node's children if needed, then pass the node to the
 * shared split pane GVSplSE.jSPFileTree to list files.
 */
package com.quatafen.ide.spl.base;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GVSplSE;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FileTreeSE extends FileTree {
	private static final long serialVersionUID = 1L;
	/** 查找子目录 */
	public static final byte FILE_SEARCH = 21;

	protected JMenuItem getMenuItem(byte action, ActionListener al) {
		// A non-null item from the base class wins; only FILE_SEARCH is built here, and other
		// unknown actions yield null.
		JMenuItem mi = super.getMenuItem(action, al);
		if (mi != null) {
			return mi;
		}
		String title, imgPath;
		switch (action) {
		case FILE_SEARCH:
			title = mm.getMessage("filetree.searchdir");
			imgPath = "m_search.gif";
			mi = new JMenuItem(title);
			// The action is stored as text, e.g. "21", so menuAction can Byte.parseByte it.
			mi.setName(action + "");
			if (imgPath != null) {
				mi.setIcon(GM
						.getImageIcon("/com/quatafen/ide/common/resources/" + imgPath));
			}
			mi.addActionListener(al);
			return mi;
		}
		return null;
	}

	protected void menuAction(FileTreeNode node, JMenuItem mi) {
		super.menuAction(node, mi);
		nodeSelected(node);
		String sAction = mi.getName();
		// Every item name must parse as a byte or this throws before the switch.
		byte action = Byte.parseByte(sAction);
		switch (action) {
		case FILE_SEARCH:
			try {
				// Unloaded children are loaded first so the list sees the node's subnodes.
				if (!node.isLoaded()) {
					treeNodeWillExpand(node);
				}
				GVSplSE.jSPFileTree.searchFiles(node);
			} catch (Throwable t) {
				GMSpl.showException(t);
			}
			break;
		}
	}

	protected JPopupMenu getPopupMenu(FileTreeNode node) {
		MenuListener menuListener = new MenuListener(this, node);
		JPopupMenu popMenu = new JPopupMenu();
		if (node.isDir()) {
			popMenu.add(getMenuItem(OPEN_DIR, menuListener));
			popMenu.add(getMenuItem(REFRESH, menuListener));
			// Directories get open, refresh and search; files get open-file and
			// open-containing-folder; both get switch-path.
			popMenu.add(getMenuItem(FILE_SEARCH, menuListener)); // 增加查找子目录菜单
		} else {
			popMenu.add(getMenuItem(OPEN_FILE, menuListener));
			popMenu.add(getMenuItem(OPEN_FILE_DIR, menuListener));
		}
		popMenu.add(getMenuItem(SWITCH_PATH, menuListener));
		return popMenu;
	}

	public void showNode(FileTreeNode node) {
		// Null and non-directory nodes are ignored.
		if (node != null && node.isDir()) {
			try {
				if (!node.isLoaded()) {
					treeNodeWillExpand(node);
				}
				GVSplSE.jSPFileTree.refreshFiles(node);
			} catch (Throwable t) {
				GMSpl.showException(t);
			}
		}
	}

	protected void closeActiveNode() {
		GVSplSE.jSPFileTree.closeNode();
	}
}
