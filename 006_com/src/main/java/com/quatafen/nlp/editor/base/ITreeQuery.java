/*
 * Base of the editor's trees. It sets the node renderer, a lowered bevel border and single
 * selection. Each mouse release becomes either a popup or a node selection handed to the subclass.
 * Nodes must be QueryTreeNode, since both the mouse listener and the renderer cast to it.
 */
package com.quatafen.nlp.editor.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 词库编辑器的树：单选，点击节点时交给selectNode，右键弹出getPopupMenu的菜单
 *
 */
public abstract class ITreeQuery extends JTree {
	private static final long serialVersionUID = 1L;

	public ITreeQuery() {
		super();
		// A placeholder model whose root has an empty title; FunctionTree and WordTree replace it
		// in their own constructors.
		setModel(new DefaultTreeModel(new QueryTreeNode("")));
		setCellRenderer(new QueryTreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				JTree mTree = (JTree) e.getSource();
				// The closest path, so a click beside a row still selects that row.
				TreePath path = mTree.getClosestPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return;
				}
				QueryTreeNode node = (QueryTreeNode) path.getLastPathComponent();
				// The path is selected before either branch, so a right click also moves the
				// selection to the node whose popup is shown.
				mTree.setSelectionPath(path);
				if (e.getButton() == MouseEvent.BUTTON3) { // 右键
					JPopupMenu pop = getPopupMenu(node);
					// A null menu means the node has none, and nothing is shown.
					if (pop != null) {
						pop.show(e.getComponent(), e.getX(), e.getY());
					}
				} else {
					// Any button but the right one, the middle one included, selects the node.
					selectNode(node, path);
				}
			}
		});
	}

	public abstract void dataChanged();

	public abstract void selectNode(QueryTreeNode node, TreePath path);

	public abstract void selectView(String viewName, byte viewType);

	public abstract void resetNode(QueryTreeNode node);

	/**
	 * 获取某节点对应的弹出菜单
	 * 
	 * @param node
	 *            选中节点
	 * @return 弹出菜单
	 */
	public abstract JPopupMenu getPopupMenu(QueryTreeNode node);

	/**
	 * 获取根节点
	 */
	public QueryTreeNode getRoot() {
		return (QueryTreeNode) ((DefaultTreeModel) getModel()).getRoot();
	}

	class QueryTreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			QueryTreeNode node = (QueryTreeNode) value;
			// Matched nodes are drawn red; this runs after the default renderer has already picked
			// the selected or plain color, so red wins.
			if (node.isMatched()) {
				comp.setForeground(Color.RED);
			}
			if (comp instanceof JLabel) {
				((JLabel) comp).setIcon(node.getDispIcon());
			}
			return comp;
		}
	}
}
