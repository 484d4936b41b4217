/*
 * Draws each cell of the data table tree with the default label, then replaces the icon with the
 * one an NlpDataTreeNode supplies; other values keep the default icon.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 数据表树的节点绘制器，图标取自节点
 */
class NlpDataTreeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);
		if (value instanceof NlpDataTreeNode) {
			setIcon(((NlpDataTreeNode) value).getDispIcon());
		}
		return this;
	}
}
