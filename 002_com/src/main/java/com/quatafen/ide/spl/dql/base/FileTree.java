/*
 * Shows a Swing tree of local DQL files under a main or demo directory and, once clouds are added,
 * a branch of cloud resources. Nodes are FileTreeNode objects whose type byte marks the root (0),
 * local entries (1) or cloud entries (2). Local children are read from disk by loadSubNode and
 * cloud children come from ICloudClientDql.listFiles through loadCloudFileTree, both triggered by
 * expansion or refresh. Mouse handlers build popup menus whose items carry their action byte as
 * their name, and MenuListener hands the chosen item to menuAction for dispatch. State is shared
 * through the static selectCloud, the cloudList, and ConfigOptions fields for demo mode and saved
 * expansion, which refreshLocal restores only on its first call.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.base.FileTreeRender;
import com.quatafen.ide.spl.dialog.DialogCloudLogout;
import com.quatafen.ide.spl.dialog.DialogCloudUploadFile;
import com.quatafen.ide.spl.dialog.DialogSelectCloudFile;
import com.quatafen.ide.spl.dql.ConfigOptions;
import com.quatafen.ide.spl.dql.DQL;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.ICloudClientDql;
import com.quatafen.ide.spl.dql.ISheetDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * 文件树的实现，含本地文件的加载和云端文件的加载
 *
 */
public class FileTree extends JTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared before the static titles below because their initializers call it, and static
	 * fields initialize in textual order.
	 */
	public static MessageManager mm = IdeSplMessage.get();// 信息管理
	/**
	 * 根节点，含主路径根节点
	 */
	protected FileTreeNode root;// 根节点
	/**
	 * 文件类节点，主目录，显示为根节点下的第1层目录
	 */
	protected FileTreeNode localRoot;// 目录节点
	/**
	 * Placeholder title for localRoot while it has no usable directory; refreshLocal switches
	 * between this and the demo title.
	 */
	private static final String noMainPathTitle = mm.getMessage("filetree.nomainpath");// 未设置主目录时的标题
	private static final String demoDirTitle = mm.getMessage("filetree.nodemodir");// 示例目录模式下的标题
	/**
	 * 根节点显示的标题名称
	 */
	public static final String ROOT_TITLE = mm.getMessage("filetree.roottitle");// 根节点显示的标题。
	
	/**
	 * 登录云端节点的操作id
	 */
	public static final byte LOGIN = 20;// 登录
	/**
	 * 退出云端节点的操作id
	 */
	public static final byte LOGOUT = 21;// 注销
	/**
	 * 保存云端文件
	 */
	public static final byte FILE_SAVE = 22;// 保存文件
	/**
	 * 文件下载节点
	 */
	public static final byte FILE_DOWNLOAD = 24;// 下载文件对应的菜单
	/**
	 * 目录下载节点
	 */
	public static final byte DIR_DOWNLOAD = 25;// 下载目录对应的菜单
	/**
	 * 连带子文件的目录下载节点
	 */
	public static final byte DIR_DOWNLOAD_WITHCHILD = 26;// 下载目录，含下级文件，对应的菜单
	/**
	 * 上传文件节点
	 */
	public static final byte FILE_UPLOAD = 27;// 上传文件或目录，对应的菜单
	/**
	 * 删除文件节点
	 */
	public static final byte FILE_REMOVE = 28;// 删除文件或目录，对应的菜单
	/**
	 * 删除目录节点
	 */
	public static final byte DIR_REMOVE = 29;// 删除文件或目录树，对应的菜单
	/**
	 * 云端资源节点
	 */
	protected FileTreeNode cloudRoot = null;// 云节点
	private static final String cloudResourceTitle = mm.getMessage("filetree.cloudfileresource");// 云资源节点显示的标题
	private static final String noCloudTitle = mm.getMessage("filetree.nocloudresource");// 无云资源连接的标题
	/**
	 * Sentinel written to ConfigOptions.sFileTreeExpand when the root row is collapsed;
	 * refreshLocal compares against it to restore the collapsed state.
	 */
	private final String notExpand = "NOT_EXPAND";// 配置文件中的值用于表示恢复到初始时的状态，即根节点折叠
	/**
	 * Cleared by the first refreshLocal so saved expansion is restored once per tree, not on every
	 * refresh.
	 */
	private boolean firstRefresh = true;// 初始节点时使用
	/**
	 * 打开对应的菜单项
	 */
	public static final byte OPEN_FILE = 1;// 打开文件对应的菜单
	/**
	 * 打开对应的目录
	 */
	public static final byte OPEN_DIR = 2;// 打开目录对应的菜单
	/**
	 * 打开相应的文件及目录的菜单项
	 */
	public static final byte OPEN_FILE_DIR = 3;// 打开文件及目录对应的菜单
	/**
	 * 刷新目录
	 */
	public static final byte REFRESH = 4;// 刷新目录
	/**
	 * 主目录和示例目录之间的切换功能
	 */
	public static final byte SWITCH_PATH = 5;// 主目录和示例目录之间切换
	/**
	 * 是否是勾选节点模式
	 */
	protected boolean isCheckNode = false;
	/**
	 * Set by setClosing; showException then writes to the log instead of opening dialogs.
	 */
	private boolean closing = false;// 程序是否关闭中
	/**
	 * Created lazily by addCloud; the static getCloud and getCloudNames read it through
	 * GVDql.fileTree, so they see the list of that one instance.
	 */
	private List<ICloudClientDql> cloudList;
	/**
	 * 当前选中的云端的名称
	 */
	public static String selectCloud;

	/**
	 * 构造方法，仅将显示的节点构建出来，不实例化数据
	 */
	public FileTree() {
		// The root holds no path; localRoot starts with an empty user object and gets its
		// directory from refreshLocal.
		root = new FileTreeNode("", (byte) 0);// 根节点无名称
		localRoot = new FileTreeNode("", (byte) 1);// 本地文件节点，节点名称为路径

		root.setDir(true);
		root.setTitle(ROOT_TITLE);
		root.setExpanded(true);
		localRoot.setDir(true);
		// Until refreshLocal finds a directory, the title tells which mode is active.
		if (ConfigOptions.bFileTreeDemo) {
			localRoot.setTitle(demoDirTitle);
		} else {
			localRoot.setTitle(noMainPathTitle);
		}
		root.add(localRoot);
		// The model starts with only the local branch; addCloud attaches cloudRoot later.
		setModel(new DefaultTreeModel(root));

		setCellRenderer(new FileTreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		// Single selection keeps getActiveNode and the right-click selection pointing at exactly
		// one node.
		dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);
		addMouseListener(new TreeMouseAdapter());
		// Before Swing expands a node, unloaded children are fetched; collapsing only clears the
		// node's expanded flag, which saveExpandState later reads.
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path == null)
					return;
				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
				treeNodeWillExpand(node);
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				TreePath path = event.getPath();
				if (path == null)
					return;
				FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
				if (node != null) {
					node.setExpanded(false);
				}
			}
		});
		nodeStructureChanged(root);
	}

	/**
	 * 保存窗口展开状态
	 * 
	 * @param dl
	 *            控制台位置
	 */
	public void saveExpandState(int dl) {
		// Stores the console divider location, then either the collapsed sentinel or the list of
		// expanded paths, and persists both through ConfigOptions.save.
		try {
			ConfigOptions.iConsoleLocation = dl;
			// Row 0 is the root row; when it is collapsed nothing below it is recorded.
			if (!isExpanded(0)) {
				ConfigOptions.sFileTreeExpand = notExpand;
				ConfigOptions.save();
				return;
			}
			StringBuffer buf = new StringBuffer();
			// The stored string starts with localRoot's name, then each expanded node's full path,
			// comma separated, in depth-first order.
			buf.append(localRoot.getName());
			Enumeration em = localRoot.depthFirstEnumeration();
			while (em.hasMoreElements()) {
				FileTreeNode node = (FileTreeNode) em.nextElement();
				if (node.isExpanded()) {
					buf.append(",");
					buf.append(node.getFullPath());
				}
			}
			ConfigOptions.sFileTreeExpand = buf.toString();
			ConfigOptions.save();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 刷新本地文件目录
	 */
	synchronized public void refreshLocal() {
		// Children are dropped first, so every branch below returns with either a freshly loaded
		// or an empty local branch.
		localRoot.removeAllChildren();
		// The start.home property is the base for the demo folder and for resolving a relative
		// main path.
		String home = System.getProperty("start.home");
		String mainPath = null;
		if (ConfigOptions.bFileTreeDemo) {
			File demoDir = new File(home, "demo");
			if (demoDir.exists()) {
				// Language codes 0 and 1 use the zh demo subfolder, any other uses en; if the
				// chosen subfolder is absent mainPath stays null.
				if (GCDql.LANGUAGE == 0 || GCDql.LANGUAGE == 1) {
					demoDir = new File(demoDir, "zh");
				} else {
					demoDir = new File(demoDir, "en");
				}
				if (demoDir.exists()) {
					mainPath = demoDir.getAbsolutePath();
				}
			}
			if (mainPath == null) {
				Logger.info(mm.getMessage("filetree.nodemodir"));
			}
		} else {
			// ConfigUtil.getPath resolves the configured main path against the home directory.
			mainPath = ConfigUtil.getPath(home, GV.config.getMainPath());
		}

		if (StringUtils.isValidString(mainPath)) {
			// The user object and title change only when the path differs, so a plain refresh
			// keeps the node as it is.
			if (!mainPath.equals(localRoot.getUserObject())) {
				localRoot.setDir(true);
				localRoot.setUserObject(mainPath);
				localRoot.setTitle(null);
			}
		} else {
			// A path was set before but none is valid now: the node goes back to the placeholder
			// title and nothing is loaded. If the node was already empty, control falls through
			// and loadSubNode returns at once because an empty path is not a directory.
			if (StringUtils.isValidString(localRoot.getUserObject())) {
				localRoot.setDir(true);
				localRoot.setUserObject("");
				if (ConfigOptions.bFileTreeDemo) {
					localRoot.setTitle(demoDirTitle);
				} else {
					localRoot.setTitle(noMainPathTitle);
				}
				nodeStructureChanged(localRoot);
				return;
			}
		}
		// Marked expanded before loading so saveExpandState records the local root as open.
		localRoot.setExpanded(true);
		loadSubNode(localRoot);
		nodeStructureChanged(localRoot);
		// 恢复展开前一次展开的节点
		if (firstRefresh) {
			firstRefresh = false;
			try {
				String sExpand = ConfigOptions.sFileTreeExpand;
				// With no saved state the branch is collapsed once and then reloaded so its first
				// level is still present.
				if (!StringUtils.isValidString(sExpand)) {
					collapsePath(new TreePath(localRoot.getPath()));// 不论现状如何，通过折叠方式先处理一次。
					loadSubNode(localRoot);
					nodeStructureChanged(localRoot);
					return;
				}
				// The sentinel means the user left the branch collapsed, so it stays collapsed and
				// unmarked.
				if (notExpand.equals(sExpand)) {
					collapsePath(new TreePath(localRoot.getPath()));// 不论现状如何，通过折叠方式先处理一次。
					localRoot.setExpanded(false);
					return;
				}
				// 展开上次展开的节点
				String[] expands = sExpand.split(",");
				if (expands == null || expands.length <= 0)
					return;
				// Only direct children of localRoot start the walk; expandNode descends from each
				// one that was saved.
				List<String> expandList = Arrays.asList(expands);
				int count = localRoot.getChildCount();
				for (int i = 0; i < count; i++) {
					expandNode((FileTreeNode) localRoot.getChildAt(i), expandList);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 展开前的处理事件
	 * 
	 * @param node
	 */
	protected void treeNodeWillExpand(FileTreeNode node) {
		// Selecting first keeps selectCloud in step with the node being opened. Only unloaded
		// nodes are read again, and since loadCloudFileTree ends by clearing the loaded flag,
		// cloud nodes are listed again on every expansion.
		nodeSelected(node);
		if (node != null && !node.isLoaded()) {
			if (node.getType() == 1) {// 本地文件
				loadSubNode(node);
			} else if (node.getType() == 2) {// 云资源
				loadCloudFileTree(node, true);
			} else if (node.getType() == 0) {// 根节点
				refreshLocal();
				refreshCloud();
			}
			node.setExpanded(true);
			nodeStructureChanged(node);
		}
	}

	/**
	 * 展开前一次的节点，主要是节点路径
	 * 
	 * @param pNode
	 * @param expandList
	 */
	private void expandNode(FileTreeNode pNode, List<String> expandList) {
		// A node is expanded only when its own full path was saved, so a saved path whose ancestor
		// was not saved is never reached. Children are handled before the parent is expanded and
		// shown.
		if (expandList.contains(pNode.getFullPath())) {
			loadSubNode(pNode);
			int count = pNode.getChildCount();
			for (int i = 0; i < count; i++) {
				expandNode((FileTreeNode) pNode.getChildAt(i), expandList);
			}
			pNode.setExpanded(true);
			nodeStructureChanged(pNode);
			expandPath(new TreePath(pNode.getPath()));
		}
	}

	/**
	 * 加载目录下的子节点
	 * 
	 * @param pNode
	 */
	protected void loadSubNode(FileTreeNode pNode) {
		// The node's user object must be a String path; a wrong type throws inside the try and is
		// only printed. The listing is built in two passes so directories come before files.
		try {
			String pDir = (String) pNode.getUserObject();
			File dir = new File(pDir);
			// Non-directories and missing paths return without clearing children or setting the
			// loaded flag.
			if (!dir.isDirectory() || !dir.exists()) {
				return;
			}
			// Existing children are dropped before the directory is listed again.
			pNode.removeAllChildren();
			File[] files = dir.listFiles();
			files = GM.sortFiles(files);
			// An empty or unreadable directory returns here and the loaded flag is left unchanged.
			if (files == null || files.length == 0)
				return;
			for (File f : files) {
				String fileName = f.getName();
				if (StringUtils.isValidString(fileName)) {
					FileTreeNode node = new FileTreeNode(f.getAbsolutePath(), (byte) 1);
					node.setTitle(fileName);

					// Every subdirectory is added, empty or not, together with at most one child:
					// the first sorted entry that is a directory or DQL file. That single child
					// gives the folder an expand handle; its full content is read by a later
					// loadSubNode.
					boolean isDir = f.isDirectory();
					if (isDir) {// 目录
						node.setDir(isDir);
						pNode.add(node);

						File[] subFiles = f.listFiles();
						subFiles = GM.sortFiles(subFiles);
						if (subFiles != null && subFiles.length > 0) {
							for (File subFile : subFiles) {
								String subName = subFile.getName();
								if (subFile.isDirectory() || (subFile.isFile() && isValidFile((byte) 1, subName))) {
									FileTreeNode subNode = new FileTreeNode(subFile.getAbsolutePath(), (byte) 1);
									subNode.setTitle(subName);
									subNode.setDir(subFile.isDirectory());
									node.add(subNode);
									break;
								}
							}
						}

					}
				}
			}

			// 定位 添加子目录后，再添加文件
			Set<String> existNames = new HashSet<String>();
			// Titles of the directory nodes just added are collected so the second pass cannot add
			// a second node with the same name.
			int cc = pNode.getChildCount();
			for (int i = 0; i < cc; i++) {
				FileTreeNode subNode = (FileTreeNode) pNode.getChildAt(i);
				existNames.add(subNode.getTitle());
			}

			for (File f : files) {
				String fileName = f.getName();
				if (StringUtils.isValidString(fileName) && !existNames.contains(fileName)) {
					FileTreeNode node = new FileTreeNode(f.getAbsolutePath(), (byte) 1);
					node.setTitle(fileName);

					boolean isDir = f.isDirectory();
					// Only plain files that pass the DQL filter are added; directories were
					// handled in the first pass.
					if (!isDir && isValidFile((byte) 1, fileName)) {
						node.setDir(isDir);
						pNode.add(node);
					}
				}
			}

			// Reached only after both passes complete; an exception skips it and the node stays
			// unloaded.
			pNode.setLoaded(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For local nodes (type 1) only DQL file names pass; every other type accepts any non-null
	 * name.
	 */
	protected boolean isValidFile(byte type, String fileName) {
		if (fileName == null)
			return false;
		if (1 == type) {// 本地
			return GMDql.isDqlFile(fileName);// 文件树中仅显示dql文件
		} else {
			return true;
		}
	}

	/**
	 * 节点设置为显示，扩展用。
	 * 
	 * @param node
	 */
	public void showNode(FileTreeNode node) {
	}

	/**
	 * 返回选中节点的菜单
	 * 
	 * @param node
	 * @return
	 */
	protected JPopupMenu getPopupMenu( FileTreeNode node) {
		// The listener is bound to this node, so the chosen item acts on the node that was
		// right-clicked.
		MenuListener menuListener = new MenuListener(node);
		JPopupMenu popMenu = new JPopupMenu();
		byte type = node.getType();
		// Local directories get open and refresh, local files get open and open-containing-folder,
		// and both get the main/demo switch.
		if (type == 1) { // 本地文件 FILE
			if (node.isDir()) { // 目录 FILETREE_OPEN_DIR
				popMenu.add(getMenuItem(OPEN_DIR, menuListener));
				popMenu.add(getMenuItem(REFRESH, menuListener));
			} else {
				popMenu.add(getMenuItem(OPEN_FILE, menuListener));
				popMenu.add(getMenuItem(OPEN_FILE_DIR, menuListener));
			}
			popMenu.add(getMenuItem(SWITCH_PATH, menuListener));
		} else if (type == 2) { // 云资源
			// Right-clicking any cloud node makes its cloud the current one for later dialogs.
			if (node.getUserObject() instanceof ICloudClientDql || node.getUserObject() instanceof FileInfo || (node.getUserObject() instanceof String)) {
				if (type == 2) {
					selectCloud = node.getCloudName();
				}
			}
			// Levels follow the cloud structure: level 1 is cloudRoot, level 2 a cloud connection,
			// level 3 one of its three area folders; each returns its own fixed menu.
			if (node.getLevel() == 1) {
				popMenu.add(getMenuItem(LOGIN, menuListener));// 登录
				popMenu.add(getMenuItem(REFRESH, menuListener));// 刷新
				return popMenu;
			} else if (node.getLevel() == 2) {
				popMenu.add(getMenuItem(LOGOUT, menuListener));// 注销
				popMenu.add(getMenuItem(REFRESH, menuListener));// 刷新
				return popMenu;
			} else if (node.getLevel() == 3) { // 云端区域目录
				popMenu.add(getMenuItem(LOGOUT, menuListener));
				popMenu.add(getMenuItem(FILE_UPLOAD, menuListener));
				popMenu.add(getMenuItem(REFRESH, menuListener));
				popMenu.add(getMenuItem(DIR_DOWNLOAD, menuListener));// 下载目录
				popMenu.add(getMenuItem(DIR_DOWNLOAD_WITHCHILD, menuListener));// 下载目录，含下级文件
				return popMenu;
			}

			// Deeper nodes are folders or files inside an area.
			if (node.isDir()) {
				popMenu.add(getMenuItem(FILE_UPLOAD, menuListener));
				popMenu.add(getMenuItem(REFRESH, menuListener));
				popMenu.add(getMenuItem(DIR_DOWNLOAD, menuListener));// 下载目录
				popMenu.add(getMenuItem(DIR_DOWNLOAD_WITHCHILD, menuListener));// 下载目录，含下级文件
			} else {
				boolean canOpen = true;
				Object obj = node.getUserObject();
				// Cloud files that are not DQL skip open and save and get only download and
				// delete.
				if (obj instanceof FileInfo) {
					FileInfo fi = (FileInfo) obj;
					String fileName = fi.getFilename();
					if (!GMDql.isDqlFile(fileName)) { // 其他直接下载
						canOpen = false;
					}
				}
				if (canOpen) {
					JMenuItem openMi = getMenuItem(OPEN_FILE, menuListener);
					popMenu.add(openMi);
					JMenuItem saveMenu = getMenuItem(FileTree.FILE_SAVE, menuListener);
					popMenu.add(saveMenu);
					// Save is enabled only when a sheet titled with this node's cloud sheet name
					// is already open.
					Object o = getSheet(getCloudSheetName(node));
					if (o != null) {
						saveMenu.setEnabled(true);
					} else {
						saveMenu.setEnabled(false);
					}
				}
				popMenu.add(getMenuItem(FILE_DOWNLOAD, menuListener));// 下载文件
				popMenu.add(getMenuItem(FILE_REMOVE, menuListener));// 删除文件或目录
			}
		}
		return popMenu;
	}

	/**
	 * 通过参数返回各种菜单
	 * 
	 * @param action
	 *            菜单操作id
	 * @param al
	 *            监听事件
	 * @return
	 */
	protected JMenuItem getMenuItem( byte action, ActionListener al) {
		// Maps each action byte to a localized title and icon; unknown bytes yield null.
		String title;
		String imgPath;
		switch (action) {
		case OPEN_FILE:
			title = mm.getMessage("filetree.open");// "Open File"
			imgPath = "m_open.gif";
			break;
		case OPEN_DIR:
			title = mm.getMessage("filetree.opendir");// "Open Directory"
			imgPath = "m_load.gif";
			break;
		case OPEN_FILE_DIR:
			title = mm.getMessage("filetree.openfiledir");// "Open File and Directory"
			imgPath = "m_load.gif";
			break;
		case REFRESH:
			title = mm.getMessage("filetree.refresh");// "Refresh"
			imgPath = "m_refresh.gif";
			break;
		case SWITCH_PATH:
			if (ConfigOptions.bFileTreeDemo) {
				title = mm.getMessage("filetree.switchmain");// "Open Main Path"
			} else {
				title = mm.getMessage("filetree.switchdemo");// "Open Demo Path"
			}
			imgPath = "switchpath.gif";
			break;
		case LOGIN:
			title = mm.getMessage("filetree.serverlogin");// 登录
			imgPath = "m_login.gif";
			break;
		case LOGOUT:
			title = mm.getMessage("filetree.serverlogout");// 注销
			imgPath = "m_quit.gif";
			break;
		case FILE_SAVE:
			title = mm.getMessage("filetree.save");// 保存
			imgPath = "m_save.gif";
			break;
		case DIR_REMOVE:
			title = mm.getMessage("filetree.deletetree");// 删除目录树
			imgPath = "m_removetable.gif";
			break;
		case FILE_REMOVE:
			title = mm.getMessage("filetree.deletenode");// "Delete"
			imgPath = "m_removerow.gif";
			break;
		case FILE_DOWNLOAD:
			title = mm.getMessage("filetree.downloadfile");// "Download"
			imgPath = "m_loaddata.gif";
			break;

		case DIR_DOWNLOAD:
			title = mm.getMessage("filetree.downloaddir");// "Download"
			imgPath = "blank.gif";
			break;
		case DIR_DOWNLOAD_WITHCHILD:
			title = mm.getMessage("filetree.downloaddirwithchild");// "Download"
			imgPath = "blank.gif";
			break;

		case FILE_UPLOAD:
			title = mm.getMessage("filetree.uploadfile");// "Upload to server"
			imgPath = "m_uploadfile.gif";
			break;
		default:
			return null;
		}
		JMenuItem mi = new JMenuItem(title);
		// The action byte is stored as the item's name, e.g. REFRESH becomes "4", and menuAction
		// parses it back.
		mi.setName(action + "");
		if (imgPath != null) {
			// Icons are resolved relative to the DQL images resource folder.
			mi.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/" + imgPath));
		}
		mi.addActionListener(al);
		return mi;
	}

	/**
	 * 执行文件树菜单操作
	 * 
	 * @param node
	 * @param mi
	 */
	protected void menuAction( FileTreeNode node, JMenuItem mi) {
		// Recovers the action byte written by getMenuItem.
		String sAction = mi.getName();
		byte action = Byte.parseByte(sAction);
		switch (action) {
		case OPEN_FILE:
			openFile(node);
			break;
		case OPEN_DIR:
			try {
				// Local nodes carry their absolute path as a String, which the desktop opens in
				// the system file manager.
				Desktop.getDesktop().open(new File((String) node.getUserObject()));
			} catch (Exception ex) {
				GMDql.showException(GV.appFrame, ex);
			}
			break;
		case OPEN_FILE_DIR:
			try {
				// For a file, the containing folder is opened instead.
				Desktop.getDesktop().open(new File((String) node.getUserObject()).getParentFile());
			} catch (Exception ex) {
				GMDql.showException(GV.appFrame, ex);
			}
			break;
		case REFRESH:
			refreshNode(node);
			break;
		case SWITCH_PATH:
			// The flag is flipped before refreshLocal so the new mode chooses the directory; the
			// next popup then shows the opposite switch title.
			ConfigOptions.bFileTreeDemo = !ConfigOptions.bFileTreeDemo;
			refreshLocal();
			break;
		case LOGOUT: { // 注销
			// The logout dialog receives callbacks that list and remove clouds through the shared
			// tree, and the upload and logout menus are re-evaluated after it returns.
			String cloudName = selectCloud;
			DialogCloudLogout dcl = new DialogCloudLogout(GVDql.appFrame, getLogoImage(), cloudName) {
				private static final long serialVersionUID = 1L;

				@Override
				public Vector<String> getCloudNames() {
					return FileTree.getCloudNames();
				}

				@Override
				public void deleteCloud(String cloudName) {
					GVDql.fileTree.deleteCloud(FileTree.getCloud(cloudName));
				}
			};
			dcl.setVisible(true);
			updateCloudMenu();
			break;
		}
		case LOGIN: { // 登录云服务
			// Login is accepted only from cloud nodes and is delegated to the application's login
			// command.
			if (node.getType() != 2) {
				return;
			}
			short cmdId = 2401;// 登录云服务的命令
			try {
				GMDql.executeCmd(cmdId);
			} catch (Exception e) {
				showException(e);
			}
			break;
		}
		case FILE_SAVE:
			// Only cloud files are saved here; the open sheet is found by the same name
			// getCloudSheetName builds.
			if (node.getUserObject() instanceof FileInfo) { // 云端文件
				try {
					ISheetDql sheet = (ISheetDql) GVDql.appFrame.getSheet(getCloudSheetName(node));
					sheet.save();
				} catch (Throwable t) {
					showException(t);
				}
			}
			break;

		case FILE_REMOVE: // 删除文件或目录
			// A node without its own cloud name falls back to the current cloud; with no matching
			// connection nothing happens.
			String cloudName = node == null ? null : node.getCloudName();
			if (cloudName == null) {
				cloudName = selectCloud;
			}
			ICloudClientDql cloud = getCloud(cloudName);
			if (cloud == null) {
				return;
			}
			String sheetName = getCloudSheetName(node);
			// An open sheet for the file is closed first; if the close is refused the removal is
			// abandoned.
			JInternalFrame jif = ((DQL) GVDql.appFrame).getSheet(sheetName);
			if (jif != null) {
				ISheetDql sheet = (ISheetDql) jif;
				if (!((DQL) GVDql.appFrame).closeSheet(sheet)) {
					return;
				}
			}
			String cloudFilePath = getCloudPath(node);

			// Deletes by cloud path and area, then reloads the parent so the node disappears.
			cloud.remove(cloudFilePath, node.getArea());
			
			FileTreeNode parentNode = (FileTreeNode) node.getParent();
			if (parentNode != null) {
				refreshNode(parentNode);
			}
			break;
		case DIR_DOWNLOAD:
		case DIR_DOWNLOAD_WITHCHILD: {// 下载目录
			if (node == null) {
				return;
			}
			// An empty or cancelled directory choice stops the download.
			String localDirPath = GMDql.dialogSelectDirectory(GV.appFrame, GVDql.lastDirectory);
			if (!StringUtils.isValidString(localDirPath))
				return;
			File localDir = new File(localDirPath);
			cloudName = node.getCloudName();
			if (cloudName == null) {
				cloudName = selectCloud;
			}
			
			String dirName = null;
			Object obj = node.getUserObject();
			boolean isRoot = false;
			// Folder nodes contribute the last component of their cloud file name; area nodes hold
			// their area name as a String and are flagged as roots.
			if (obj instanceof FileInfo) {
				FileInfo fi = (FileInfo) obj;
				dirName = new File(fi.getFilename()).getName();
			} else if (obj instanceof String) {
				dirName = (String) obj;
				isRoot = true;
			}
			// Only an area root downloads into a new subfolder, e.g. choosing C:\out for area X
			// targets C:\out\X; other folders target the chosen directory itself, and that is what
			// gets checked for existence.
			File downloadDir = localDir;
			int option = 0;
			if (dirName != null) {
				localDir = new File(localDir, dirName);
				if (isRoot) {
					downloadDir = localDir;
				}
				// An existing target asks replace, skip or cancel; the answer index is passed to
				// the cloud client as the conflict option, and cancel ends here.
				if (downloadDir.exists()) {
					option = JOptionPane.showOptionDialog(GVDql.appFrame,
							IdeDqlMessage.get().getMessage("filetree.existdirmsg", downloadDir.getAbsolutePath()),
							IdeDqlMessage.get().getMessage("filetree.download"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, new String[] { IdeDqlMessage.get().getMessage("filetree.replacefile"), IdeDqlMessage.get().getMessage("filetree.skip"),
									IdeDqlMessage.get().getMessage("filetree.canceldownload") }, IdeDqlMessage.get().getMessage("filetree.replacefile"));
					if (option == JOptionPane.CANCEL_OPTION)
						return;
				} else {
					// A missing target is created and the option stays 0.
					downloadDir.mkdirs();
				}
			}

			cloud = getCloud(cloudName);
			String cloudPath = getCloudPath(node);
			// The last flag tells the client whether to include lower levels.
			cloud.dialogDownloadDir(GVDql.appFrame, cloudPath, downloadDir, action == DIR_DOWNLOAD_WITHCHILD, option, node.getArea());
			break;
		}

		case FILE_DOWNLOAD: {
			if (node == null) {
				return;
			}
			// Only FileInfo nodes reach this item; the save dialog suggests the cloud file name
			// and a null result means cancel.
			FileInfo fi = (FileInfo) node.getUserObject();
			String fileName = fi.getFilename();
			File f = GMDql.dialogSelectFile(GV.appFrame, "", GVDql.lastDirectory, null, fileName);
			if (f == null) {
				return;
			}
			cloudName = node.getCloudName();
			if (cloudName == null) {
				cloudName = selectCloud;
			}
			cloud = getCloud(cloudName);
			String cloudPath = getCloudPath(node);
			cloud.dialogDownloadFile(GVDql.appFrame, cloudPath, f, node.getArea());
			break;
		}
		case FILE_UPLOAD: {
			cloudName = node == null ? null : node.getCloudName();
			if (cloudName == null) {
				cloudName = selectCloud;
			}
			final String selectServerName = cloudName;
			// The upload dialog gets quoted DQL extensions, the current cloud and the node's cloud
			// path as its starting target.
			DialogCloudUploadFile dcuf = new DialogCloudUploadFile(GVDql.appFrame, getLogoImage(), "\"" + GMDql.getFileExts() + "\"", selectServerName, node == null ? null : getCloudPath(node)) {
				private static final long serialVersionUID = 1L;

				@Override
				public Vector<String> getCloudNames() {
					return FileTree.getCloudNames();
				}


				@Override
				public ICloudClientIDE getCloud(String cloudName) {
					return FileTree.getCloud(cloudName);
				}

				@Override
				public void setCloudSelected(String cloudName) {
					FileTree.selectCloud = cloudName;
				}

				@Override
				protected String dialogSelectCloudPath(String cloudName) {
					// A nested picker lets the user choose a cloud destination; option 0 means
					// confirmed, and the area is set to 1 before its path is returned.
					DialogSelectCloudFile dscf = new DialogSelectCloudFile(this, FileTree.this.getLogoImage(), cloudName) {
						private static final long serialVersionUID = 1L;

						@Override
						public ICloudClientIDE getCloudByName(String cloudName) {
							return FileTree.getCloud(cloudName);
						}

						@Override
						public void selectCloud(String cloudName) {
							FileTree.selectCloud = cloudName;
						}

						@Override
						protected boolean isDqlFile(String fileName) {
							return GMDql.isDqlFile(fileName);
						}
					};
					dscf.setVisible(true);
					if (dscf.getOption() == 0) {
						setArea((byte) 1);
						return dscf.getSelectedNodePath();
					}
					return null;
				}
			};
			// Area 1 is the default target before the dialog opens.
			dcuf.setArea((byte) 1);
			dcuf.setVisible(true);

			// The node is reloaded only when something was actually uploaded.
			if (dcuf.isUploadFile()) {
				refreshNode(node);
			}
			break;
		}
		}
	}

	/**
	 * 刷新选中的节点
	 */
	public void refreshActiveNode() {
		// Refreshes whichever node is selected, as returned by getActiveNode.
		FileTreeNode activeNode = getActiveNode();
		refreshNode(activeNode);
	}

	/**
	 * 刷新节点
	 * 
	 * @param node
	 */
	public void refreshNode( FileTreeNode node) {
		// The loaded flag is cleared so the loaders treat the node as new; the root reloads both
		// branches, cloudRoot (level 1) rebuilds every cloud, and other cloud nodes are listed
		// again.
		node.setLoaded(false);
		if (node.getType() == 1) {
			loadSubNode(node);
		} else if (node.getType() == 0) {
			refreshLocal();
			refreshCloud();
		} else if (node.getType() == 2) {
			if (node.getLevel() == 1) {
				refreshCloud();
			} else {
				loadCloudFileTree(node, true);
			}
		}
		nodeStructureChanged(node);
		// Expanding the path of the first file child shows the refreshed folder open; a folder
		// whose children are all directories is left as it was.
		if (node.isDir()) {
			for (int i = 0; i < node.getChildCount(); i++) {
				FileTreeNode subNode = (FileTreeNode) node.getChildAt(i);
				if (!subNode.isDir()) {
					TreePath path = new TreePath(subNode.getPath());
					expandPath(path);
					return;
				}
			}
			return;
		}
	}

	/**
	 * 打开
	 * 
	 * @param node
	 */
	protected void openFile(FileTreeNode node) {
		// A String user object is a local path opened as a sheet; a FileInfo is a cloud file that
		// must be readable and belong to a connected cloud.
		Object o = node.getUserObject();
		if (o == null) {
			return;
		} else if (o instanceof String) {// 打开本地文件
			try {
				openSheetFile((String) node.getUserObject());
			} catch (Exception e) {
				showException(e);
			}
		} else if (o instanceof FileInfo) { // 打开云资源
			if (!((FileInfo) o).canRead()) {
				showException(mm.getMessage("filetree.filecannotread", ((FileInfo) o).getFilename()));
				return;
			}
			String cloudName = node.getCloudName();
			try {
				if (node.getType() != 2) {
					return;
				}
				ICloudClientDql cloud = getCloud(cloudName);
				if (cloud == null) {
					throw new Exception(mm.getMessage("filetree.servernotconnect", cloudName));
				}
				String fileName = getCloudPath(node);
				if (GMDql.isDqlFile(fileName)) {
					// Only DQL files are streamed, always with area byte 1, and opened as a cloud
					// sheet named "cloud:path" so save, delete and logout can find it later.
					InputStream in = cloud.open(fileName, (byte) 1);
					byte sheetType = ISheetDql.TYPE_CLOUD;
					String sheetName = getCloudSheetName(node);
					openSheetStream(in, sheetName, sheetType);
				}
			} catch (Exception e) {
				showException(e);
			}
		}
	}

	/**
	 * 节点选中时出现的事件
	 * 
	 * @param node
	 */
	protected void nodeSelected( FileTreeNode node) {
		// Only cloud nodes change the current cloud; local selection leaves it untouched.
		if (node == null)
			return;

		int type = node.getType();
		if (type == 2) {
			selectCloud = node.getCloudName();
		}
	}

	/**
	 * 设置所有下级节点的选中状态
	 * 
	 * @param pNode
	 * @param state
	 */
	private void setChildrenState( FileTreeNode pNode, byte state) {
		// Recursively gives every descendant the same check state.
		for (int i = 0; i < pNode.getChildCount(); i++) {
			FileTreeNode subNode = (FileTreeNode) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setChildrenState(subNode, state);
		}
	}

	/**
	 * 根据下级节点更新各上级节点的选中状态
	 * 
	 * @param node
	 */
	private void updateParentStates( FileTreeNode node) {
		// Walks up to the root. Each parent takes the highest child state, and a 1 becomes partial
		// (2) unless every child is 1: children 1 and 0 give 2, all 1 give 1, all 0 or no children
		// give 0.
		Object parent = node.getParent();
		while (parent instanceof FileTreeNode) {
			FileTreeNode pNode = (FileTreeNode) parent;
			byte tempState = 0;// 0未选，1全选，2部分选中
			boolean allSelected = true;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				FileTreeNode subNode = (FileTreeNode) pNode.getChildAt(i);
				if (subNode.getSelectedState() != 1) {
					allSelected = false;
				}
				if (subNode.getSelectedState() > tempState) {
					tempState = subNode.getSelectedState();
				}
			}
			if (tempState == 1) {
				if (!allSelected) {
					tempState = 2;
				}
			}
			pNode.setSelectedState(tempState);
			parent = pNode.getParent();
		}
	}

	/**
	 * 是否打开选择框
	 * 
	 * @param isCheckNode
	 *            是否检查节点
	 */
	public void setCheckNodeModel(boolean isCheckNode) {
		// Only records the mode; the mouse handlers test each node's own isCheckNode instead.
		this.isCheckNode = isCheckNode;
	}

	/**
	 * 是否为勾选节点模式
	 * 
	 * @return true/false
	 */
	public boolean isCheckNodeModel() {
		return isCheckNode;
	}

	/**
	 * 返回当前选中的节点
	 * 
	 * @return
	 */
	public FileTreeNode getActiveNode() {
		// Null when nothing is selected.
		TreePath path = getSelectionPath();
		if (path == null)
			return null;
		return (FileTreeNode) path.getLastPathComponent();
	}

	/**
	 * 添加文件节点
	 * 
	 * @param pNode
	 * @param path
	 *            文件路径
	 * @param data
	 */
	protected FileTreeNode addFileNode( FileTreeNode pNode,  String path,  Object data) {
		// The path is split on the platform separator with empty tokens dropped, e.g. "a/b/c.dql"
		// on Unix gives a, b, c.dql. Every token but the last must already exist under pNode; a
		// missing step or an existing last name returns null, otherwise a local node titled with
		// the last token and holding data is added.
		if (path == null)
			return null;
		StringTokenizer st = new StringTokenizer(path, File.separator);
		List<String> paths = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			paths.add(st.nextToken());
		}
		if (paths.isEmpty()) { // 可能是根路径
			return null;
		}
		for (int i = 0; i < paths.size() - 1; i++) { // 中间已存在的节点
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null) { // 节点路径不存在
				return null;
			}
		}
		String lastName = paths.get(paths.size() - 1);
		FileTreeNode fNode = getChildByName(pNode, lastName);
		if (fNode != null) { // 已存在，返回null
			return null;
		}
		fNode = new FileTreeNode(data, (byte) 1);
		fNode.setTitle(lastName);
		pNode.add(fNode);

		return fNode;
	}

	/**
	 * 定位节点
	 * 
	 * @param pNode
	 *            根节点
	 * @param path
	 *            节点路径
	 * @return
	 */
	protected FileTreeNode locateFileNode( FileTreeNode pNode,  String path) {
		// Same splitting as addFileNode, but every token must match an existing child; returns the
		// deepest match or null.
		if (path == null)
			return null;
		StringTokenizer st = new StringTokenizer(path, File.separator);
		List<String> paths = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			paths.add(st.nextToken());
		}
		if (paths.isEmpty()) { // 可能是根路径
			return null;
		}
		for (int i = 0; i < paths.size(); i++) { // 中间已存在的节点
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null) { // 节点路径不存在
				return null;
			}
		}
		return pNode;
	}

	/**
	 * 定位节点
	 * 
	 * @param pNode
	 *            根节点
	 * @param paths
	 *            节点路径中的各级名称，末项为最上级
	 * @return
	 */
	protected FileTreeNode locateFileNode( FileTreeNode pNode, List<String> paths) {
		// The list is read from its end, so ["c.dql","b","a"] walks a, then b, then c.dql; an
		// empty list returns pNode itself.
		if (paths == null || paths.isEmpty()) {
			return pNode;
		}
		int size = paths.size();
		for (int i = size - 1; i >= 0; i--) {
			pNode = getChildByName(pNode, paths.get(i));
			if (pNode == null) {
				return null;
			}
		}
		return pNode;
	}

	/**
	 * 根据文件名称获取子节点
	 * 
	 * @param pNode
	 * @param nodeName
	 * @return
	 */
	protected FileTreeNode getChildByName( FileTreeNode pNode,  String nodeName) {
		// Linear search by title; the first child with an equal title wins.
		if (nodeName == null)
			return null;
		int count = pNode.getChildCount();
		for (int i = 0; i < count; i++) {
			FileTreeNode childNode = (FileTreeNode) pNode.getChildAt(i);
			if (nodeName.equals(childNode.getTitle())) { // 相等
				return childNode;
			}
		}
		return null;
	}

	/**
	 * 文件打开或保存后需要选中当前节点
	 * 
	 * @param node
	 */
	protected void selectNode( FileTreeNode node) {
		// Expands, selects and updates the current cloud for the node in one step.
		TreePath path = new TreePath(node.getPath());
		expandPath(path);
		setSelectionPath(path);
		nodeSelected(node);
	}

	/**
	 * 界面显示节点改变事件，数据在获取后调用此方法刷新界面
	 * 
	 * @param node
	 */
	protected void nodeChanged( FileTreeNode node) {
		if (node != null) {
			// Repaints only this node's row; its children are not re-read.
			DefaultTreeModel m = (DefaultTreeModel) getModel();
			m.nodeChanged(node);
		}
	}

	/**
	 * Makes the model rebuild the view below the node; needed after children are added or removed,
	 * and collapses that subtree in the view.
	 */
	protected void nodeStructureChanged( FileTreeNode node) {
		if (node != null) {
			DefaultTreeModel m = (DefaultTreeModel) getModel();
			m.nodeStructureChanged(node);
		}
	}

	/**
	 * 根节点
	 * 
	 * @return 根节点
	 */
	public FileTreeNode getRoot() {
		return root;
	}

	/**
	 * 获取节点的显示对象
	 * 
	 * @return 显示对象
	 */
	public Component getComponent() {
		return this;
	}

	/**
	 * 切换主目录
	 * 
	 * @param mainPath
	 */
	public void changeMainPath( String mainPath) {
		// Stores the new main path in the global config before reloading the local branch.
		GV.config.setMainPath(mainPath);
		refreshLocal();
	}

	/**
	 * 刷新云端配置
	 */
	synchronized public void refreshCloud() {
		// cloudRoot is created only by addCloud. Before any cloud has been added there is nothing
		// to refresh.
		if (cloudRoot == null)
			return;
		// Rebuilds every cloud node from cloudList, contacting each server through
		// loadCloudFileTree; only the node of the current cloud is marked expanded.
		cloudRoot.removeAllChildren();
		if (cloudList != null && cloudList.size() > 0) {
			for (int i = 0; i < cloudList.size(); i++) {
				ICloudClientDql cloud = cloudList.get(i);
				if (cloud == null)
					continue;
				FileTreeNode cloudNode = new FileTreeNode(cloud, (byte) 2);
				cloudNode.setDir(true);
				cloudNode.setTitle(cloud.getName());
				cloudNode.setCloudName(cloud.getName());
				loadCloudFileTree(cloudNode, true);
				if (StringUtils.isValidString(selectCloud) && selectCloud.equals(cloud.getName())) {
					cloudNode.setExpanded(true);
				} else {
					cloudNode.setExpanded(false);
				}
				cloudRoot.add(cloudNode);
			}
		}
		nodeStructureChanged(cloudRoot);
	}

	/**
	 * 返回对话框使用的图标
	 * 
	 * @return
	 */
	protected ImageIcon getLogoImage() {
		return GMDql.getLogoImage(true);
	}

	/**
	 * 打开文件。
	 * 
	 * @param file
	 *            String
	 * @throws Exception
	 */
	protected JInternalFrame openSheetFile( String file) throws Exception {
		// Delegates to the application frame, which owns sheet windows.
		return GVDql.appFrame.openSheetFile(file);
	}

	/**
	 * 打开单元表文件输入流。
	 * 
	 * @param in
	 *            输入流
	 * @param fileName
	 *            文件名
	 * @param sheetType
	 *            表单类型
	 * @throws Exception
	 */
	private JInternalFrame openSheetStream( InputStream in,  String fileName, byte sheetType) throws Exception {
		return GVDql.appFrame.openSheetFile(in, fileName, sheetType);
	}

	/**
	 * 根据标题获取表单
	 * 
	 * @return
	 */
	public JInternalFrame getSheet( String title) {
		return GVDql.appFrame.getSheet(title);
	}

	/**
	 * 退出前的处理
	 */
	public void setClosing() {
		// Called before exit so later errors are logged instead of shown.
		closing = true;
	}

	/**
	 * While closing, messages go to the log so no dialog opens during shutdown.
	 */
	protected void showException(Object oMsg) {
		if (closing) {
			GMDql.writeLog(oMsg);
		} else {
			GMDql.showException(GV.appFrame, oMsg);
		}
	}

	/**
	 * 根据有无云端设置云端菜单是否可用
	 */
	private void updateCloudMenu() {
		// The listed menu ids (upload and logout) are enabled only while at least one cloud is
		// connected.
		boolean hasCloud = cloudList != null && !cloudList.isEmpty();
		short[] menuIds = new short[] { 2403, 2441 };// 上传文件、注销
		GVDql.appMenu.setEnable(menuIds, hasCloud);
	}

	/**
	 * 加载云端文件
	 * 
	 * @param cloudNode
	 *            云节点
	 * @param all
	 *            是否同时加载下级目录
	 */
	protected void loadCloudFileTree( FileTreeNode cloudNode, boolean all) {
		// Handles three node kinds: a connection node gets three fixed area folders (business 1,
		// buffer 2, backup 3), each listed at once; an area node, whose user object is its name,
		// lists its root with a null path; a FileInfo folder lists by its cloud path.
		if (cloudNode == null)
			return;
		cloudNode.removeAllChildren();
		if (cloudNode.getUserObject() instanceof ICloudClientDql) {
			ICloudClientDql cloud = (ICloudClientDql) cloudNode.getUserObject();
			if (cloud == null)
				return;
			String cloudName = cloud.getName();
			FileTreeNode dirNode = new FileTreeNode(FileTreeEE.BUSINESS_DIR, (byte) 2);
			dirNode.setTitle(FileTreeEE.BUSINESS_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 1);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudFileTree(dirNode, true);

			dirNode = new FileTreeNode(FileTreeEE.BUFFER_DIR, (byte) 2);
			dirNode.setTitle(FileTreeEE.BUFFER_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 2);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudFileTree(dirNode, true);

			dirNode = new FileTreeNode(FileTreeEE.BACKUP_DIR, (byte) 2);
			dirNode.setTitle(FileTreeEE.BACKUP_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 3);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudFileTree(dirNode, true);

			cloudNode.setExpanded(true);
		} else if ((cloudNode.getUserObject() instanceof FileInfo) || (cloudNode.getUserObject() instanceof String)) {
			ICloudClientDql cloud = getCloud(cloudNode.getCloudName());
			if (cloud == null)
				return;
			byte area = cloudNode.getArea();
			List<FileInfo> subFiles;
			if (cloudNode.getUserObject() instanceof String) {// 一个区域，把区域当作参数传进去，string
				subFiles = cloud.listFiles(null, area);
			} else {
				String p = getCloudPath(cloudNode);
				subFiles = cloud.listFiles(p, area);
			}

			// An empty listing returns with the children already cleared and skips the final flag
			// reset.
			if (subFiles == null || subFiles.size() <= 0)
				return;
			// Folders are added first; with all set, each one's contents are listed too but not
			// deeper, since the nested call passes false. From a connection node this reaches area
			// contents plus one level below.
			cloudNode.removeAllChildren();
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}
				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setCloudName(cloud.getName());
				node.setArea(area);

				boolean isDir = fileInfo.isDirectory();
				if (isDir) { // 目录
					node.setDir(isDir);
					node.setLoaded(false);
					cloudNode.add(node);
					if (all) {
						loadCloudFileTree(node, false);
					}
				}
			}

			// Second pass adds files after folders; type 2 accepts every name, so every file is
			// shown.
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName)) {
					continue;
				}
				FileTreeNode node = new FileTreeNode(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setCloudName(cloud.getName());
				node.setArea(area);

				boolean isDir = fileInfo.isDirectory();

				if (!isDir && isValidFile((byte) 2, fileName)) {// 非本地目录，文件就显示
					node.setDir(isDir);
					cloudNode.add(node);
				}
			}
		}
		// Leaving the flag false makes treeNodeWillExpand list the node again on each expansion.
		cloudNode.setLoaded(false);
	}

	/**
	 * Builds the sheet title as cloud name, colon, cloud path, e.g. cloud c1 and path /docs/a.dql
	 * give "c1:/docs/a.dql"; non-file nodes give null.
	 */
	protected String getCloudSheetName(FileTreeNode node) {
		Object o = node.getUserObject();
		if (o instanceof FileInfo) {
			String cloudName = node.getCloudName();
			ICloudClientDql cloud = getCloud(cloudName);
			if (cloud == null) {
				new Throwable(mm.getMessage("filetree.servernotconnect", cloudName));
			}
			String fileName = getCloudPath(node);
			fileName = cloudName + ":" + fileName;
			return fileName;
		} else {
			return null;
		}
	}

	/**
	 * 获取节点的列表
	 * 
	 * @return
	 */
	public List<ICloudClientDql> getCloudList() {
		// Returns the live list, not a copy, and null before any cloud is added.
		return cloudList;
	}

	/**
	 * 添加云端节点
	 * 
	 * @param cloud
	 */
	public void addCloud( ICloudClientDql cloud) {
		// cloudRoot is created on first use with the no-cloud title, which is replaced by the
		// resource title once a cloud node is added below.
		if (cloudRoot == null) {
			cloudRoot = new FileTreeNode("", (byte) 2);
			cloudRoot.setDir(true);
			cloudRoot.setTitle(noCloudTitle);
			root.add(cloudRoot);
		}
		if (cloudList == null) {
			cloudList = new ArrayList<ICloudClientDql>();
		}

		// Appended as given; getCloud returns the first entry whose name matches.
		cloudList.add(cloud);

		FileTreeNode cloudNode = new FileTreeNode(cloud, (byte) 2);
		cloudNode.setDir(true);
		cloudNode.setExpanded(true);

		cloudNode.setTitle(cloud.getName());
		cloudNode.setCloudName(cloud.getName());
		cloudRoot.add(cloudNode);
		cloudRoot.setTitle(cloudResourceTitle);
		cloudRoot.setExpanded(true);
		cloudRoot.setLoaded(true);

		selectCloud = cloud.getName();

		// A listing failure is shown but the cloud stays added with whatever children were loaded.
		try {
			loadCloudFileTree(cloudNode, true);
		} catch (Throwable t) {
			showException(t);
		}
		// Both notifications are needed: the first exposes a newly attached cloudRoot, the second
		// its new child.
		nodeStructureChanged(root);
		nodeStructureChanged(cloudRoot);
		selectCloud = cloud.getName();
		selectNode(cloudNode);
	}

	/**
	 * 关闭云端，
	 * @param cloud
	 */
	public void deleteCloud(ICloudClientDql cloud) {
		// Sheets whose titles start with the cloud name and a colon are closed first, matching the
		// names built by getCloudSheetName.
		if (cloudList == null || cloud == null) {
			return;
		}
		List<String> sheetNameList = GVDql.appFrame.getSheetNameList();
		for (String name : sheetNameList) {
			if (StringUtils.isValidString(name) && name.startsWith(cloud.getName() + ":")) {
				try {
					((DQL) GVDql.appFrame).closeSheet(name);
				} catch (Exception e) {
					showException(e);
				}
			}
		}
		try {
			// Logout errors are shown but removal continues so the tree never keeps a dead
			// connection.
			cloud.logout();
		} catch (Throwable e) {
			showException(e);
		}
		cloudList.remove(cloud);
		cloudRoot.setLoaded(false);
		// Matching nodes are removed, and refreshCloud then rebuilds the branch from the updated
		// list.
		Enumeration<FileTreeNode> children = cloudRoot.children();
		while (children.hasMoreElements()) {
			FileTreeNode fileTreeNode = children.nextElement();
			if (cloud.getName().equals(fileTreeNode.getCloudName())) {
				cloudRoot.remove(fileTreeNode);
			}
		}
		refreshCloud();
		nodeStructureChanged(cloudRoot);
		// If the deleted cloud was current, the first remaining cloud becomes current; with none
		// left the old name stays.
		if (cloud.getName().equals(selectCloud) && cloudList.size() > 0) {
			selectCloud = getCloudNames().get(0);
		}
	}

	/**
	 * 获取文件树节点在云端服务器中的文件路径
	 * @param node 文件树节点
	 * @return
	 */
	public static String getCloudPath(FileTreeNode node) {
		// A connection node maps to "/". For a file or folder the path is the node's name prefixed
		// by the titles of FileInfo ancestors; area and connection nodes add nothing. E.g. area >
		// docs > a.dql gives "\docs\a.dql" on Windows, turned into "/docs/a.dql". Any other node
		// gives "/".
		if (node != null && node.getType() == 2) {
			if (node.getUserObject() instanceof ICloudClientDql) {
				return File.separator.replaceAll("\\\\", "/");
			} else if (node.getUserObject() instanceof FileInfo) {
				String path = File.separator + node.getName();
				FileTreeNode pNode = (FileTreeNode) node.getParent();
				while (pNode != null && pNode.getType() == 2) {
					String p = pNode.getTitle();
					if (StringUtils.isValidString(p) && pNode.getUserObject() instanceof FileInfo) {
						path = File.separator + p + path;
					}
					pNode = (FileTreeNode) pNode.getParent();
				}
				return path.replaceAll("\\\\", "/");
			}
			return "/";
		} else {
			return "/";
		}
	}

	/**
	 * 根据云端名称，获取云端连接
	 * @param cloudName 云端名称
	 * @return
	 */
	public static ICloudClientDql getCloud(String cloudName) {
		// An empty name gives null; otherwise the first cloud with an equal name in the shared
		// tree's list.
		if (!StringUtils.isValidString(cloudName)) {
			return null;
		}
		List<ICloudClientDql> cloudList = GVDql.fileTree.getCloudList();
		if (cloudList != null) {
			for (ICloudClientDql cloud : cloudList) {
				if (cloudName.equals(cloud.getName())) {
					return cloud;
				}
			}
		}
		return null;
	}

	/**
	 * 获取云端列表
	 * @return
	 */
	public static Vector<String> getCloudNames() {
		// Names come in cloudList order; an empty vector when no cloud exists.
		Vector<String> cloudNames = new Vector<String>();
		List<ICloudClientDql> cloudList = GVDql.fileTree.getCloudList();
		if (cloudList != null) {
			for (ICloudClientDql cloud : cloudList) {
				cloudNames.add(cloud.getName());
			}
		}
		return cloudNames;
	}

	/**
	 * 鼠标事件
	 *
	 */
	class mTree_mouseAdapter extends MouseAdapter {
		/**
		 * 点击事件，勾选框可以勾选
		 */
		public void mousePressed(MouseEvent e) {
			// Uses the exact row under the cursor, so a press beside any row does nothing.
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			if(node.isCheckNode()) {
				showNode(node);
				int x = e.getX();
				int level = node.getLevel();
				// The check box is taken to span x from level*20 to level*20+22, e.g. 40 to 62 at
				// level 2, exclusive. A click sets unchecked to checked and checked or partial to
				// unchecked, then updates descendants and ancestors.
				if (x < 22 + level * 20 && x > level * 20) { // 是否单击选择框部分
					byte oldState = node.getSelectedState();
					byte newState;
					switch (oldState) {
					case 0:// 未选中
						newState = 1;
						break;
					case 2:// 部分选中
						newState = 0;
						break;
					default:
						newState = 0;
						break;
					}
					node.setSelectedState(newState);
					setChildrenState(node, newState);
					updateParentStates(node);
					nodeChanged(node);
				}
			} else {
				showNode(node);
			}
			nodeSelected(node);
		}

		/**
		 * 右键事件，显示菜单
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) // 右键
			{
				return;
			}
			// The closest row is used so a right-click beside a row still targets it, and it is
			// selected before the menu is built.
			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			setSelectionPath(path);
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			JPopupMenu pop = getPopupMenu(node); // 获取菜单
			if (pop != null) {
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
			nodeSelected(node);
		}

		/**
		 * 鼠标双击事件，打开文件
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) { // 左键
				return;
			}
			// Only a left double-click on a file opens it; directories are left to the tree's own
			// expansion.
			if (e.getClickCount() != 2) { // 双击
				return;
			}

			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			nodeSelected(node);
			if (!node.isDir()) { // 打开文件
				openFile(node);
				return;
			}
		}
	}

	/**
	 * Registered by the constructor; presses toggle check boxes, right releases show the popup and
	 * left double-clicks open files.
	 */
	class TreeMouseAdapter extends MouseAdapter {
		/**
		 * 点击事件，勾选框可以勾选
		 */
		public void mousePressed(MouseEvent e) {
			JTree mTree = (JTree) e.getSource();
			TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			if(node.isCheckNode()) {
				showNode(node);
				int x = e.getX();
				int level = node.getLevel();
				// Hit test for the check box area of the row: between level*20 and level*20+22
				// pixels, e.g. 20 to 42 at level 1, exclusive. Partial and checked both toggle to
				// unchecked.
				if (x < 22 + level * 20 && x > level * 20) { // 是否单击选择框部分
					byte oldState = node.getSelectedState();
					byte newState;
					switch (oldState) {
					case 0:// 未选中
						newState = 1;
						break;
					case 2:// 部分选中
						newState = 0;
						break;
					default:
						newState = 0;
						break;
					}
					node.setSelectedState(newState);
					setChildrenState(node, newState);
					updateParentStates(node);
					// Only the clicked row is repainted; changed ancestors and descendants show
					// their new state on later repaints.
					nodeChanged(node);
				}
			} else {
				showNode(node);
			}
			nodeSelected(node);
		}

		/**
		 * 右键事件，显示菜单
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) // 右键
			{
				return;
			}
			// getClosestPathForLocation always picks a row, so right-clicking empty space below
			// the last row targets the last row.
			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			setSelectionPath(path);
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			JPopupMenu pop = getPopupMenu(node); // 获取菜单
			if (pop != null) {
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
			nodeSelected(node);
		}

		/**
		 * 鼠标双击事件，打开文件
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) { // 左键
				return;
			}
			if (e.getClickCount() != 2) { // 双击
				return;
			}

			TreePath path = getClosestPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();
			nodeSelected(node);
			if (!node.isDir()) { // 打开文件
				openFile(node);
				return;
			}
		}
	}

	/**
	 * 菜单项事件监听
	 *
	 */
	protected class MenuListener implements ActionListener {
		/**
		 * The node the popup was built for; every item of one popup shares it.
		 */
		FileTreeNode node;

		/**
		 * 构造方法
		 * 
		 * @param node
		 */
		public MenuListener( FileTreeNode node) {
			this.node = node;
		}

		/**
		 * Lets one listener be pointed at another node.
		 */
		public void setFileTreeNode( FileTreeNode node) {
			this.node = node;
		}

		/**
		 * 菜单项执行事件
		 */
		public void actionPerformed( ActionEvent e) {
			// The source item's name holds the action byte that menuAction parses.
			JMenuItem mi = (JMenuItem) e.getSource();
			menuAction(node, mi);
		}
	}
}
