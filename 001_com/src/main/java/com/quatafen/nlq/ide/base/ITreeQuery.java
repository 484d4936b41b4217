/*
 * Abstract base tree for the query IDE with single selection, a bevel border, and a renderer that
 * draws tristate checkbox rows for check nodes. A mouse-release handler selects the nearest row
 * and shows the subclass popup on a right click. For check nodes, a click inside the checkbox area
 * toggles the state, pushes it down to all descendants and then recomputes each ancestor.
 * Subclasses supply the selection, view, reset, change-notice and popup behavior.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.ide.common.swing.TristateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class ITreeQuery extends JTree {
	private static final long serialVersionUID = 1L;
	/**
	 * Set by setCheckNode and read back only through isCheckNode(). Rendering and clicks test each
	 * node's own isCheckNode instead.
	 */
	protected boolean isCheck = false;

	public ITreeQuery() {
		super();

		// Placeholder model with an empty-named root, so the tree has a root until a subclass
		// installs its own model.
		setModel(new DefaultTreeModel(new QueryTreeNode("")));
		setCellRenderer(new QueryTreeRender_2());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		// Work happens on release so the row under the pointer is selected before any popup or
		// toggle. getClosestPathForLocation picks the nearest row even when the click falls below
		// the last row.
		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				JTree mTree = (JTree) e.getSource();
				TreePath path = mTree.getClosestPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return;
				}

				QueryTreeNode node = (QueryTreeNode) path.getLastPathComponent();
				mTree.setSelectionPath(path);
				if (e.getButton() == MouseEvent.BUTTON3) {	//右键
					JPopupMenu pop = getPopupMenu(node);
					if (pop != null) {
						pop.show(e.getComponent(), e.getX(), e.getY());
					}
				} else if (node.isCheckNode()) {
					// 对于带select属性的节点，还需要看checkbox是不是选中的
					selectNode(node, path);
					// The checkbox sits in a fixed pixel band that moves right with depth. For
					// example, a level-1 click at x=50 lies within 47..59 and toggles, while x=80
					// only selects the node's view.
					int x = e.getX();
					int minX = 0;
					int maxX = 0;
					switch (node.getLevel()) {
					case 0:
						minX = 31;
						maxX = 43;
						break;
					case 1:
						minX = 47;
						maxX = 59;
						break;
					case 2:
						minX = 62;
						maxX = 74;
						break;
					default:
						// 更深层级的节点点击任意位置都切换选中状态
						minX = x;
						maxX = x;
						break;
					}
					// selectNode has already run above, so a click outside the band still selects
					// the node and then also selects its view without toggling.
					if (x < minX || x > maxX) {
						selectViewOf(node);
						return;
					}
					
					// Toggle rule: SELECTED becomes NOT_SELECTED, NOT_SELECTED becomes SELECTED,
					// and a partial DONT_CARE state clears to NOT_SELECTED. Any other state value
					// writes 0.
					byte oldState = node.getSelectedState();
					byte newState = 0;
					switch (oldState) {
					case QueryTreeNode.SELECTED:
						newState = QueryTreeNode.NOT_SELECTED;
						break;
					case QueryTreeNode.NOT_SELECTED:
						newState = QueryTreeNode.SELECTED;
						break;
					case QueryTreeNode.DONT_CARE:
						newState = QueryTreeNode.NOT_SELECTED;
						break;
					}
					// Children take the new state first so updateParentStates sees final child
					// values when it recomputes ancestors. After that, the subtree view is
					// refreshed and the subclass resets the node.
					node.setSelectedState(newState);
					setChildrenState(node, newState);
					updateParentStates(node);
					((DefaultTreeModel) mTree.getModel()).nodeStructureChanged(node);
					resetNode(node);
				} else {
					selectNode(node, path);

				}
			}

			public void mouseClicked(MouseEvent e) {
			}
		});

		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {

			}
		});
	}

	public abstract void dataChanged();

	public abstract void selectNode(QueryTreeNode node, TreePath path);

	public abstract void selectView(String olapName, byte state);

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
	 * 交换两个节点
	 * @param st
	 * @param nodeIndex			交换对象下标
	 * @param nodeTargetIndex	目标位置下标
	 */
	public void exchangeNode(byte st, int nodeIndex, int nodeTargetIndex) {
		// Swaps two root children by inserting each at the other's index. For example, children
		// A,B,C with indexes 0 and 2 become C,B,A. Both indexes must be valid for getChildAt, and
		// st is not read. After the swap, the root is reported to the model and dataChanged lets
		// the subclass react.
		QueryTreeNode node, targetNode;
		QueryTreeNode root = getRoot();
		node = (QueryTreeNode) root.getChildAt(nodeIndex);
		targetNode = (QueryTreeNode) root.getChildAt(nodeTargetIndex);
		root.insert(node, nodeTargetIndex);
		root.insert(targetNode, nodeIndex);
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);

		dataChanged();
	}

	/**
	 * 创建带checkbox的节点
	 * 
	 * @param tree
	 * @param node
	 * @param sel
	 *            是否被选中
	 * @return
	 */
	private JPanel buildCheckNodePanel(JTree tree, QueryTreeNode node, boolean sel) {
		// Builds a fresh row panel on each render: checkbox at the west, icon in the center and
		// name at the east. The three QueryTreeNode states map one to one onto TristateCheckBox
		// states, and any other value keeps the checkbox's initial state.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		TristateCheckBox check = new TristateCheckBox();
		switch (node.getSelectedState()) {
		case QueryTreeNode.NOT_SELECTED:
			check.setState(TristateCheckBox.NOT_SELECTED);
			break;
		case QueryTreeNode.SELECTED:
			check.setState(TristateCheckBox.SELECTED);
			break;
		case QueryTreeNode.DONT_CARE:
			check.setState(TristateCheckBox.DONT_CARE);
			break;
		}
		check.setForeground(tree.getForeground());
		check.setBackground(tree.getBackground());

		JPanel panelCheck = new JPanel(new BorderLayout());
		JPanel panelEmpty = new JPanel();
		panelEmpty.setOpaque(false);
		panelCheck.setOpaque(false);
		panelCheck.add(check, BorderLayout.EAST);
		panelCheck.add(panelEmpty, BorderLayout.CENTER);

		panel.add(panelCheck, BorderLayout.WEST);
		JLabel labelIcon = new JLabel(node.getDispIcon());
		panel.add(labelIcon, BorderLayout.CENTER);
		JLabel labelName = new JLabel("  " + node.getName());
		panel.add(labelName, BorderLayout.EAST);

		// When the row is selected, every part takes the default renderer's selection color so the
		// whole row highlights. Otherwise every part takes the tree background.
		if (sel) {
			Color backColor = (new DefaultTreeCellRenderer()).getBackgroundSelectionColor();
			panel.setBackground(backColor);
			check.setBackground(backColor);
			labelIcon.setBackground(backColor);
			labelName.setBackground(backColor);
		} else {
			labelIcon.setBackground(tree.getBackground());
			labelName.setBackground(tree.getBackground());
			panel.setBackground(tree.getBackground());
			check.setBackground(tree.getBackground());
		}
		labelIcon.setForeground(tree.getForeground());
		labelName.setForeground(tree.getForeground());
		panel.setForeground(tree.getForeground());
		check.setForeground(tree.getForeground());
		return panel;
	}

	/**
	 * 选中节点对应的视图，第二级节点取其父节点
	 * 
	 * @param node
	 */
	private void selectViewOf(QueryTreeNode node) {
		// Only a level-2 node is mapped to its parent. A node at any other level passes its own
		// name and type.
		if (node.getLevel() == 2) {
			node = (QueryTreeNode) node.getParent();
		}
		selectView(node.getName(), node.getType());
	}

	/**
	 * 设置子节点选中状态
	 */
	private void setChildrenState(QueryTreeNode pNode, byte state) {
		// Recursion reaches every descendant depth first, not only the direct children.
		QueryTreeNode subNode;
		for (int i = 0; i < pNode.getChildCount(); i++) {
			subNode = (QueryTreeNode) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setChildrenState(subNode, state);
		}
	}

	/**
	 * 更新父节点选中状态
	 */
	private void updateParentStates(QueryTreeNode node) {
		// Walks up while the parent is a QueryTreeNode, recomputing each parent from all its
		// children. The result is the largest child value by the constants' numeric order, except
		// that SELECTED becomes DONT_CARE unless every child is SELECTED.
		QueryTreeNode pNode;
		while (node.getParent() instanceof QueryTreeNode) {
			pNode = (QueryTreeNode) node.getParent();
			byte tempState = 0;
			boolean allSelected = true;
			QueryTreeNode subNode;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				subNode = (QueryTreeNode) pNode.getChildAt(i);
				if (subNode.getSelectedState() != QueryTreeNode.SELECTED) {
					allSelected = false;
				}
				if (subNode.getSelectedState() > tempState) {
					tempState = subNode.getSelectedState();
				}
			}
			if (tempState == QueryTreeNode.SELECTED && !allSelected) {
				tempState = QueryTreeNode.DONT_CARE;
			}
			pNode.setSelectedState(tempState);
			node = pNode;
		}
	}

	/**
	 * Check nodes get a newly built checkbox panel in place of the label. Other nodes keep the
	 * default label with the node's own icon, drawn in red when the node is matched.
	 */
	class QueryTreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public QueryTreeRender() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			QueryTreeNode node = (QueryTreeNode) value;
			if (node.isCheckNode()) {
				return buildCheckNodePanel(tree, node, sel);
			}
			if (node.isMatched()) {
				comp.setForeground(Color.RED);
			}
			if (comp instanceof JLabel) {
				((JLabel) comp).setIcon(node.getDispIcon());
			}
			return comp;
		}
	}

	/**
	 * Renders exactly like QueryTreeRender, and this is the renderer the constructor installs.
	 */
	class QueryTreeRender_2 extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			QueryTreeNode node = (QueryTreeNode) value;
			if (node.isCheckNode()) {
				return buildCheckNodePanel(tree, node, sel);
			}
			if (node.isMatched()) {
				comp.setForeground(Color.RED);
			}
			if (comp instanceof JLabel) {
				((JLabel) comp).setIcon(node.getDispIcon());
			}
			return comp;
		}
	}

	/**
	 * 获取根节点
	 * 
	 * @return
	 */
	public QueryTreeNode getRoot() {
		// Assumes a DefaultTreeModel whose root is a QueryTreeNode, as both constructors shown set
		// up.
		DefaultTreeModel treeModel = (DefaultTreeModel) this.getModel();
		return (QueryTreeNode) treeModel.getRoot();
	}

	/**
	 * 设置树节点是否是带checkbox的
	 * 
	 * @param isCheckNode
	 */
	public void setCheckNode(boolean isCheckNode) {
		isCheck = isCheckNode;
	}

	public boolean isCheckNode() {
		return isCheck;
	}

	public QueryTreeNode getActiveNode() {
		// Returns null when no row is selected.
		TreePath path = this.getSelectionPath();
		if (path == null) {
			return null;
		}
		return (QueryTreeNode) path.getLastPathComponent();
	}

	/**
	 * Only the root's direct children get the expand flag. Each changed child and then the root
	 * are reported so the view rebuilds.
	 */
	public void expandAllNode(boolean isExpand) {
		QueryTreeNode root = getRoot();
		QueryTreeNode node;
		int c = root.getChildCount();
		for (int i = 0; i < c; i++) {
			node = (QueryTreeNode) root.getChildAt(i);
			node.setExpand(isExpand);
			((DefaultTreeModel) this.getModel()).nodeStructureChanged(node);
		}
		((DefaultTreeModel) this.getModel()).nodeStructureChanged(root);
	}
}
