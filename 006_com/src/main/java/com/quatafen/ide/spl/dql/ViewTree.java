package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.TableTree;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * The tree of the view tab of a metadata sheet: its check boxes choose which tables and fields
 * the diagram shows, and a click selects the box of the table in the diagram.
 */
class ViewTree extends TableTree {
	private static final long serialVersionUID = 1L;

	private SheetMetaData sheet;

	ViewTree(SheetMetaData sheet) {
		this.sheet = sheet;
	}

	/**
	 * Showing or hiding a table in the diagram does not change the metadata.
	 */
	public void dataChanged() {
	}

	public void selectView(String name, byte type) {
		sheet.viewPanel.selectView(name, type);
	}

	/**
	 * A check box was toggled: the diagram follows.
	 */
	public void resetNode(DqlTreeNode node) {
		sheet.updateViewConfig(node);
	}

	public void selectNode(DqlTreeNode node, TreePath path) {
	}

	public JPopupMenu getPopupMenu(DqlTreeNode node) {
		return null;
	}
}
