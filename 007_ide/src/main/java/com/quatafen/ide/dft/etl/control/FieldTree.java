/*
 * Swing tree that lists source-table steps and their fields under one fixed root. refresh rebuilds
 * every table and field node from an EtlSteps list and then tells the model the structure changed.
 * The renderer asks each FieldNode for its icon. The mouse adapter passes double-clicked nodes to
 * the abstract doubleClicked method, which subclasses implement. The selection model allows
 * several separate nodes to be selected at once.
 */
package com.quatafen.ide.dft.etl.control;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.dft.etl.resources.EtlMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * 字段树
 *
 */
public abstract class FieldTree extends JTree {
	private static final long serialVersionUID = 1L;
	MessageManager em = EtlMessage.get();

	private FieldNode root;

	/**
	 * 构造方法
	 * 
	 * @param root
	 *            FieldNode
	 */
	public FieldTree(FieldNode root) {
		// JTree wraps the root in a DefaultTreeModel, which nodeStructureChanged later casts to.
		super(root);
		this.root = root;
		this.setCellRenderer(new TreeRender());
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.setSelectionModel(dtsm);
		addMouseListener(new mTree_mouseAdapter());
	}

	private boolean isSourceTable(Step step) {
		String className = step.getClass().getName();
		// The runtime class name is tested, so only step classes in that package whose names begin
		// with "From" count as source tables.
		return className.startsWith("com.quatafen.ide.dft.etl.meta.From");
	}

	public void refresh(EtlSteps es) {
		// Clearing first keeps repeated refreshes from adding the same tables twice.
		root.removeAllChildren();
		for (int i = 0; i < es.size(); i++) {
			Step step = es.get(i);
			if (isSourceTable(step)) {
				String name = step.getName();
				FieldNode tableNode = new FieldNode(name,
						FieldNode.TYPE_TABLE);
				root.add(tableNode);
				String[] fields = step.getFields();
				// getFields must not return null; an empty array leaves a table node with no field
				// children.
				for (String fieldName : fields) {
					FieldNode fieldNode = new FieldNode(fieldName,
							FieldNode.TYPE_FIELD);
					tableNode.add(fieldNode);
				}
			}
		}
		// The nodes were changed directly, so the model must be told, or the view keeps showing
		// the old rows.
		nodeStructureChanged(root);
	}

	public abstract void doubleClicked(FieldNode node);

	/**
	 * 描述树节点的图标
	 *
	 */
	class TreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public TreeRender() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			// 调用父类的方法
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			// Every node in the model is assumed to be a FieldNode.
			FieldNode node = (FieldNode) value;
			this.setIcon(node.getDispIcon());
			return this;
		}
	}

	/**
	 * 树节点事件监听类
	 *
	 */
	class mTree_mouseAdapter extends MouseAdapter {
		public mTree_mouseAdapter() {
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			// Closest path maps a click below the last row to the nearest row; it is null only
			// when no rows are visible.
			TreePath path = FieldTree.this.getClosestPathForLocation(e.getX(),
					e.getY());
			if (path == null) {
				return;
			}
			JTree mTree = (JTree) e.getSource();
			// The selection moves to the clicked path only when exactly one node is selected; with
			// none or several selected it stays as it is.
			if (mTree.getSelectionCount() == 1)
				FieldTree.this.setSelectionPath(path);
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				JTree mTree = (JTree) e.getSource();
				// getPathForLocation returns null over empty space, so double-clicks there are
				// ignored.
				TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				FieldNode node = (FieldNode) path.getLastPathComponent();
				doubleClicked(node);
			}
		}
	}

	/**
	 * 获取活动节点
	 * 
	 * @return FieldNode
	 */
	public FieldNode getActiveNode() {
		TreePath path = this.getSelectionPath();
		if (path == null)
			return null;
		return (FieldNode) path.getLastPathComponent();
	}

	/**
	 * 选中指定节点
	 * 
	 * @param node
	 *            要选中的节点
	 */
	public void selectNode(FieldNode node) {
		// The node must belong to this tree's model for the path to resolve.
		TreePath path = new TreePath(node.getPath());
		expandPath(path);
		setSelectionPath(path);
	}

	/**
	 * 通知指定节点的结构已改变
	 * 
	 * @param node
	 *            结构改变的节点
	 */
	public synchronized void nodeStructureChanged(FieldNode node) {
		// A null node is ignored rather than reported.
		if (node != null)
			((DefaultTreeModel) getModel()).nodeStructureChanged(node);
	}

	/**
	 * 获取根节点
	 * 
	 * @return FieldNode 根节点
	 */
	public FieldNode getRoot() {
		return root;
	}

	/**
	 * 返回被选中的节点，用户可能还没点
	 * 
	 * @return
	 */
	public FieldNode getSelectedNode() {
		// With several nodes selected, this returns the last component of the first selected path
		// only.
		TreePath tp = getSelectionPath();
		if (tp != null)
			return (FieldNode) tp.getLastPathComponent();
		return null;
	}
}
