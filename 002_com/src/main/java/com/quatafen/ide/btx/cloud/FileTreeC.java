/*
 * A file tree that, on top of the inherited local file tree, adds a cloud branch: cloudRoot holds
 * one node per cloud client, and each client node gets three area folders (area 1, 2, 3) filled by
 * listing that area through the cloud client. Listings put directories before files and keep only
 * files the filter accepts (names ending in btx or ctx). Cloud paths are rebuilt from the FileInfo
 * ancestors of a node, and opening a cloud SPL file streams it into a sheet titled
 * "cloudName:path". addCloud must run before refreshCloud does anything, because it creates both
 * cloudList and cloudRoot. The static selectCloud remembers the last chosen cloud name so that a
 * refresh keeps that cloud expanded.
 */
package com.quatafen.ide.btx.cloud;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.btx.BTX;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.FileFilter;
import com.quatafen.ide.spl.GVSplEE;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.base.FileTree;
import com.quatafen.ide.spl.base.FileTreeNode;
import com.quatafen.ide.spl.base.FileTreeNodeEE;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.tree.TreePath;

/**
 * 左侧文件目录树
 */
public class FileTreeC extends FileTree {
	private static final long serialVersionUID = 1L;

	/*
	 * 获取选中的节点
	 */
	public FileTreeNodeEE getSelectedNode() {
		TreePath path = this.getSelectionPath();
		if (path == null)
			return null;
		Object obj = path.getLastPathComponent();
		// Assumes every node in this tree is a FileTreeNodeEE.
		return (FileTreeNodeEE) obj;
	}

	/**
	 * 刷新云文件资源树目录
	 */
	public synchronized void refreshCloud() {
		// Does nothing until addCloud has registered at least one client.
		if (cloudList == null || cloudList.size() <= 0)
			return;
		// Rebuilds every cloud node from scratch; only the node whose name equals selectCloud is
		// left expanded.
		cloudRoot.removeAllChildren();
		for (int i = 0; i < cloudList.size(); i++) {
			ICloudClientIDE cloud = cloudList.get(i);
			if (cloud == null)
				continue;
			FileTreeNodeEE cloudNode = new FileTreeNodeEE(cloud, (byte) 2);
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

	/**
	 * 展开节点处理
	 * 
	 * @param node
	 *            文件目录树节点
	 */
	public void treeNodeWillExpand(FileTreeNode node) {
		// Called first so selectCloud is updated even when the node is already loaded.
		nodeSelected(node);
		// Cloud nodes are marked not loaded by loadCloudTree, so expanding a type 2 node lists its
		// files again each time.
		if (node == null || node.isLoaded())
			return;
		// 判断节点类型
		if (node.getType() == 1) {
			// Type 1 nodes use the inherited loading, type 2 nodes reload cloud files, and type 0
			// rebuilds the whole cloud branch.
			loadSubNode(node);
		} else if (node.getType() == 2) {
			// 加载云资源
			loadCloudFileTree((FileTreeNodeEE) node, true);
		} else if (node.getType() == 0) {
			refreshCloud();
		}
		// 设置为展开
		node.setExpanded(true);
		// Tells the tree model that the children changed so the view shows them.
		nodeStructureChanged(node);
	}

	/**
	 * 返回程序LOGO图片
	 */
	protected ImageIcon getLogoImage() {
		return GM.getLogoImage(true);
	}
	
	/**
	 * 打开sheet文件
	 */
	protected JInternalFrame openSheetFile(String file) throws Exception {
		return GV.appFrame.openSheetFile(file);
	}

	/**
	 * 打开sheet文件
	 */
	protected JInternalFrame openSheetFile(InputStream in, String fileName, byte sheetType) throws Exception {
		return GV.appFrame.openSheetFile(in, fileName, sheetType);
	}

	/*
	 * 按标题获取sheet
	 * 
	 * @param title sheet标题
	 */
	public JInternalFrame getSheet(String title) {
		return GV.appFrame.getSheet(title);
	}

	/**
	 * When set, errors are written to the message output instead of being shown in a dialog.
	 */
	private boolean isClosing = false;

	/**
	 * 标志正在关闭
	 */
	public void setClosing() {
		isClosing = true;
	}

	protected void showException(Object oMsg){
		if(isClosing) {
			GM.outputMessage(oMsg);
		} else {
			GM.showException(GV.appFrame, oMsg, true, getLogoImage());
		}
	}

	public void openFile(FileTreeNode node) {
		// A String user object is a local path; a FileInfo user object is a cloud file.
		Object o = node.getUserObject(); // 判断节点的内容,若是字符串表示路径,否则表示文件名
		if (o == null)
			return;
		if (o instanceof String) { // 本地文件
			try {
				openSheetFile((String) node.getUserObject());
			} catch (Exception e) {
				this.showException(e);
			}
		} else if (o instanceof FileInfo) { // 云文件
			// 读取文件信息,是否可读
			if (!(((FileInfo) o).canRead())) {
				// An unreadable cloud file is reported and not opened.
				showException(mm.getMessage("filetree.filecannotread", ((FileInfo) o).getFilename()));
				return;
			}
			String cloudName = ((FileTreeNodeEE) node).getCloudName();
			ICloudClientIDE cloud;
			try {
				if (node.getType() != 2)
					return;
				// Uses the global cloud client; cloudName is only used in the error message.
				cloud = this.getCloud();
				if (cloud == null) {
					Exception e = new Exception(mm.getMessage("filetree.servernotconnect", cloudName));
					throw e;
				}
				String fileName = this.getCloudPath(node);

				// Files that are not SPL files are ignored without a message.
				if (!AppUtil.isSPLFile(fileName)) {
					return;
				}

				InputStream in;
				byte sheetType;

				// 打开集算器文件
				in = cloud.open(fileName, (byte) 1);
				sheetType = 1;

				// 云文件名称 + ":" + 文件路径
				fileName = this.getCloudSheetName(node);
				this.openSheetFile(in, fileName, sheetType);
			} catch (Exception e) {
				this.showException(e);
			}
		}
	}

	protected void nodeSelected(FileTreeNode node) {
		if (node == null) {
			return;
		} else if (node.getType() == 2) {// 选择云文件
			// Remembered so that refreshCloud keeps this cloud expanded.
			selectCloud = ((FileTreeNodeEE) node).getCloudName();
		}
	}

	/**
	 * Localized once at class load; these Strings are also the user objects of the area folder
	 * nodes, which is how loadCloudTree recognizes an area folder.
	 */
	public static final String BUSINESS_DIR = mm.getMessage("filetreese.businessdir"); // 业务文件夹
	public static final String BUFFER_DIR = mm.getMessage("filetreese.bufferdir"); // 缓存文件夹
	public static final String BACKUP_DIR = mm.getMessage("filetreese.backupdir"); // 备份文件夹

	/**
	 * 云文件配置列表
	 */
	private List<ICloudClientIDE> cloudList;// 多个云文件
	/**
	 * 选中的云文件名
	 */
	public static String selectCloud;
	
	/**
	 * 加载云文件树目录
	 * 
	 * @param cloudNode
	 *            要加载的节点
	 * @param first
	 *            是否加载下一级目录
	 */
	private void loadCloudFileTree(FileTreeNodeEE cloudNode, boolean first) {
		// The filter calls isValidFile with type 2, so only btx or ctx names pass.
		loadCloudTree(cloudNode, first, new FileFilter() {//匿名内部类
			public boolean isValidFile(String fileName) {
				return FileTreeC.this.isValidFile((byte) 2, fileName);
			}
		});
	}

	/**
	 * 加载云文件树目录
	 * 
	 * @param cloudNode
	 *            要加载的节点
	 * @param first
	 *            是否加载下一级目录
	 * @param filter
	 *            文件过滤器
	 */
	public static void loadCloudTree(FileTreeNodeEE cloudNode, boolean first, FileFilter filter) {
		if (cloudNode == null)
			return;
		// Existing children are dropped first, so a reload replaces the subtree instead of
		// appending to it.
		cloudNode.removeAllChildren();
		FileTreeNodeEE dirNode;
		
		// A client node gets three area folders, business, buffer and backup with areas 1, 2 and
		// 3, and each is listed right away with first=true.
		if (cloudNode.getUserObject() instanceof ICloudClientIDE) {
			// 取当前选中的云配置
			ICloudClientIDE cloud = (ICloudClientIDE) cloudNode.getUserObject();
			if (cloud == null) {
				return;
			}
			String cloudName = cloud.getName(); // 取云名称

			// 加载业务文件
			dirNode = new FileTreeNodeEE(BUSINESS_DIR, (byte) 2);
			dirNode.setTitle(BUSINESS_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 1);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudTree(dirNode, true, filter);

			// 加载缓存文件
			dirNode = new FileTreeNodeEE(BUFFER_DIR, (byte) 2);
			dirNode.setTitle(BUFFER_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 2);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudTree(dirNode, true, filter);

			// 加载备份文件
			dirNode = new FileTreeNodeEE(BACKUP_DIR, (byte) 2);
			dirNode.setTitle(BACKUP_DIR);
			dirNode.setDir(true);
			dirNode.setArea((byte) 3);
			dirNode.setCloudName(cloudName);
			cloudNode.add(dirNode);
			loadCloudTree(dirNode, true, filter);

			cloudNode.setExpanded(true);
		} else if (cloudNode.getUserObject() instanceof FileInfo
				|| cloudNode.getUserObject() instanceof String) {
			// 取当前的云对象
			ICloudClientIDE cloud = getCloud();
			if (cloud == null)
				return;

			// 加载云文件
			String p;
			byte area = cloudNode.getArea();
			List<FileInfo> subFiles;
			// Area folders list their area's root with a null path; directory nodes list their own
			// cloud path.
			if (cloudNode.getUserObject() instanceof String) {
				subFiles = cloud.listFiles(null, area);
			} else {
				p = getCloudPath(cloudNode);
				subFiles = cloud.listFiles(p, area);
			}
			// An empty or null listing leaves the node with no children, since they were already
			// cleared.
			if (subFiles == null || subFiles.size() <= 0)
				return;
			cloudNode.removeAllChildren();

			// The first pass adds directories and the second adds files, so directories come first
			// in the tree.
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName))
					continue;
				FileTreeNodeEE node = new FileTreeNodeEE(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setCloudName(cloud.getName());

				// 加载子目录
				node.setArea(area);
				boolean isDir = fileInfo.isDirectory();
				if (isDir) {
					node.setDir(isDir);
					node.setLoaded(false);
					cloudNode.add(node);
					// With first=true, each directory is listed one level down with first=false,
					// which adds its subdirectories without loading them. For example, the area
					// folder's listing loads dir A's contents, but A's subdirectories are not
					// loaded.
					if (first) {
						loadCloudTree(node, false, filter);
					}
				}
			}
			for (FileInfo fileInfo : subFiles) {
				if (fileInfo == null)
					continue;
				String fileName = fileInfo.getFilename();
				if (!StringUtils.isValidString(fileName))
					continue;
				FileTreeNodeEE node = new FileTreeNodeEE(fileInfo, (byte) 2);
				node.setTitle(fileName);
				node.setCloudName(cloud.getName());

				// 加载文件
				node.setArea(area);
				boolean isDir = fileInfo.isDirectory();
				// Files that fail the filter are skipped; directories were already added in the
				// first pass.
				if (!isDir && filter.isValidFile(fileName)) {
					node.setDir(isDir);
					cloudNode.add(node);
				}
			}
		}
		// Every node loaded here ends up marked not loaded, which makes treeNodeWillExpand load it
		// again on the next expand.
		cloudNode.setLoaded(false);
	}

	/**
	 * 判断是否属于合法文件
	 * 
	 * @param type
	 *            文件类型
	 * @param fileName
	 *            文件名称
	 * @return 判断结果
	 */
	public boolean isValidFile(byte type, String fileName) {
		if (type == 1) {
			// Type 1 uses the inherited rule. Other types match case-insensitively with no dot
			// required, so "Data.BTX" is accepted because it becomes "data.btx".
			return super.isValidFile(type, fileName);
		} else { // 云文件
			fileName = fileName.toLowerCase();
			return fileName.endsWith("btx") || fileName.endsWith("ctx");
		}
	}

	/**
	 * 获取云表达式窗口标题和窗口名称
	 * 
	 * @param node
	 *            文件节点
	 * @return 窗口表达式
	 */
	protected String getCloudSheetName(FileTreeNode node) {
		Object o = node.getUserObject(); // 判断节点的内容,若是字符串表示路径,否则表示文件名
		// Returns null for any node whose user object is not a FileInfo.
		if (o instanceof FileInfo) { // 云文件
			String cloudName = ((FileTreeNodeEE) node).getCloudName();
			ICloudClientIDE cloud;
			cloud = this.getCloud();
			if (cloud == null) {
				Throwable e = new Throwable(mm.getMessage("filetree.servernotconnect", cloudName));
			}
			String fileName = getCloudPath(node);

			// 云文件名称 + ":" + 文件路径
			fileName = cloudName + ":" + fileName;
			return fileName;
		}
		return null;
	}

	public List<ICloudClientIDE> getCloudList() {
		return cloudList;
	}

	/**
	 * 添加云
	 * 
	 * @param cloud 云配置
	 */
	public void addCloud(ICloudClientIDE cloud) {
		// Created lazily on the first addCloud, titled "no cloud", then attached under root.
		if (cloudRoot == null) {
			cloudRoot = new FileTreeNodeEE("", (byte) 2);
			cloudRoot.setDir(true);
			cloudRoot.setTitle(NO_CLOUD_FILE_TREE);
			root.add(cloudRoot);
		}
		
		if(cloudList == null) {
			cloudList = new ArrayList<ICloudClientIDE>();
		}
		
		// Duplicates are not checked, so adding the same client twice produces two nodes.
		cloudList.add(cloud);
		FileTreeNodeEE cloudNode = new FileTreeNodeEE(cloud, (byte) 2);
		cloudNode.setDir(true);
		cloudNode.setExpanded(true);
		cloudNode.setTitle(cloud.getName());
		cloudNode.setCloudName(cloud.getName());
		cloudRoot.add(cloudNode);

		cloudRoot.setTitle(CLOUD_FILE_TREE);
		cloudRoot.setExpanded(true);
        cloudRoot.setLoaded(true);

        selectCloud = cloud.getName();
		try {
			// A load failure is reported, but the cloud node stays in the tree.
			loadCloudFileTree(cloudNode, true);
		} catch (Throwable t) {
			this.showException(t);
		}
		// Both notifications are needed because cloudRoot may have just been attached under root.
		nodeStructureChanged(root);
		nodeStructureChanged(cloudRoot);

		selectCloud = cloud.getName();
		// Leaves the newly added cloud node selected.
		selectNode(cloudNode);
	}

	/**
	 * 获取云表达式路径
	 * 
	 * @param node
	 *            文件目录树节点
	 */
	public static String getCloudPath(FileTreeNode node) {
		// Null or non-cloud nodes map to the root path "/".
		if (node == null || node.getType() != 2)
			return "/"; // 判断节点类型，如果不是云文件类型的节点则返回

		if (node.getUserObject() instanceof FileInfo) {

			// 表示文件路径
			String path = File.separator + node.getName();
			FileTreeNode ancestor = (FileTreeNode) node.getParent(); // 获取父节点

			// 构成云文件路径, 父节点+子节点名称
			while (ancestor != null && ancestor.getType() == 2) {
				String p = ancestor.getTitle();
				// Area folders and client nodes add nothing to the path, and the loop stops at the
				// first ancestor that is not type 2. For example, area > d > a.btx gives
				// "/d/a.btx".
				if (StringUtils.isValidString(p) && ancestor.getUserObject() instanceof FileInfo) {
					path = File.separator + p + path; // 组成路径和路径名称
				}
				ancestor = (FileTreeNode) ancestor.getParent(); // 获取祖父节点做循环遍历
			}
			return path.replaceAll("\\\\", "/");
		} else if (node.getUserObject() instanceof ICloudClientIDE
				|| node.getUserObject() instanceof String) {
			return "/";
		}
		return "/";
	}

	/**
	 * 获取云对象
	 * 
	 * @return 云对象
	 */
	public static ICloudClientIDE getCloud() {
		return BTX.getCloudClient();
	}

	/**
	 * 获取所有已配置的云名称
	 * 
	 * @return 云名称列表
	 */
	public static Vector<String> getCloudNames() {
		Vector<String> cloudNames = new Vector<String>(); // 云名称列表
		// Reads the list from the global resource tree, not from this instance; a null list yields
		// an empty Vector.
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null) {
			for (ICloudClientIDE cloud : cloudList) {
				cloudNames.add(cloud.getName());
			}
			return cloudNames;
		}
		return cloudNames;
	}

	/**
	 * 云文件目录树
	 */
	private static final String CLOUD_FILE_TREE = mm.getMessage("filetree.cloudfileresource");

	/**
	 * 未找到云文件目录树
	 */
	private static final String NO_CLOUD_FILE_TREE = mm.getMessage("filetree.nocloudresource");
	/**
	 * Null until the first addCloud call.
	 */
	protected FileTreeNodeEE cloudRoot;
}
