/*
 * Extends the base resource tree with a branch of remote cloud servers: addCloud registers a
 * logged-in client, adds a node for it under a lazily created cloud root, and loads its area
 * folders and files on a background thread. A node is recognised as cloud content when its type is
 * 2, and what it holds depends on its user object: an ICloudClientIDE for the server, a String for
 * an area folder, a FileInfo for a remote directory or file. Popup menus are built per node level,
 * and menuAction turns each chosen item into a download, upload, remove, save, login or logout
 * call on the client resolved by cloud name. The static selectCloud name and the per-node cloud
 * name connect these calls, and a shared loading counter keeps expansion locked and the wait
 * window open until every background load has finished.
 */
package com.quatafen.ide.spl.base;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.FileFilter;
import com.quatafen.ide.spl.GMSplEE;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.ide.spl.GVSplEE;
import com.quatafen.ide.spl.ICloudClient;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.IDEBase;
import com.quatafen.ide.spl.SheetSpl;
import com.quatafen.ide.spl.SheetSplEE;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogCloudUploadFile;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.tree.TreePath;

/**
 * SPL EE的资源树
 *
 */
public class FileTreeEE extends FileTreeSE{
	private static final long serialVersionUID = 1L;
	/**
	 * AIO登录<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte LOGIN_AIO = 30;
	/**
	 * 云服务器登录<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte LOGIN_CLOUD = 31;
	/**
	 * 退出云服务器<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte LOGOUT = 33;
	/**
	 * 保存文件<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte FILE_SAVE = 35;
	/**
	 * 下载文件<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte FILE_DOWNLOAD = 41;
	/**
	 * 下载该目录下文件<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte DIR_DOWNLOAD = 42;
	/**
	 * 下载该目录和所有子目录下的文件<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte DIR_DOWNLOAD_WITHCHILD = 43;
	/**
	 * 上传文件<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte FILE_UPLOAD = 51;
	/**
	 * 删除文件节点<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte FILE_REMOVE = 52;
	/**
	 * 删除目录节点<br>
	 * 用于设置当前节点菜单
	 */
	public static final byte DIR_REMOVE = 53;
	
	/**
	 * Parent of one node per logged-in cloud. It is added under root by the first addCloud and
	 * stays null until then, so refreshCloud does nothing before any login.
	 */
	protected FileTreeNodeEE cloudRoot = null;
	
	//展开锁
	private volatile boolean expandLocked = false;
	//正在进行的加载数
	private int loadingCount = 0;
	//IDE关闭标志
	private boolean closing = false;

	/**
	 * 存网构件路径名称
	 */
	public static final String BUSINESS_DIR = mm
			.getMessage("filetreese.businessdir");
	/**
	 * 存网构件路径名称
	 */
	public static final String BUFFER_DIR = mm
			.getMessage("filetreese.bufferdir");
	/**
	 * 存网构件路径名称
	 */
	public static final String BACKUP_DIR = mm
			.getMessage("filetreese.backupdir");
	/**
	 * 存网构件路径名称
	 */
	public static final String MAIN_DIR = IdeCommonMessage.get().getMessage(
			"dialogoptions.mainpath");
	/**
	 * 存网构件路径名称
	 */
	public static final String STORE_DIR = IdeCommonMessage.get().getMessage(
			"filetreeee.storedir");
	
	//动作类型：
	//增加用户
	public static final byte ACTION_ADD_CLOUD = 0;
	//刷新节点
	public static final byte ACTION_REFRESH_NODE = 1;
	//展开节点
	public static final byte ACTION_EXPAND_NODE = 2;
	//刷新云
	public static final byte ACTION_REFRESH_CLOUD = 3;
	
	//已登录列表
	private List<ICloudClientIDE> cloudList;
	//选中的登录对象
	public static String selectCloud;
	//云端根节点标题
	private static final String cloudFileResourceTitle = mm.getMessage("filetree.cloudfileresource");
	//无云端资源标题
	private static final String noCloudResourceTitle = mm.getMessage("filetree.nocloudresource");
	//等待窗口
	private ProcessWindow loadingWindow;
	
	/**
	 * 根据类型取得菜单项，用于初始化
	 * @param action 菜单类型
	 * @param al 菜单操作监听器
	 * @return JMenuItem
	 */
	protected JMenuItem getMenuItem(byte action, ActionListener al) {
		// Base-class actions come first. A new item stores its action code as its name, and
		// menuAction reads that code back with Byte.parseByte. Any code not handled here or in the
		// base class yields null.
		JMenuItem mi = super.getMenuItem(action, al);
		if(mi!=null){
			return mi;
		}
		String title;
		String imgPath;
		switch (action) {
		case LOGIN_AIO:
			title = mm.getMessage("filetree.loginaio");
			imgPath = "m_login.gif";
			break;
		case LOGIN_CLOUD:
			title = mm.getMessage("filetree.logincloud");
			imgPath = "m_login.gif";
			break;
		case LOGOUT:
			title = mm.getMessage("filetree.serverlogout");
			imgPath = "m_quit.gif";
			break;
		case FILE_SAVE:
			title = mm.getMessage("filetree.save");
			imgPath = "m_save.gif";
			break;
		case FILE_DOWNLOAD:
			title = mm.getMessage("filetree.downloadfile");
			imgPath = "m_loadtxt.gif";
			break;
		case DIR_DOWNLOAD:
			title = mm.getMessage("filetree.downloaddir");
			imgPath = "blank.gif";
			break;
		case DIR_DOWNLOAD_WITHCHILD:
			title = mm.getMessage("filetree.downloaddirwithchild");
			imgPath = "blank.gif";
			break;
		case FILE_UPLOAD:
			title = mm.getMessage("filetree.uploadfile");
			imgPath = "m_uploadfile.gif";
			break;
		case FILE_REMOVE:
			title = mm.getMessage("filetree.deletenode");
			imgPath = "m_deleterecord.gif";
			break;
		case DIR_REMOVE:
			title = mm.getMessage("filetree.deletetree");
			imgPath = "m_delete.gif";
			break;
		default:
			return null;			
		} 
		// The name is the decimal text of the action; for example, FILE_UPLOAD gives "51".
		mi = new JMenuItem(title);
		mi.setName(action+"");
		if(imgPath!=null){
			mi.setIcon(GM.getImageIcon("/com/quatafen/ide/common/resources/" + imgPath));
		}
		mi.addActionListener(al);
		return mi;
	}
	
	/**
	 * 刷新用户根节点
	 */
	public synchronized void refreshCloud() {
		// The window is opened and the counter raised on the calling thread before the worker
		// starts. This keeps loadingCount above zero for as long as the refresh is running.
		showLoadingWindow();
		loadingCount++;
		Thread delayExecute = new Thread() {	
			public void run() {
				try {
					// Returning early here still runs the finally block, so endLoading is called
					// even when there is nothing to refresh.
					if(cloudList==null){
						return;
					}
					if(cloudRoot==null){
						return;
					}
					// Iterates over a copy so that addCloud or deleteCloud changing cloudList
					// meanwhile cannot disturb this loop. Each client is matched to its tree node
					// by identity.
					for(ICloudClientIDE cloud:new ArrayList<ICloudClientIDE>(cloudList)){
						for(int i=0;i<cloudRoot.getChildCount();i++){
							FileTreeNodeEE cloudNode = (FileTreeNodeEE)cloudRoot.getChildAt(i);
							if(cloud==cloudNode.getUserObject()){
								cloudNode.setLoaded(false);
								// Each reload raises loadingCount again without opening a second
								// window. Example with two clouds: the count goes 1, 2, 3, then
								// back down to 0 as this thread and both loads end, and only then
								// does the window close.
								loadCloudNode(cloudNode,true,ACTION_REFRESH_CLOUD);
								break;
							}
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					endLoading();
				}
			}
		};
		delayExecute.start();
	}
	
	/**
	 * 显示等待窗口
	 */
	private void showLoadingWindow(){
		try {
			// Only one wait window is kept. Any earlier one is disposed first, so overlapping
			// loads share a single window.
			closeLoadingWindow();
			loadingWindow = new ProcessWindow(IdeSplMessage.get()
					.getMessage("filetreeee.loadingcloud"));
			positionWindow(loadingWindow);
			loadingWindow.setVisible(true);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * 关闭正在显示的等待窗口
	 */
	private void closeLoadingWindow(){
		if(loadingWindow!=null){
			try {
				// Errors while disposing are ignored, so the reference is always cleared.
				loadingWindow.disposeWindow();
			} catch (Exception e) {
			}
			loadingWindow = null;
		}	
	}
	
	/**
	 * 节点将展开事件
	 * @see com.quatafen.ide.spl.base.FileTreeSE#treeNodeWillExpand(com.quatafen.ide.spl.base.FileTreeNode)
	 */
	public void treeNodeWillExpand(FileTreeNode node) {
		// While a background load is running, expand events are ignored so the tree is not
		// reloaded while it is being rebuilt.
		if(expandLocked){
			return;
		}
		// Selecting a cloud node also updates selectCloud before the node is loaded.
		nodeSelected(node);
		if(node==null||node.isLoaded()){
			return;
		}
		if(node.getType()==1){
			loadSubNode(node);
		}else if(node.getType()==2){
			// Cloud nodes load on a worker thread that marks the node loaded and fires the
			// structure change itself. That is why this branch returns before the synchronous
			// steps below.
			loadCloudNode((FileTreeNodeEE)node,true,ACTION_EXPAND_NODE);
			return;
		}else if(node.getType()==0){
			refreshLocal();
			refreshCloud();
		}
		node.setExpanded(true);
		nodeStructureChanged(node);
	}
	
	/**
	 * 执行菜单项操作
	 * @see com.quatafen.ide.spl.base.FileTree#menuAction(com.quatafen.ide.spl.base.FileTreeNode,
	 *      javax.swing.JMenuItem)
	 */
	protected void menuAction(FileTreeNode node, JMenuItem mi) {
		// The base class handles its own actions first. The codes below are then ignored by it.
		super.menuAction(node, mi);
		nodeSelected(node);
		// None of the cloud actions below runs unless this check passes.
		if(!GMSplSE.checkSerialNo()){
			return;
		}
		String sAction = mi.getName();
		byte action = Byte.parseByte(sAction);
		switch (action) {
		case LOGIN_AIO:
		case LOGIN_CLOUD:
			if(node.getType()==2){
				//登录服务器
				short cmdId;
				// Sends command 2461 for LOGIN_CLOUD and 2401 for LOGIN_AIO. This happens only
				// when the item is invoked on a cloud node.
				if(action==LOGIN_CLOUD){
					cmdId = 2461;
				}else{
					cmdId = 2401;
				}
				try {
					GMSplEE.executeCmd(cmdId);
				} catch (Exception e) {
					showException(e);
				}
			}
			return;
		case LOGOUT:
			// Logout acts on the selected cloud, not on the clicked node. The client type decides
			// whether command 2463 (type 2) or 2403 (type 1) is sent.
			String cloudName = selectCloud;
			ICloudClientIDE cloud = getCloud(cloudName);
			try {
				if (cloud.getType() == 2) {
					GMSplEE.executeCmd((short) 2463);
				} else if (cloud.getType() == 1) {
					GMSplEE.executeCmd((short) 2403);
				}
			} catch (Exception e) {
				showException(e);
			}
			return;
		case FILE_DOWNLOAD:
			if(node==null){
				return;
			}
			// An open editor for this remote file is found by its "cloudName:path" title. If it
			// has unsaved changes, the user is asked first, and Cancel aborts the download.
			String sheetName = getCloudSheetName(node);
			JInternalFrame jif = GV.appFrame.getSheet(sheetName);
			if(jif!=null){
				SheetSpl sheet = (SheetSpl) jif;
				if(sheet.isDataChanged()){
					int option = sheet.querySave(1);
					if(option==JOptionPane.CANCEL_OPTION){
						return;
					}
				}
			}
			FileInfo fi = (FileInfo) node.getUserObject();
			String fileName = fi.getFilename();
			File f = GM.dialogSelectFile(GV.appFrame, "", GV.lastDirectory, null, fileName);
			if (f == null){
				return;
			}
			// A node without its own cloud name falls back to the currently selected cloud.
			String cloudName2 = ((FileTreeNodeEE)node).getCloudName(); 
			if(cloudName2==null){
				cloudName2 = selectCloud;
			}
			ICloudClientIDE cloud2 = getCloud(cloudName2);
			String cloudPath = getCloudPath(node);
			cloud2.dialogDownloadFile(GV.appFrame, cloudPath, f, ((FileTreeNodeEE)node).getArea());
			return;
		case DIR_DOWNLOAD_WITHCHILD:
		case DIR_DOWNLOAD:
			if(node==null){
				return;
			}
			String localDirPath = GM.dialogSelectDirectory(
					GV.appFrame, GV.lastDirectory);
			if (!StringUtils.isValidString(localDirPath)){
				return;
			}
			File localDir = new File(localDirPath);
			
			String cloudName3 = ((FileTreeNodeEE)node).getCloudName(); 
			if(cloudName3==null){
				cloudName3 = selectCloud;
			}
			
			// The target is the chosen local folder plus the node's own name. For example,
			// choosing /tmp/x for a FileInfo node named "a/b" gives /tmp/x/b. A server node has
			// neither a FileInfo nor a String user object, so its contents go straight into the
			// chosen folder.
			File downloadDir = localDir;
			String dirName = null;
			Object obj = node.getUserObject();
			if(obj instanceof FileInfo){
				FileInfo fi2 = (FileInfo) obj;
				dirName = new File(fi2.getFilename()).getName();
			}else if(obj instanceof String){
				dirName = (String)obj;
			}
			int option = 0;
			if(dirName!=null){
				localDir = new File(localDir,dirName);
				downloadDir = localDir;
				if(downloadDir.exists()){
					// With a custom options array, the result is the index of the chosen button: 0
					// means replace and 1 means skip. Cancel (2) or closing the dialog (-1)
					// aborts. A new folder is created instead and keeps option 0.
					option = JOptionPane.showOptionDialog(GV.appFrame,
							mm.getMessage("filetreeee.existdirtodeal", downloadDir.getAbsolutePath()),
							mm.getMessage("filetreeee.download"), JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new String[]{mm.getMessage("filetreeee.replacefile"),
							mm.getMessage("filetreeee.skip"),mm.getMessage("filetreeee.canceldownload")},
							mm.getMessage("filetreeee.replacefile"));
					if(option==JOptionPane.CANCEL_OPTION||option==JOptionPane.CLOSED_OPTION){
						return;
					}
				}else{
					downloadDir.mkdirs();
				}
			}
			ICloudClientIDE cloud3 = getCloud(cloudName3);
			String cloudPath3 = getCloudPath(node);
			cloud3.dialogDownloadDir(GV.appFrame,cloudPath3, downloadDir,action==DIR_DOWNLOAD_WITHCHILD,option,
					((FileTreeNodeEE)node).getArea());
			return;
		case FILE_UPLOAD:
			// The node may be null. In that case the selected cloud is used, and if no cloud is
			// selected yet the first logged-in one is chosen first.
			String cloudName4 = node==null?null:((FileTreeNodeEE)node).getCloudName(); 
			if(cloudName4==null){
				if(!StringUtils.isValidString(selectCloud)){
					Vector<String> cloudNames = getCloudNames();
					if(!cloudNames.isEmpty()){
						setSelectedCloudName(cloudNames.get(0));
					}
				}
				cloudName4 = selectCloud;
			}else{
				setSelectedCloudName(cloudName4);
			}
			DialogCloudUploadFile dcuf = new DialogCloudUploadFile(GV.appFrame,
					getLogoImage(), "\"splx,spl,dfx\"", cloudName4,
					node == null ? null : getCloudPath(node)) {
				protected FileFilter getFileFilter() {
					return new FileFilter() {
						// The upload dialog shows only files that have a suffix accepted by
						// isValidSuffix. Names that are null or have no suffix are rejected, and
						// every directory is shown.
						public boolean isValidFile(String fileName) {
							if (fileName == null)
								return false;
							String suffix = splitSuffix(fileName);
							if (suffix == null)
								return false;
							return isValidSuffix(suffix);
						}

						public boolean isValidDirectory(String dirName) {
							return true;
						}
					};
				}
			};
			if(node!=null){
				// The upload goes into the node's area. For a type-2 client, area 1 is labelled
				// MAIN_DIR and any other area STORE_DIR.
				byte area = ((FileTreeNodeEE)node).getArea();
				dcuf.setArea(area);
				ICloudClientIDE cloud4 = getCloud(cloudName4);
				if(cloud4!=null&&cloud4.getType()==2){
					//云服务器增加区域显示
					if(area==1){
						dcuf.setDispArea(MAIN_DIR);
					}else{
						dcuf.setDispArea(STORE_DIR);
					}
				}
			}
			dcuf.setVisible(true);
			// The tree is refreshed only when the dialog reports a completed upload. With a null
			// node, refreshNode returns at once.
			if (dcuf.isUploadFile()) {
				refreshNode(node);
			}
			return;
		case FILE_REMOVE:
			String cloudName5 = node==null?null:((FileTreeNodeEE)node).getCloudName(); 
			if(cloudName5==null){
				cloudName5 = selectCloud;
			}
			ICloudClientIDE cloud5 = getCloud(cloudName5);
			if(cloud5==null){
				return;
			}
			// An open editor for the file must close first. If closeSheet returns false, nothing
			// is removed.
			String sheetName5 = getCloudSheetName(node);
			JInternalFrame jif5 = GV.appFrame.getSheet(sheetName5);
			if(jif5!=null){
				if(!((IDEBase) (Object) GV.appFrame).closeSheet(jif5)){
					return;
				}
			}
			String cloudFilePath = getCloudPath(node);
			cloud5.remove(cloudFilePath,((FileTreeNodeEE)node).getArea());
			// After the remote delete, the parent is reloaded so the removed entry disappears.
			FileTreeNode parentNode = (FileTreeNode)node.getParent();
			if(parentNode!=null){
				refreshNode(parentNode);
			}
			return;
		case DIR_REMOVE:
			return;
		case FILE_SAVE:
			if(node.getUserObject() instanceof FileInfo){
				FileInfo fileInfo = (FileInfo)node.getUserObject();
				if(fileInfo.canWrite()){
					try {
						byte[] fileBytes = null;
						// Save writes the open editor's content, serialised into memory, to the
						// remote path. It is sent in the editor's own area, not the node's.
						SheetSplEE sheet = (SheetSplEE) GV.appFrame.getSheet(getCloudSheetName(node)); 
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						sheet.saveOutStream(os);
						fileBytes = os.toByteArray();
						String filePath = getCloudPath(node);
						// A leading slash is dropped before saving; for example, "/d1/a.splx"
						// becomes "d1/a.splx".
						if(filePath.startsWith("/")){
							filePath = filePath.substring(1);
						}
						ICloudClientIDE saveCloud = getCloud(((FileTreeNodeEE)node).getCloudName());
						saveCloud.save(filePath,fileBytes,sheet.getArea());
					} catch (Throwable t) {
						showException(t);
					}
				}else{
					showException(mm.getMessage("filetree.nopritosave"));
				}
			}
			return;
		default:
			break;
		}
	}
	
	/**
	 * 刷新当前活动节点
	 */
	public void refreshActiveNode() {
		// Reloads whichever node the base class reports as active. A null active node is ignored.
		FileTreeNode activeNode = getActiveNode();
		refreshNode(activeNode);
	}

	/**
	 * 刷新云节点
	 * @param node 要刷新的节点
	 */
	public void refreshNode(FileTreeNode node) {
		if (node == null)
			return;
		// Clearing the loaded flag makes the reload below, or a later expand, fetch the children
		// again.
		node.setLoaded(false);
		
		// Level 1 is the cloud root, which reloads every cloud. A deeper cloud node reloads alone
		// on a worker thread and returns, because that thread fires its own structure change.
		if(node.getType()==2){
			if(node.getLevel()!=1){
				loadCloudNode((FileTreeNodeEE)node,true,ACTION_REFRESH_NODE);
				return;
			}
			refreshCloud();
		}else if (node.getType() == 1) {
			loadSubNode(node);
		}else if (node.getType() == 0) {
			refreshLocal();
			refreshCloud();
		}

		nodeStructureChanged(node);

		// 文件不需要展开
		if (node.isDir()) {
			for (int i = 0; i < node.getChildCount(); i++) {
				FileTreeNode subNode = (FileTreeNode) node.getChildAt(i);
				if (!subNode.isDir()) {
					TreePath path = new TreePath(subNode.getPath());
					expandPath(path);
					break;
				}
			}
		}
	}
	
	protected ImageIcon getLogoImage() {
		return GM.getLogoImage(true);
	}

	protected JInternalFrame openSheetFile(String file) throws Exception {
		return GV.appFrame.openSheetFile(file);
	}
	
	protected JInternalFrame openSheetFile(InputStream in, String fileName, byte sheetType) throws Exception {
		return GV.appFrame.openSheetFile(in,fileName, sheetType);
	}

	/**
	 * 通过sheet名称得到sheet
	 * @param title sheet名称
	 * @return JInternalFrame
	 */
	public JInternalFrame getSheet(String title) {
		return GV.appFrame.getSheet(title);
	}
	
	/**
	 * 设置IDE关闭状态
	 */
	public void setClosing(){
		closing = true;
	}

	/**
	 * After setClosing, errors go to the message output instead of a dialog.
	 */
	protected void showException(Object oMsg) {
		if (closing) {
			GM.outputMessage(oMsg);
		} else {
			GM.showException(GV.appFrame, oMsg, true, getLogoImage());
		}
	}

	/**
	 * 打开或加载文件
	 * @param node 要打开的文件节点
	 */
	public void openFile(FileTreeNode node) {
		// A String user object is opened as a local sheet path. A FileInfo opens only when it is
		// readable, the node is a cloud node, its cloud is connected and the name passes
		// AppUtil.isSPLFile.
		Object o = node.getUserObject();
		if (o == null) {
			return;
		}
		
		if (o instanceof String) {
			try {
				openSheetFile((String) node.getUserObject());
			} catch (Exception e) {
				showException(e);
			}
		} else if(o instanceof FileInfo){
			if(!((FileInfo)o).canRead()){
				showException(mm.getMessage("filetree.filecannotread", ((FileInfo)o).getFilename()));
				return;
			}
			String cloudName = ((FileTreeNodeEE) node).getCloudName();
			byte area = ((FileTreeNodeEE) node).getArea();
			try {
				if (node.getType() != 2) {
					return;
				}
				ICloudClientIDE cloud = getCloud(cloudName);
				if (cloud == null) {
					showException(mm.getMessage("filetree.servernotconnect",
							cloudName));
					return;
				}
				String fileName = getCloudPath(node);
				if(!AppUtil.isSPLFile(fileName)){
					//不是spl文件不打开
					return;
				}
				// The stream is opened from the node's area. The sheet gets the same
				// "cloudName:path" title that the other actions use to find it, is tagged with
				// that area, and gets a debugger.
				InputStream in = cloud.open(fileName,area);
				if (in != null) {
					byte sheetType = 1;
					
					String fileName2 = getCloudSheetName(node);
					SheetSplEE sheet = (SheetSplEE) openSheetFile(in, fileName2, sheetType);
					if (sheet != null) {
						sheet.setArea(area);
						sheet.createDebugger();
					}
				}else{
					showException(mm.getMessage("filetree.isnotfound",fileName));
				}
			} catch (Exception e) {
				showException(e);
				return;
			}
		}
	}
	
	/**
	 * 节点选中
	 * @param node 树云节点
	 */
	protected void nodeSelected(FileTreeNode node){
		// Only cloud nodes with a valid cloud name change selectCloud; other nodes leave it as it
		// is.
		if(node==null){
			return;
		}
		if(node.getType()==2){
			String cloudName = ((FileTreeNodeEE)node).getCloudName();
			if(StringUtils.isValidString(cloudName)){
				setSelectedCloudName(cloudName);
			}
		}
	}
	
	/**
	 * 设置当前选中的云名称
	 * @param cloudName 云名称
	 */
	public static void setSelectedCloudName(String cloudName){
		selectCloud = cloudName;
	}
	
	/**
	 * 取得节点弹出菜单
	 * @param node 点击的节点
	 * @return 当前节点对用的菜单列表
	 */
	protected JPopupMenu getPopupMenu(FileTreeNode node) {
		// Numeric codes such as 1, 2, 3, 4, 5 and 21 are action codes handled by the base class.
		// The named constants are this class's own.
		MenuListener menuListener = new MenuListener(node);
		JPopupMenu popMenu = new JPopupMenu();
		byte type = node.getType();

		// Local nodes (type 1) get different items for directories and for files, plus code 5 for
		// both.
		if (type == 1) {
			if (node.isDir()) {
				popMenu.add(this.getMenuItem((byte) 2, menuListener));
				popMenu.add(this.getMenuItem((byte) 4, menuListener));
				
				popMenu.add(this.getMenuItem((byte) 21, menuListener));
			} else {
				popMenu.add(this.getMenuItem((byte) 1, menuListener));
				
				popMenu.add(this.getMenuItem((byte) 3, menuListener));
			}
			
			popMenu.add(this.getMenuItem((byte) 5, menuListener));

		} else if (type == 2) {
			// Right-clicking any cloud node makes its cloud the selected one, which LOGOUT and the
			// fallbacks in menuAction use.
			if((node.getUserObject() instanceof ICloudClientIDE)||
					(node.getUserObject() instanceof FileInfo) || 
					(node.getUserObject() instanceof String)){
				if (type == 2) {
					setSelectedCloudName(((FileTreeNodeEE) node).getCloudName());
				}
			}
			// The menu depends on depth. Level 1 is the cloud root (login items), level 2 a cloud
			// (logout), level 3 an area folder, and deeper nodes are remote directories or files.
			if(node.getLevel()==1){
				if(GVSplEE.isAIOEnabled){
					popMenu.add(this.getMenuItem(LOGIN_AIO, menuListener));
				}
				if(SplEditorSE.isNodes()){
					popMenu.add(this.getMenuItem(LOGIN_CLOUD, menuListener));
				}
				
				popMenu.add(this.getMenuItem((byte) 4, menuListener));
				
				return popMenu;
			}
			
			if(node.getLevel()==2){
				// Logout at level 2 is offered only while at least one cloud is logged in.
				if(!cloudList.isEmpty()){
					popMenu.add(this.getMenuItem(LOGOUT, menuListener));
				}
				
				popMenu.add(this.getMenuItem((byte) 4, menuListener));
				return popMenu;
			}
			
			//第一层存网
			if(node.getLevel()==3){
				popMenu.add(this.getMenuItem(LOGOUT, menuListener));
				
				popMenu.add(this.getMenuItem(FILE_UPLOAD, menuListener));
				
				popMenu.add(this.getMenuItem((byte) 4, menuListener));
				
				popMenu.add(this.getMenuItem(DIR_DOWNLOAD, menuListener));
				popMenu.add(this.getMenuItem(DIR_DOWNLOAD_WITHCHILD, menuListener));
				return popMenu;
			}
			
			//存网的子目录
			if (node.isDir()) {
				popMenu.add(this.getMenuItem(FILE_UPLOAD, menuListener));
				
				popMenu.add(this.getMenuItem((byte) 4, menuListener));
				
				popMenu.add(this.getMenuItem(DIR_DOWNLOAD, menuListener));
				
				popMenu.add(this.getMenuItem(DIR_DOWNLOAD_WITHCHILD, menuListener));
				
				popMenu.add(this.getMenuItem((byte) 21, menuListener));
			} else {
				//文件
				
				//判断是否可以打开
				boolean canOpen = true;
				Object obj = node.getUserObject();
				if (obj instanceof FileInfo) {
					FileInfo fi = (FileInfo) obj;
					String fileName = fi.getFilename();
					if (!AppUtil.isSPLFile(fileName)) {
						canOpen = false;
					}
				}
				if (canOpen) {
					popMenu.add(this.getMenuItem((byte) 1, menuListener));
					
					JMenuItem saveMenu = getMenuItem(FILE_SAVE, menuListener);
					popMenu.add(saveMenu);
					
					// Save is enabled only when the file is open in an editor. If that editor is a
					// SheetSplEE, it also needs unsaved changes.
					Object o = getSheet(getCloudSheetName(node));
					if(o!=null){
						boolean canSave = true;
						if(o instanceof SheetSplEE){
							SheetSplEE sheet = (SheetSplEE)o;
							canSave = sheet.isDataChanged();
						}
						saveMenu.setEnabled(canSave);	
					}else{
						saveMenu.setEnabled(false);	
					}
				}
				// Download and remove are added for every remote file, including those that cannot
				// be opened.
				popMenu.add(this.getMenuItem(FILE_DOWNLOAD, menuListener));
				
				popMenu.add(this.getMenuItem(FILE_REMOVE, menuListener));
			}
		}
		return popMenu;
	}
	
	/**
	 * 加载云节点，包括服务器名和存网路径
	 * @param cloudNode 云节点
	 * @param first 初次加载标志
	 * @param action 操作类型
	 */
	private synchronized void loadCloudNode(final FileTreeNodeEE cloudNode, final boolean first, final byte action) {
		// A whole-cloud refresh already opened the window, so only the other actions open it here.
		if(action!=ACTION_REFRESH_CLOUD){
			showLoadingWindow();
		}
		// Every call must be matched by exactly one endLoading, which the finally block below
		// guarantees.
		loadingCount++;
		Thread delayExecute = new Thread() {	
			public void run() {
				try {
					// 加载期间不响应展开事件
					expandLocked = true;
					loadCloudTree(cloudNode, first, new FileFilter() {
						public boolean isValidFile(String fileName) {
							// As written in this class, isValidFile with type 2 accepts every
							// name.
							return FileTreeEE.this.isValidFile((byte) 2, fileName);
						}
					});
					cloudNode.setLoaded(true);
					nodeStructureChanged(cloudNode);
				} catch (Exception e) {
					Logger.error(e);
				} finally {
					endLoading();
				}
			}
		};
		delayExecute.start();
	};
	
	/**
	 * 结束一次加载，全部加载结束后解除展开锁并关闭等待窗口
	 */
	private synchronized void endLoading(){
		// The count is clamped at zero. When it reaches zero, expansion is unlocked and the wait
		// window closes.
		loadingCount--;
		if(loadingCount<=0){
			loadingCount = 0;
			expandLocked = false;
			closeLoadingWindow();
		}
	}
	
	/**
	 * 加载云节点在控制台的使用接口
	 * @param cloudNode 云节点
	 * @param first 是否初次加载
	 * @param filter 过滤对象
	 */
	public static void loadCloudTree(FileTreeNodeEE cloudNode, boolean first, FileFilter filter) {
		// Static so it can be called without a tree instance. It clears the node's children first,
		// so a reload replaces rather than appends.
		if(cloudNode==null){
			return;
		}
		cloudNode.removeAllChildren();
		if (cloudNode.getUserObject() instanceof ICloudClientIDE) {
			ICloudClientIDE cloud = (ICloudClientIDE) cloudNode
					.getUserObject();
			if (cloud == null) {
				return;
			}
			String cloudName = cloud.getName();
			// A type-1 client gets three area folders (areas 1, 2, 3), and a type-2 client gets
			// two (areas 1, 2). Each folder carries its area and cloud name so that getCloud and
			// the client calls can use them later.
			if (cloud.getType() == 1) {
				FileTreeNodeEE dirNode;
				dirNode = new FileTreeNodeEE(BUSINESS_DIR,(byte) 2);
				dirNode.setTitle(BUSINESS_DIR);
				dirNode.setDir(true);
				dirNode.setArea((byte) 1);
				dirNode.setCloudName(cloudName);
				cloudNode.add(dirNode);
				loadCloudTree(dirNode,true,filter);
				
				dirNode = new FileTreeNodeEE(BUFFER_DIR,(byte) 2);
				dirNode.setTitle(BUFFER_DIR);
				dirNode.setDir(true);
				dirNode.setArea((byte) 2);
				dirNode.setCloudName(cloudName);
				cloudNode.add(dirNode);
				loadCloudTree(dirNode,true,filter);
				
				dirNode = new FileTreeNodeEE(BACKUP_DIR,(byte) 2);
				dirNode.setTitle(BACKUP_DIR);
				dirNode.setDir(true);
				dirNode.setArea((byte) 3);
				dirNode.setCloudName(cloudName);
				cloudNode.add(dirNode);
				loadCloudTree(dirNode,true,filter);
			}else if(cloud.getType() == 2){
				FileTreeNodeEE dirNode;
				dirNode = new FileTreeNodeEE(MAIN_DIR,(byte) 2);
				dirNode.setTitle(MAIN_DIR);
				dirNode.setDir(true);
				dirNode.setArea((byte) 1);
				dirNode.setCloudName(cloudName);
				cloudNode.add(dirNode);
				loadCloudTree(dirNode,true,filter);
				
				dirNode = new FileTreeNodeEE(STORE_DIR,(byte) 2);
				dirNode.setTitle(STORE_DIR);
				dirNode.setDir(true);
				dirNode.setArea((byte) 2);
				dirNode.setCloudName(cloudName);
				cloudNode.add(dirNode);
				loadCloudTree(dirNode,true,filter);
			}
			cloudNode.setExpanded(true);
			cloudNode.setLoaded(true);
		}else if(cloudNode.getUserObject() instanceof FileInfo || cloudNode.getUserObject() instanceof String){
			// Folders and files resolve their client by the node's cloud name. If that cloud is no
			// longer logged in, the node is left empty.
			ICloudClientIDE cloud = getCloud(cloudNode.getCloudName());
			if(cloud==null){
				return;
			}
			List<FileInfo> subFiles;
			byte area = cloudNode.getArea();
			// An area folder lists the root of its area with an empty path.
			if(cloudNode.getUserObject() instanceof String){
				subFiles = cloud.listFiles("", area);
				// A STORE_DIR folder whose area-2 listing returns null is removed from the tree
				// altogether.
				if(subFiles==null&&cloudNode.getArea()==2){
					if(STORE_DIR.equals(cloudNode.getTitle())){
						FileTreeNodeEE pNode = (FileTreeNodeEE)cloudNode.getParent();
						if(pNode!=null){
							pNode.remove(cloudNode);	
						}
						return;
					}	
				}
			}else{
				String p= getCloudPath(cloudNode);
				subFiles = cloud.listFiles(p,area);
			}
			if (subFiles == null || subFiles.size() <= 0) {
				return;
			}
			
			// With first false, only the first listed entry is added. Subdirectories loaded this
			// way therefore get at most one child and are not listed any deeper.
			if (!first) {
				//加载本层节点
				FileInfo fileInfo = subFiles.get(0);
				String fileName = fileInfo.getFilename();
				FileTreeNodeEE node = new FileTreeNodeEE(fileInfo,
						(byte) 2);
				node.setTitle(fileName);
				node.setCloudName(cloud.getName());
				node.setArea(area);
				node.setDir(fileInfo.isDirectory());
				cloudNode.add(node);
				//加载本层节点结束
				return;
			}
			
			//只加载目录和子目录节点，不加载文件
			for (FileInfo fileInfo : subFiles) {
				if(fileInfo==null){
					continue;
				}
				boolean isDir = fileInfo.isDirectory();
				if(isDir){
					String fileName = fileInfo.getFilename();
					if (!StringUtils.isValidString(fileName)) {
						continue;
					}
					FileTreeNodeEE node = new FileTreeNodeEE(fileInfo,
							(byte) 2);
					node.setTitle(fileName);
					node.setCloudName(cloud.getName());
					node.setArea(area);
					node.setDir(isDir);
					cloudNode.add(node);
					if (first) {
						loadCloudTree(node, false,filter);
					}
				}
			}
			
			//加载文件节点
			for (FileInfo fileInfo : subFiles) {
				if(fileInfo==null){
					continue;
				}
				boolean isDir = fileInfo.isDirectory();
				if(!isDir){
					String fileName = fileInfo.getFilename();
					if (!StringUtils.isValidString(fileName)) {
						continue;
					}
					FileTreeNodeEE node = new FileTreeNodeEE(fileInfo,
							(byte) 2);
					node.setTitle(fileName);
					node.setCloudName(cloud.getName());
					node.setArea(area);
					// Files are added only if the filter accepts their name.
					if (filter.isValidFile(fileName)) {
						node.setDir(isDir);
						cloudNode.add(node);
					}
				}
			}
		}
	}
	
	/**
	 * 判断是否是有效文件
	 * @param type 节点类型，非本地节点不过滤扩展名
	 * @param fileName 文件名
	 * @return true：可以显示：false：不能显示
	 */
	public boolean isValidFile(byte type, String fileName) {
		// Extension filtering applies only to local nodes (type 1). All other types accept any
		// name.
		if (type == 1) {
			return super.isValidFile(type, fileName);
		}
		return true;
	}

	/**
	 * 取得sheet名称
	 * @param node 文件节点
	 * @return sheet名称
	 */
	protected String getCloudSheetName(FileTreeNode node){
		// Builds "cloudName:path"; for example, cloud "c1" and path "d1/a.splx" give
		// "c1:d1/a.splx". Non-FileInfo nodes give null. deleteCloud finds a cloud's editors by
		// this prefix.
		Object o = node.getUserObject();
		if (o instanceof FileInfo) {
			String cloudName = ((FileTreeNodeEE) node).getCloudName();
			ICloudClientIDE cloud = getCloud(cloudName);
			if (cloud == null) {
				new Throwable(mm.getMessage("filetree.servernotconnect",
						cloudName));
			}
			String fileName = getCloudPath(node);
			fileName = cloudName + ":" + fileName;
			return fileName;
		}
		return null;
	}
	
	/**
	 * 取得云用户列表
	 * @return 云用户
	 */
	public List<ICloudClientIDE> getCloudList(){
		return cloudList;
	}
	
	/**
	 * 是否已经登录AIO
	 * @return true或false
	 */
	public boolean isAIOLogin(){
		// A client of type 1 counts as an AIO login.
		if(cloudList!=null){
			for(ICloudClientIDE cc:cloudList){
				if(cc.getType() == 1){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 是否已经登录ECloud
	 * @return true或false
	 */
	public boolean isECloudLogin(){
		// A client of type 2 counts as an ECloud login.
		if(cloudList!=null){
			for(ICloudClient cc:cloudList){
				if(cc.getType() == 2){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 添加登录用户
	 * @param cloud 云登录对象（cloud）
	 */
	public void addCloud(ICloudClientIDE cloud){
		// The cloud root is created on first use with an empty-string user object and the
		// no-resource title. It is retitled below once a cloud is present.
		if(cloudRoot==null){
			cloudRoot = new FileTreeNodeEE("",(byte) 2);
			cloudRoot.setDir(true);
			cloudRoot.setTitle(noCloudResourceTitle);
			root.add(cloudRoot);	
		}
		if(cloudList==null){
			cloudList = new ArrayList<ICloudClientIDE>();
		}
		// Duplicates are not checked. Adding a second client with the same name creates another
		// node, and getCloud resolves that name to the first one in the list.
		cloudList.add(cloud);
		FileTreeNodeEE cloudNode = new FileTreeNodeEE(cloud,(byte) 2);
		cloudNode.setDir(true);
		cloudNode.setExpanded(true);
		cloudNode.setTitle(cloud.getName());
		cloudNode.setCloudName(cloud.getName());
		cloudRoot.add(cloudNode);
		cloudRoot.setTitle(cloudFileResourceTitle);
		cloudRoot.setExpanded(true);
		cloudRoot.setLoaded(true);
		setSelectedCloudName(cloud.getName());
		try {
			// The new cloud becomes the selected one, and its folders load in the background.
			loadCloudNode(cloudNode,true,ACTION_ADD_CLOUD);
		} catch (Throwable t) {
			showException(t);
		}
	}
	
	/**
	 * 删除登录对象
	 * @param cloud 登录对象
	 */
	public void deleteCloud(ICloudClientIDE cloud){
		if(cloudList==null||cloud==null){
			return;
		}
		
		//关闭已经打开的云文件
		JInternalFrame[] sheets = GV.appFrame.getAllSheets();
		// Every open SheetSplEE whose title starts with "name:" belongs to this cloud. It is saved
		// or has its changed flag cleared according to the user's answer, then closed before
		// logout.
		if(sheets!=null){
			for(JInternalFrame sheet:sheets){
				if(sheet==null||!(sheet instanceof SheetSplEE)){
					continue;
				}
				String sheetName = sheet.getTitle();
				if(!StringUtils.isValidString(sheetName)){
					continue;
				}
				if(sheetName.startsWith(cloud.getName()+":")){
					SheetSplEE cloudSheet = (SheetSplEE)sheet;
					if(cloudSheet.isDataChanged()){
						int option = cloudSheet.querySave(0);
						if(option==JOptionPane.YES_OPTION){
							cloudSheet.save();
						}else{
							cloudSheet.setDataChanged(false);
						}
					}
					((IDEBase) (Object) GV.appFrame).closeSheet(cloudSheet);
				}	
			}
		}
		
		try {
			// A failed logout is reported, but the cloud is still removed from the list and the
			// tree.
			cloud.logout();
		} catch (Throwable e) {
			showException(e);
		}
		cloudList.remove(cloud);
		cloudRoot.setLoaded(false);
		// Only the first child whose cloud name matches is removed.
		int cc = cloudRoot.getChildCount();
		for(int i=0;i<cc;i++){
			FileTreeNodeEE cloudNode = (FileTreeNodeEE)cloudRoot.getChildAt(i);
			if(cloudNode==null){
				continue;
			}
			if(!cloud.getName().equals(cloudNode.getCloudName())){
				continue;
			}
			cloudRoot.remove(cloudNode);
			break;
		}
		nodeStructureChanged(cloudRoot);
		// If the removed cloud was selected, the first remaining cloud is selected. When none
		// remain, selectCloud keeps the old name.
		if(cloud.getName().equals(selectCloud)&&cloudList.size()>0){
			//设置选中云
			Vector<String> cloudNames = getCloudNames();
			if(!cloudNames.isEmpty()){
				setSelectedCloudName(cloudNames.get(0));
			}
		}
		GVSplEE.jSPFileTree.closeNode();
	}
	
	/**
	 * 取得节点云路径
	 * @param node 
	 * @return 路径
	 */
	public static String getCloudPath(FileTreeNode node) {
		// Non-cloud nodes, servers and area folders give "". Any other user object, including
		// null, gives "/".
		if(node==null||node.getType()!=2){
			return "";
		}
		if ((node.getUserObject() instanceof ICloudClientIDE)||
				(node.getUserObject() instanceof String)) {
			return "";
		} else if (node.getUserObject() instanceof FileInfo) {
			// Starts from the node's name and prepends the titles of FileInfo ancestors until it
			// leaves the cloud nodes. Area folders and the server node add nothing. Example: area
			// > "d1" > "a.splx" gives "d1/a.splx".
			String path = node.getName();
			FileTreeNode pNode = (FileTreeNode) node.getParent();
			while (pNode != null && pNode.getType() == 2) {
				String p = pNode.getTitle();
				if (StringUtils.isValidString(p)) {
					if (pNode.getUserObject() instanceof FileInfo) {
						path = p + "/" + path;
					}
				}
				pNode = (FileTreeNode) pNode.getParent();
			}
			return path;
		}
		return "/";
	}
	
	/**
	 * 根据云名称取得云对象
	 * @param cloudName 云名称
	 * @return 云对象
	 */
	public static ICloudClientIDE getCloud(String cloudName) {
		// Looks the name up in the resource tree's list and returns the first client with an equal
		// name. An invalid name, or no logged-in clouds, gives null.
		if(!StringUtils.isValidString(cloudName)){
			return null;
		}
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null) {
			for (ICloudClientIDE cloud : cloudList) {
				if (cloudName.equals(cloud.getName())) {
					return cloud;
				}
			}
		}
		return null;
	}
	
	/**
	 * 取得全部云名称
	 * @return 云名称列表
	 */
	public static Vector<String> getCloudNames(){
		// Returns names in login order, so index 0 is the earliest remaining cloud. It is empty
		// when there are none.
		Vector<String> cloudNames = new Vector<String>();
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null) {
			for (ICloudClientIDE cloud : cloudList) {
				cloudNames.add(cloud.getName());
			}
		}
		return cloudNames;
	}
	
	/**
	 * 定位显示窗口的位置，放在FileTree的中央
	 * @param jwindow 要定位的窗口
	 */
	private void positionWindow(JWindow jwindow) {
		// A tree narrower than 10 pixels, for example one not yet laid out, falls back to centring
		// on the screen.
		int treeWidth = this.getWidth();
		if (treeWidth < 10) {
			GM.centerWindow(jwindow);
			return;
		}

		Dimension winSize = jwindow.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (winSize.height > screenSize.height) {
			winSize.height = screenSize.height;
		}
		// Horizontally centred over the tree; for example, a 300-wide tree and a 200-wide window
		// give x equal to the tree's left edge plus 50. A window wider than the tree is offset by
		// 20. The vertical position is centred on the screen, using a height clamped to the screen
		// height.
		int x = GM.getAbsolutePos(this, true);
		if (winSize.width > treeWidth) {
			x += 20;
		} else {
			x += (treeWidth - winSize.width) / 2;
		}
		jwindow.setLocation(x, (screenSize.height - winSize.height) / 2);
	}
}
