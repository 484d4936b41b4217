/*
 * An abstract Swing tree that shows the file system under a caller-supplied root node. The
 * constructor adds each file-system root as a drive child of that node and tells the model its
 * structure changed. It then installs the icon renderer, a discontiguous selection model and the
 * mouse listener. Mouse presses pick a node and pass it to the subclass's nodeSelected, and double
 * clicks pass it to doubleClicked. A right-button release moves a single selection to the row
 * under the pointer. The public helpers read or set the selection through TreePath objects built
 * from FileNode paths.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.esprocw.resources.EwMessage;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 文件树基类
 */
public abstract class FileTree extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Message lookup obtained once for each tree instance.
	 */
	MessageManager mm = EwMessage.get();
	/**
	 * The same node handed to super(root), so getRoot returns the model's root.
	 */
	protected FileNode root;

	/**
	 * 文件树基类构造函数
	 * @param root FileNode 根目录
	 */
	public FileTree(FileNode root) {
		super(root);

		this.root = root;

		// One entry per file-system root: a single "/" on Unix, or one per drive letter on
		// Windows. Each one becomes a drive node directly under root.
		File[] directorys = File.listRoots();
		for (int i = 0; i < directorys.length; i++) {
			File file = directorys[i];
			FileNode filenode = new FileNode(file);
			filenode.setDrive();
			root.add(filenode);
		}

		// The children were added to the node after super(root) built the model, so the model must
		// be told, or the tree would not show the drives.
		nodeStructureChanged(root);
		// 设置节点显示的外观
		setCellRenderer(new TreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		// Discontiguous selection lets Ctrl and Shift clicks build multi-node selections, which
		// mousePressed leaves to the default handling.
		dtsm.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setSelectionModel(dtsm);
		// 加入鼠标监听
		addMouseListener(new mTree_mouseAdapter());
	}

	/**
	 * 子类需要实现的节点选中时的处理方法
	 * @param node FileNode 当前选中的节点
	 */
	abstract public void nodeSelected(FileNode node);
	/**
	 * 子类需要实现的节点被双击时的处理方法
	 * @param node FileNode 当前双击的节点
	 */
	abstract public void doubleClicked(FileNode node);

	/**
	 * 文件树的节点绘制器
	 */
	class TreeRender extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public TreeRender() {
		}

		/**
		 * Keeps the default text and colours, then swaps in the node's own display icon. Every
		 * node in the model must be a FileNode, or the cast throws ClassCastException.
		 */
		public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			FileNode fn = (FileNode) value;
			setIcon(fn.getDispIcon());
			return this;
		}

	}

	/**
	 * 文件树的节点绘制器
	 */
	class TreeRender_2 extends DefaultTreeCellRenderer {
		/**
		 * Draws nodes the same way as TreeRender. The constructor installs TreeRender.
		 */
		private static final long serialVersionUID = 1L;

		public TreeRender_2() {
		}

		public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			FileNode fn = (FileNode) value;
			setIcon(fn.getDispIcon());
			return this;
		}

	}

	class mTree_mouseAdapter extends MouseAdapter {
		/**
		 * A plain left or middle click replaces the selection with the node under the pointer.
		 * nodeSelected runs for any hit, even with Ctrl, Shift or the right button. For example,
		 * Ctrl-clicking B while A is selected leaves the selection to the default handling and
		 * still calls nodeSelected(B).
		 */
		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			// 取得光标位置处的树节点路径
			TreePath treePath = mTree.getPathForLocation(e.getX(), e.getY());
			if (treePath == null)
				return; // 光标位于树节点以外的区域

			if (!(e.isControlDown() || e.isShiftDown()) &&
				e.getButton() != MouseEvent.BUTTON3) {
				// 选中新的节点、清除以前的选中效果
				setSelectionPath(treePath);
			}
			FileNode current_node = (FileNode)treePath.getLastPathComponent();
			nodeSelected(current_node);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			// Uses the closest row, not the exact hit, so a right-click beside a row's label still
			// picks that row. It is null only when the tree has no rows.
			TreePath treePath = getClosestPathForLocation(e.getX(), e.getY());
			if (treePath == null) {
				return;
			}
			JTree mTree = (JTree) e.getSource();
			// The selection moves only when exactly one node is selected, so a right-click keeps
			// an existing multi-selection intact.
			if (mTree.getSelectionCount() == 1) {
				// 如果只有一个选中的节点,则选中该节点，效果是连续的
				setSelectionPath(treePath);
			}
		}

		public void mouseClicked(MouseEvent e) {
			// Fires only when the count is exactly 2, so a third rapid click (count 3) does not
			// call doubleClicked again.
			if (e.getClickCount() == 2) { // 双击
				JTree mTree = (JTree) e.getSource();
				TreePath treePath = mTree.getPathForLocation(e.getX(), e.getY());
				if (treePath == null) {
					return; // 光标位于树节点以外的区域
				}
				FileNode fn =(FileNode) treePath.getLastPathComponent();
				doubleClicked(fn);
			}
		}
	}

	//-------- 公共方法 --------//

	/**
	 * 获取当前节点
	 * @return 当前节点
	 */
	public FileNode getActiveNode() {
		// With several nodes selected, only the node at the end of the first selected path is
		// returned.
		TreePath tp = getSelectionPath();
		if (tp == null)
			return null;
		return (FileNode) tp.getLastPathComponent();
	}

	/**
	 * 展开并选中指定的节点
	 * @param fn 需要被选中的节点
	 */
	public void selectNode(FileNode fn) {
		// The path runs from the root to fn, so fn must already be attached to this tree's model.
		// expandPath makes the node expanded and viewable before it is selected.
		TreePath tp = new TreePath(fn.getPath());
		this.expandPath(tp);
		this.setSelectionPath(tp);
	}

	/**
	 *	刷新目录树
	 * @param fn 需要刷新的节点
	 */
	synchronized public void nodeStructureChanged(FileNode fn) {
		// A null node is ignored. The method is synchronized on the tree instance.
		if (fn == null)
			return;
		((DefaultTreeModel) getModel()).nodeStructureChanged(fn);
	}

	/**
	 * 获取根节点
	 * @return FileNode
	 */
	public FileNode getRoot() {
		return root;
	}
	
	/**
	 * Handles mouse events the same way as mTree_mouseAdapter. The constructor registers
	 * mTree_mouseAdapter.
	 */
	class mTree_mouseAdapter_2 extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			// 取得光标位置处的树节点路径
			TreePath treePath = mTree.getPathForLocation(e.getX(), e.getY());
			if (treePath == null)
				return; // 光标位于树节点以外的区域

			if (!(e.isControlDown() || e.isShiftDown()) &&
				e.getButton() != MouseEvent.BUTTON3) {
				// 选中新的节点、清除以前的选中效果
				setSelectionPath(treePath);
			}
			FileNode current_node = (FileNode)treePath.getLastPathComponent();
			nodeSelected(current_node);
		}

		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			TreePath treePath = getClosestPathForLocation(e.getX(), e.getY());
			if (treePath == null) {
				return;
			}
			JTree mTree = (JTree) e.getSource();
			if (mTree.getSelectionCount() == 1) {
				// 如果只有一个选中的节点,则选中该节点，效果是连续的
				setSelectionPath(treePath);
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) { // 双击
				JTree mTree = (JTree) e.getSource();
				TreePath treePath = mTree.getPathForLocation(e.getX(), e.getY());
				if (treePath == null) {
					return; // 光标位于树节点以外的区域
				}
				FileNode fn =(FileNode) treePath.getLastPathComponent();
				doubleClicked(fn);
			}
		}
	}

	/**
	 * Gives the same result as getActiveNode: the last node of the first selected path, or null.
	 */
	public FileNode getSelectedNode() {
		TreePath tp = this.getSelectionPath();
		if(tp != null) {
			return (FileNode)tp.getLastPathComponent();
		}
		return null;
	}

}
