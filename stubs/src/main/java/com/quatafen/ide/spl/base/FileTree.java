// Stand-in for the missing IDE framework: the tree of the script files under the main path; a double click opens a file, a right click offers open, refresh and show-in-folder.
package com.quatafen.ide.spl.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.GCSpl;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FileTree extends JTree {
	private static final long serialVersionUID = 1L;

	public static MessageManager mm = IdeSplMessage.get();

	/** Menu actions (the item's name holds the action). */
	public static final byte OPEN_FILE = 1;
	public static final byte OPEN_DIR = 2;
	public static final byte OPEN_FILE_DIR = 3;
	public static final byte REFRESH = 4;
	public static final byte SWITCH_PATH = 5;

	protected FileTreeNode root;
	protected FileTreeNode localRoot;
	protected boolean closing = false;

	public FileTree() {
		root = new FileTreeNode("", FileTreeNode.TYPE_ROOT);
		root.setDir(true);
		root.setTitle(mm.getMessage("filetree.roottitle"));
		root.setExpanded(true);
		localRoot = new FileTreeNode("", FileTreeNode.TYPE_LOCAL);
		localRoot.setDir(true);
		root.add(localRoot);
		setModel(new DefaultTreeModel(root));
		setCellRenderer(new FileTreeRender());
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null && path.getLastPathComponent() instanceof FileTreeNode) {
					treeNodeWillExpand((FileTreeNode) path.getLastPathComponent());
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path != null && path.getLastPathComponent() instanceof FileTreeNode) {
					((FileTreeNode) path.getLastPathComponent()).setExpanded(false);
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null || !(path.getLastPathComponent() instanceof FileTreeNode)) {
					return;
				}
				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
				setSelectionPath(path);
				if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
					JPopupMenu pm = getPopupMenu(node);
					if (pm != null) {
						pm.show(FileTree.this, e.getX(), e.getY());
					}
				} else if (e.getClickCount() == 2 && !node.isDir()) {
					openFile(node);
				} else {
					nodeSelected(node);
				}
			}
		});
		refreshLocal();
	}

	/**
	 * The main path: the one of the configuration, else the working directory.
	 */
	protected String getMainPath() {
		String path = GV.config == null ? null : GV.config.getMainPath();
		if (!StringUtils.isValidString(path)) {
			path = System.getProperty("user.dir");
		}
		return new File(GM.getAbsolutePath(path)).toPath().normalize().toString();
	}

	/**
	 * Reloads the local files from the main path.
	 */
	public synchronized void refreshLocal() {
		String path = getMainPath();
		localRoot.setUserObject(path);
		localRoot.setTitle(path);
		localRoot.removeAllChildren();
		localRoot.setLoaded(false);
		loadSubNode(localRoot);
		localRoot.setExpanded(true);
		nodeStructureChanged(root);
		expandPath(new TreePath(localRoot.getPath()));
	}

	public void treeNodeWillExpand(FileTreeNode node) {
		if (node == null || node.isLoaded()) {
			return;
		}
		if (node.getType() == FileTreeNode.TYPE_LOCAL) {
			loadSubNode(node);
		}
		node.setExpanded(true);
		nodeStructureChanged(node);
	}

	/**
	 * Adds the sub-directories and the files of the script and data types under the directory
	 * node.
	 */
	protected void loadSubNode(FileTreeNode pNode) {
		pNode.removeAllChildren();
		Object data = pNode.getUserObject();
		File dir = new File(data == null ? "" : data.toString());
		File[] files = GM.sortFiles(dir.listFiles());
		if (files != null) {
			for (File f : files) {
				if (f.isHidden()) {
					continue;
				}
				if (!f.isDirectory() && !isValidFile(pNode.getType(), f.getName())) {
					continue;
				}
				FileTreeNode node = new FileTreeNode(f.getAbsolutePath(), FileTreeNode.TYPE_LOCAL);
				node.setDir(f.isDirectory());
				pNode.add(node);
			}
		}
		pNode.setLoaded(true);
	}

	/**
	 * Files shown in the tree: scripts and the data files the IDE opens.
	 */
	public boolean isValidFile(byte type, String fileName) {
		String n = fileName.toLowerCase();
		String[] exts = { GCSpl.FILE_SPLX, GCSpl.FILE_SPL, GCSpl.FILE_DFX, "txt", "csv", "xls", "xlsx", "btx", "ctx" };
		for (String e : exts) {
			if (n.endsWith("." + e)) {
				return true;
			}
		}
		return false;
	}

	public FileTreeNode getActiveNode() {
		TreePath path = getSelectionPath();
		return path == null || !(path.getLastPathComponent() instanceof FileTreeNode) ? null
				: (FileTreeNode) path.getLastPathComponent();
	}

	public void refreshActiveNode() {
		refreshNode(getActiveNode());
	}

	public void refreshNode(FileTreeNode node) {
		if (node == null) {
			return;
		}
		if (node.getType() == FileTreeNode.TYPE_ROOT) {
			refreshLocal();
			return;
		}
		if (node.isDir()) {
			node.setLoaded(false);
			loadSubNode(node);
			nodeStructureChanged(node);
		}
	}

	protected void nodeSelected(FileTreeNode node) {
		showNode(node);
	}

	/**
	 * Expands the tree to the node and selects it.
	 */
	protected void selectNode(FileTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		expandPath(path);
		setSelectionPath(path);
		nodeSelected(node);
	}

	/**
	 * Shows the files of a directory node elsewhere; nothing in the base tree.
	 */
	public void showNode(FileTreeNode node) {
	}

	protected void closeActiveNode() {
	}

	protected void nodeChanged(FileTreeNode node) {
		((DefaultTreeModel) getModel()).nodeChanged(node);
	}

	protected void nodeStructureChanged(FileTreeNode node) {
		((DefaultTreeModel) getModel()).nodeStructureChanged(node);
	}

	public FileTreeNode getRoot() {
		return root;
	}

	public void setClosing() {
		closing = true;
	}

	/**
	 * Opens the file of the node in a sheet.
	 */
	public void openFile(FileTreeNode node) {
		if (node == null || node.isDir()) {
			return;
		}
		Object data = node.getUserObject();
		try {
			openSheetFile(data.toString());
		} catch (Throwable t) {
			showException(t);
		}
	}

	protected JInternalFrame openSheetFile(String file) throws Exception {
		return GV.appFrame.openSheetFile(file);
	}

	protected JInternalFrame openSheetFile(InputStream in, String fileName, byte sheetType) throws Exception {
		return GV.appFrame.openSheetFile(in, fileName, sheetType);
	}

	public JInternalFrame getSheet(String title) {
		return GV.appFrame == null ? null : GV.appFrame.getSheet(title);
	}

	protected ImageIcon getLogoImage() {
		return GM.getLogoImage(true);
	}

	protected void showException(Object msg) {
		GM.showException(GV.appFrame, msg, true, getLogoImage());
	}

	protected JPopupMenu getPopupMenu(FileTreeNode node) {
		MenuListener ml = new MenuListener(node);
		JPopupMenu pm = new JPopupMenu();
		if (node.isDir()) {
			pm.add(getMenuItem(OPEN_DIR, ml));
			pm.add(getMenuItem(REFRESH, ml));
		} else {
			pm.add(getMenuItem(OPEN_FILE, ml));
			pm.add(getMenuItem(OPEN_FILE_DIR, ml));
		}
		return pm;
	}

	/**
	 * The item of the action; the action is the item's name. Null for an action unknown here.
	 */
	protected JMenuItem getMenuItem(byte action, ActionListener al) {
		String key;
		String img;
		switch (action) {
		case OPEN_FILE:
			key = "filetree.open";
			img = "m_open.gif";
			break;
		case OPEN_DIR:
			key = "filetree.opendir";
			img = "m_load.gif";
			break;
		case OPEN_FILE_DIR:
			key = "filetree.openfiledir";
			img = "m_load.gif";
			break;
		case REFRESH:
			key = "filetree.refresh";
			img = "m_refresh.gif";
			break;
		case SWITCH_PATH:
			key = "filetree.switchpath";
			img = "m_refresh.gif";
			break;
		default:
			return null;
		}
		JMenuItem mi = new JMenuItem(mm.getMessage(key));
		mi.setName(Byte.toString(action));
		mi.setIcon(GM.getImageIcon("/com/quatafen/ide/common/resources/" + img));
		mi.addActionListener(al);
		return mi;
	}

	/**
	 * Runs the action of the item on the node.
	 */
	protected void menuAction(FileTreeNode node, JMenuItem mi) {
		byte action;
		try {
			action = Byte.parseByte(mi.getName());
		} catch (Exception e) {
			return;
		}
		Object data = node.getUserObject();
		String path = data == null ? "" : data.toString();
		try {
			switch (action) {
			case OPEN_FILE:
				openFile(node);
				break;
			case OPEN_DIR:
				Desktop.getDesktop().open(new File(path));
				break;
			case OPEN_FILE_DIR:
				Desktop.getDesktop().open(new File(path).getParentFile());
				break;
			case REFRESH:
				refreshNode(node);
				break;
			case SWITCH_PATH:
				refreshLocal();
				break;
			}
		} catch (Throwable t) {
			showException(t);
		}
	}

	/** Runs the action of a pop-up item on its node. */
	protected class MenuListener implements ActionListener {
		private final FileTreeNode node;
		private final FileTree tree;

		public MenuListener(FileTreeNode node) {
			this(FileTree.this, node);
		}

		public MenuListener(FileTree tree, FileTreeNode node) {
			this.tree = tree;
			this.node = node;
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() instanceof JMenuItem) {
				tree.menuAction(node, (JMenuItem) e.getSource());
			}
		}
	}
}
