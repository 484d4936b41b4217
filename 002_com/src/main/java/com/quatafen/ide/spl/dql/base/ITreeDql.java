/*
 * Abstract Swing tree of DqlTreeNode views and their fields; subclasses supply view selection,
 * node reset, popup menus and the change notice. A mouse release selects the node under the
 * cursor. On check nodes, a click inside the checkbox band cycles the tristate state, pushes it to
 * all descendants and recomputes every ancestor, while a click elsewhere only switches the view.
 * ViewConfig and View objects restore expansion, selection and visibility by matching root
 * children by name. Check nodes render as a checkbox, icon and label panel.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.swing.TristateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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

public abstract class ITreeDql extends JTree {

	private static final long serialVersionUID = 1L;
	// 是否允许勾选
	protected boolean isCheck = false;

	public ITreeDql() {
		// Starts with an empty-named folder root; getRoot and the other methods cast the model
		// root, so any replacement root must also be a DqlTreeNode.
		setModel(new DefaultTreeModel(new DqlTreeNode("")));
		setCellRenderer(new NodeRenderer());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		// Single selection, so getActiveNode can rely on one selection path.
		dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				JTree mTree = (JTree) e.getSource();
				// The closest path is used, so a click below the last row still lands on the
				// nearest node instead of nothing.
				TreePath path = mTree.getClosestPathForLocation(e.getX(), e
						.getY());
				if (path == null)
					return;
				DqlTreeNode node = (DqlTreeNode) path.getLastPathComponent();
				// Selecting before the popup is shown makes a right-click act on the clicked node.
				mTree.setSelectionPath(path);
				if (e.getButton() == MouseEvent.BUTTON3) {
					JPopupMenu pop = getPopupMenu(node);
					if (pop != null)
						pop.show(e.getComponent(), e.getX(), e.getY());
				} else {
					// 鼠标选择
					if (node.isCheckNode()) {
						selectNode(node, path);
						int x = e.getX();
						// 未点中选择框时只切换视图
						switch (node.getLevel()) {
						case 0:
							// Each depth has a 12-pixel checkbox band about 15 to 16 pixels
							// further right than the one above it. For example, a level-1 click at
							// x=50 toggles, while one at x=70 only selects the view. Levels deeper
							// than 2 match no case and always toggle.
							if (x < 31 || x > 43) {
								selectViewOf(node);
								return;
							}
							break;
						case 1:
							if (x < 47 || x > 59) {
								selectViewOf(node);
								return;
							}
							break;
						case 2:
							if (x < 62 || x > 74) {
								selectViewOf(node);
								return;
							}
							break;
						}
						byte oldState = node.getSelectedState();
						// SELECTED and DONT_CARE both go to NOT_SELECTED and NOT_SELECTED goes to
						// SELECTED, so clicking a partly selected node clears it.
						byte newState = DqlTreeNode.NOT_SELECTED;
						switch (oldState) {
						case DqlTreeNode.NOT_SELECTED:
							newState = DqlTreeNode.SELECTED;
							break;
						case DqlTreeNode.DONT_CARE:
							newState = DqlTreeNode.NOT_SELECTED;
							break;
						}
						node.setSelectedState(newState);
						// Children are set first and ancestors second, because updateParentState
						// reads each parent's already-updated children.
						setChildrenState(node, newState);
						updateParentState(node);
						((DefaultTreeModel) mTree.getModel())
								.nodeStructureChanged(node);
						resetNode(node);
					} else
						selectNode(node, path);
				}
			}
		});
		addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
			}

		});
	}

	// 数据变化后触发
	public abstract void dataChanged();

	public abstract void selectView(String name, byte type);

	// 重置节点
	public abstract void resetNode(DqlTreeNode node);

	// 选中节点
	public abstract void selectNode(DqlTreeNode node, TreePath path);

	// 右键菜单
	public abstract JPopupMenu getPopupMenu(DqlTreeNode node);

	// 节点顺序调整
	public void exchangeNode(byte type, int i1, int i2) {
		// Works on root children only and does not use type. DefaultMutableTreeNode.insert first
		// removes the node from its old place. For example, swapping 0 and 2 in [A,B,C]: inserting
		// A at 2 gives [B,C,A], then C at 0 gives [C,B,A].
		DqlTreeNode root = getRoot();
		DqlTreeNode node1 = (DqlTreeNode) root.getChildAt(i1);
		DqlTreeNode node2 = (DqlTreeNode) root.getChildAt(i2);
		root.insert(node1, i2);
		root.insert(node2, i1);
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		dataChanged();
	}

	/**
	 * 建立带选择框的节点面板
	 */
	private JPanel createCheckNodePanel(JTree tree, DqlTreeNode node,
			boolean sel) {
		// Builds a new panel on every render call, with the checkbox to the west, the icon in the
		// center and the name to the east. The node's byte state is mapped onto the checkbox's own
		// constants.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		TristateCheckBox check = new TristateCheckBox();
		switch (node.getSelectedState()) {
		case DqlTreeNode.NOT_SELECTED:
			check.setState(TristateCheckBox.NOT_SELECTED);
			break;
		case DqlTreeNode.SELECTED:
			check.setState(TristateCheckBox.SELECTED);
			break;
		case DqlTreeNode.DONT_CARE:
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
		if (sel) {
			// Borrows the default renderer's selection colour so checked rows highlight like plain
			// rows.
			Color backColor = new DefaultTreeCellRenderer()
					.getBackgroundSelectionColor();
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
	 * 选择节点所在的视图，字段节点取其上级节点
	 */
	private void selectViewOf(DqlTreeNode node) {
		// Field nodes sit at level 2, so their parent view is passed on; nodes at other levels
		// pass themselves.
		if (node.getLevel() == 2)
			node = (DqlTreeNode) node.getParent();
		selectView(node.getName(), node.getType());
	}

	private void setChildrenState(DqlTreeNode pNode, byte state) {
		for (int i = 0; i < pNode.getChildCount(); i++) {
			DqlTreeNode subNode = (DqlTreeNode) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setChildrenState(subNode, state);
		}
	}

	/**
	 * Walks up until the parent is no longer a DqlTreeNode, and each parent takes the highest
	 * child state by byte value. If that maximum is SELECTED but not every child is SELECTED, the
	 * parent becomes DONT_CARE. For example, children SELECTED and NOT_SELECTED give DONT_CARE,
	 * and children all NOT_SELECTED give NOT_SELECTED.
	 */
	private void updateParentState(DqlTreeNode node) {
		while (node.getParent() instanceof DqlTreeNode) {
			DqlTreeNode pNode = (DqlTreeNode) node.getParent();
			byte tempState = DqlTreeNode.NOT_SELECTED;
			boolean allSelected = true;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				DqlTreeNode subNode = (DqlTreeNode) pNode.getChildAt(i);
				if (subNode.getSelectedState() != DqlTreeNode.SELECTED) {
					allSelected = false;
				}
				if (subNode.getSelectedState() > tempState) {
					tempState = subNode.getSelectedState();
				}
			}
			if (tempState == DqlTreeNode.SELECTED
					&& allSelected == false) {
				tempState = DqlTreeNode.DONT_CARE;
			}
			pNode.setSelectedState(tempState);
			node = pNode;
		}
	}

	public DqlTreeNode getRoot() {
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		return (DqlTreeNode) treeModel.getRoot();
	}

	public void setCheckNode(boolean isCheckNode) {
		this.isCheck = isCheckNode;
	}

	public boolean isCheckNode() {
		return isCheck;
	}

	public DqlTreeNode getActiveNode() {
		TreePath path = getSelectionPath();
		if (path == null)
			return null;
		return (DqlTreeNode) path.getLastPathComponent();
	}

	// 展开/折叠该表视图节点
	public void expandNode(View view) {
		DqlTreeNode root = getRoot();
		int c = root.getChildCount();
		for (int i = 0; i < c; i++) {
			DqlTreeNode node = (DqlTreeNode) root.getChildAt(i);
			// Every root child with that name is updated, not just the first. Only the node's
			// expand flag is set; the JTree's own expanded paths are not changed here.
			if (node.getName().equals(view.name)) {
				node.setExpand(view.isExpand);
				((DefaultTreeModel) getModel()).nodeStructureChanged(node);
			}
		}
	}

	public void setViewConfig(ViewConfig vc) {
		if (vc == null) {
			return;
		}
		applyTableViews(vc.getTableViews());
	}

	// 应用表视图列表
	private void applyTableViews(View[] views) {
		DqlTreeNode root = getRoot();
		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				View v = views[i];
				// Views with no matching root child are skipped. Field names and fieldsVisible are
				// read with the same index j as parallel arrays. A field whose flag is false is
				// set to NOT_SELECTED, while true leaves its state as it was.
				DqlTreeNode vNode = findChildNode(root, v.name);
				if (vNode != null) {
					vNode.setExpand(v.isExpand);
					vNode.setSelectedState(v.selectedState);
					vNode.setVisible(v.isVisible);
					if (v.fields != null) {
						for (int j = 0; j < v.fields.length; j++) {
							String field = v.fields[j];
							DqlTreeNode subNode = findChildNode(vNode, field);
							if (subNode != null && v.fieldsVisible != null
									&& !v.fieldsVisible[j]) {
								subNode.setSelectedState(DqlTreeNode.NOT_SELECTED);
							}
						}
					}
				}
			}
			((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		}
	}

	/**
	 * Returns the first direct child with an equal name, or null for a null parent, a null name or
	 * no match.
	 */
	private DqlTreeNode findChildNode(DqlTreeNode parent, String name) {
		if (parent == null || name == null) {
			return null;
		}
		int c = parent.getChildCount();
		for (int i = 0; i < c; i++) {
			DqlTreeNode node = (DqlTreeNode) parent.getChildAt(i);
			if (name.equals(node.getName())) {
				return node;
			}
		}
		return null;
	}

	// 选中视图节点
	public void selectViewNode(View view) {
		DqlTreeNode root = getRoot();
		int c = root.getChildCount();
		for (int i = 0; i < c; i++) {
			DqlTreeNode node = (DqlTreeNode) root.getChildAt(i);
			// With single selection, if several root children share the name, the last one ends up
			// selected.
			if (node.getName().equals(view.name)) {
				TreePath path = new TreePath(node.getPath());
				setSelectionPath(path);
				scrollPathToVisible(path);
			}
		}
	}

	// 展开/折叠所有表视图节点
	public void expandAllNode(boolean isExpand) {
		// Sets the flag on each top-level view node, then refreshes the root as well.
		DqlTreeNode root = getRoot();
		int c = root.getChildCount();
		for (int i = 0; i < c; i++) {
			DqlTreeNode node = (DqlTreeNode) root.getChildAt(i);
			node.setExpand(isExpand);
			((DefaultTreeModel) getModel()).nodeStructureChanged(node);
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
	}

	/**
	 * Not used by the constructor, which installs NodeRenderer; both render check nodes as a
	 * panel and matched nodes in red.
	 */
	class DqlTreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public DqlTreeRender() {
			super();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value,
					sel, expanded, leaf, row, hasFocus);
			DqlTreeNode node = (DqlTreeNode) value;
			// 是否有选择框
			if (node.isCheckNode()) {
				return createCheckNodePanel(tree, node, sel);
			}
			// 符合过滤条件的节点显示红色
			if (node.isMatched()) {
				comp.setForeground(Color.RED);
			}
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				label.setIcon(node.getDispIcon());
			}
			return comp;
		}
	}

	/**
	 * Check nodes get the built panel instead of the default label. Other nodes keep the default
	 * label, drawn in red when matched and with the node's own icon in place of the default one.
	 */
	class NodeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public NodeRenderer() {
			super();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Component comp = super.getTreeCellRendererComponent(tree, value,
					sel, expanded, leaf, row, hasFocus);
			DqlTreeNode node = (DqlTreeNode) value;
			// 是否有选择框
			if (node.isCheckNode()) {
				return createCheckNodePanel(tree, node, sel);
			}
			// 符合过滤条件的节点显示红色
			if (node.isMatched()) {
				comp.setForeground(Color.RED);
			}
			if (comp instanceof JLabel) {
				JLabel label = (JLabel) comp;
				label.setIcon(node.getDispIcon());
			}
			return comp;
		}
	}
}
