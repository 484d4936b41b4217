// Stand-in for the missing IDE framework: draws a file tree node with its icon and title.
package com.quatafen.ide.spl.base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FileTreeRender extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) value;
			label.setText(node.getTitle());
			label.setIcon(node.getDispIcon());
		}
		return label;
	}
}
