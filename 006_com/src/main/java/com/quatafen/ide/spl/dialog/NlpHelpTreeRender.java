/*
 * Draws each help tree cell with the default label. For an NlpHelpTreeNode it then sets the node's
 * own icon and display text, which is in parentheses when the parameter name may be left out.
 */
package com.quatafen.ide.spl.dialog;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * 帮助树的节点绘制器：图标取自节点，参数名可省略的参数或字段在名称后加注释
 */
class NlpHelpTreeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
				row, hasFocus);
		if (value instanceof NlpHelpTreeNode) {
			NlpHelpTreeNode node = (NlpHelpTreeNode) value;
			setIcon(node.getDispIcon());
			setText(node.getDispText());
		}
		return this;
	}
}
