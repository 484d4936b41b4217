/*
 * Abstract JTree over one DataNode root. It fills the root's children on construction and on each
 * refresh: table names for a database root, matching files for a directory root. A renderer gives
 * each row its node's own icon. An inner mouse listener turns presses, right-button releases and
 * double clicks into the nodeSelected, rightClicked and doubleClicked callbacks that subclasses
 * implement. Several separate rows may be selected, but getActiveNode and getSelectedNode report
 * only the first.
 */
package com.quatafen.ide.dft.control;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.etl.resources.EtlMessage;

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
 * 文件列表树
 *
 */
public abstract class DataTree extends JTree {
	private static final long serialVersionUID = 1L;
	MessageManager em = EtlMessage.get();
	private DataNode root;

	public DataTree(DataNode root) {
		super(root);
		// root must be stored before refresh runs, because refresh reads it.
		this.root = root;
		setCellRenderer(new TreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setSelectionModel(dtsm);
		addMouseListener(new mTree_mouseAdapter());
		refresh();
	}

	/**
	 * 刷新文件树节点
	 * 
	 */
	public void refresh() {
		// Children are rebuilt from scratch on each call. A database root gets one table node per
		// name from IdeUtil.listDBTables; any other root defers to loadSubFiles, which adds
		// nothing unless the root is a directory.
		root.removeAllChildren();
		if (root.isTypeDB()) {
			String db = root.getName();
			DataNode dnTable;
			String tables[] = IdeUtil.listDBTables(db);
			if (tables.length > 0) {
				for (int n = 0; n < tables.length; n++) {
					dnTable = new DataNode(tables[n], DataNode.TYPE_TABLE);
					root.add(dnTable);
				}
			}
		} else {
			root.loadSubFiles();
		}
		// Without this notice the view would not learn that the root's children were replaced.
		nodeStructureChanged(root);
	}

	class TreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public TreeRender() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			DataNode node = (DataNode) value;
			setIcon(node.getDispIcon());
			return this;
		}
	}

	/**
	 * 选中了节点
	 * 
	 * @param node 节点对象
	 */
	public abstract void nodeSelected(DataNode node);

	/**
	 * 双击了节点
	 * 
	 * @param node 节点对象
	 */
	public abstract void doubleClicked(DataNode node);

	/**
	 * 点击了鼠标右键
	 * 
	 * @param e 鼠标事件
	 */
	public abstract void rightClicked(MouseEvent e);

	class mTree_mouseAdapter extends MouseAdapter {

		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			// A plain left or middle press replaces the selection. Ctrl, Shift and right presses
			// leave selection to JTree's own handling, yet nodeSelected is still called with the
			// node under the pointer.
			if (!e.isControlDown() && !e.isShiftDown()
					&& e.getButton() != MouseEvent.BUTTON3) {
				setSelectionPath(path);
			}
			DataNode node = (DataNode) path.getLastPathComponent();
			nodeSelected(node);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			// rightClicked runs before the selection moves, so it sees the old selection.
			// Afterwards a single selection follows the right-clicked row, while a multiple
			// selection is kept.
			rightClicked(e);
			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			JTree mTree = (JTree) e.getSource();
			if (mTree.getSelectionCount() == 1) {
				setSelectionPath(path);
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				JTree mTree = (JTree) e.getSource();
				TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
				if (path == null) {
					return;
				}
				DataNode node = (DataNode) path.getLastPathComponent();
				doubleClicked(node);
			}
		}
	}

	/**
	 * 取选中的结点
	 * 
	 * @return
	 */
	public DataNode getActiveNode() {
		// With several rows selected this returns only the node of the first selected path.
		TreePath path = this.getSelectionPath();
		if (path == null) {
			return null;
		}
		return (DataNode) path.getLastPathComponent();
	}

	/**
	 * 选中结点
	 * 
	 * @param node
	 */
	public void selectNode(DataNode node) {
		TreePath path = new TreePath(node.getPath());
		// Expands the node's own path so its children show, then selects it.
		expandPath(path);
		setSelectionPath(path);
	}

	/**
	 * 节点结构变化
	 * 
	 * @param node
	 */
	public synchronized void nodeStructureChanged(DataNode node) {
		// The cast relies on the DefaultTreeModel that JTree builds from a TreeNode root.
		if (node != null) {
			// 有效的节点
			((DefaultTreeModel) getModel()).nodeStructureChanged(node);
		}
	}

	/**
	 * 获取根节点
	 * 
	 * @return
	 */
	public DataNode getRoot() {
		return root;
	}

	public DataNode getSelectedNode() {
		TreePath tp = getSelectionPath();
		if (tp != null) {
			return (DataNode) tp.getLastPathComponent();
		}
		return null;
	}
}
