/*
 * Shows a modal dialog with a tree rooted at one named cloud server, lets the user pick a node,
 * and reports the outcome through getOption and getSelectedNodePath. Subclasses supply the cloud
 * lookup and the reaction to a cloud being chosen. Once the window opens, the root is filled;
 * later expansions load nodes lazily. Each load shows a progress window and runs its tree work on
 * the event dispatch thread, handed over from a short-lived thread. Mouse presses can also set a
 * 0/1/2 check state that spreads down to children and up to ancestors.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.FileFilter;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.base.FileTreeNodeEE;
import com.quatafen.ide.spl.base.FileTreeRender;
import com.quatafen.ide.spl.base.ProcessWindow;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * 选择云上文件
 *
 */
public abstract class DialogSelectCloudFile extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance; supplies the title, button and no-resource texts.
	 */
	private static MessageManager messageManager = IdeSplMessage.get();
	/**
	 * Root of the tree model; its type (2 or 1) decides whether loads go to the cloud or only
	 * reset the display.
	 */
	private FileTreeNodeEE rootNode;
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JTree fileTree;
	/**
	 * Set by setSelecedtNodePath and overwritten each time getSelectedNodePath runs.
	 */
	private String selectedNodePath;
	/**
	 * Starts as CANCEL_OPTION, so the caller sees cancel unless OK or the close box changes it.
	 */
	private int option = JOptionPane.CANCEL_OPTION;
	private String cloudName;
	/**
	 * When non-null it switches the title, filters loaded files and restricts which node OK
	 * accepts; it is compared with lower-cased names, so only a lower-case extension can match.
	 */
	private String fileExt = null;

	/**
	 * 进度窗口
	 */
	private ProcessWindow processWindow = null;

	/**
	 * 数据加载线程
	 */
	private Thread loadThread = null;

	/**
	 * 构造云服务器资源选择对话框
	 * @param parent 父窗口
	 * @param imageIcon 图标
	 * @param cloudName 云服务器名称
	 */
	public DialogSelectCloudFile(JDialog parent, ImageIcon imageIcon, String cloudName){
		this(parent, imageIcon, cloudName, null);
	}

	/**
	 * 构造云服务器资源选择对话框，需过滤指定扩展名的资源。
	 * @param parent 父窗口
	 * @param imageIcon 图标
	 * @param cloudName 云服务器名称
	 * @param fileExt 文件扩展名
	 */
	public DialogSelectCloudFile(JDialog parent, ImageIcon imageIcon, String cloudName, String fileExt) {
		// Modal, so showing the dialog blocks the caller until closeDialog disposes it; the empty
		// title is replaced in initTexts.
		super(parent, "", true);
		this.cloudName = cloudName;
		this.fileExt = fileExt;
		// Setup failures are shown to the user rather than thrown, so the dialog can still be
		// returned partly built.
		try {
			initComponents();
			initTexts();
			setSize(400, 300);
			// Only registers the OK and cancel buttons through GMSpl.setDialogDefaultButton;
			// subclasses may override it to do more.
			loadWindowDimension(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMSpl.showException(this, ex);
		}
	}

	/**
	 * Called once at the end of construction with this dialog's own buttons.
	 */
	protected void loadWindowDimension(JDialog dlg, JButton okButton, JButton cancelButton) {
		GMSpl.setDialogDefaultButton(dlg, okButton, cancelButton);
	}

	/**
	 * Runs from closeDialog before dispose, so it sees the dialog while it is still displayable.
	 */
	protected void saveWindowDimension(JDialog dlg) {
		GMSpl.setWindowDimension(dlg);
	}

	/**
	 * 根据云服务器名称获取云服务器
	 * @param cloudName 云服务器名称
	 * @return
	 */
	public abstract ICloudClientIDE getCloudByName(String cloudName);

	/**
	 * 选择指定名称的云服务器
	 * @param cloudName 名称
	 */
	public abstract void selectCloud(String cloudName);

	/**
	 * Read after the modal dialog returns: OK_OPTION, CANCEL_OPTION or CLOSED_OPTION.
	 */
	public int getOption() {
		return option;
	}

	/**
	 * Must run after initComponents, because it replaces the hard-coded button texts set there;
	 * the mnemonics set there remain.
	 */
	private void initTexts() {
		if(fileExt != null){
			setTitle(messageManager.getMessage("dialogselectcloudfile.title1"));
		}else{
			setTitle(messageManager.getMessage("dialogselectservernode.title"));
		}
		okButton.setText(messageManager.getMessage("button.ok"));
		cancelButton.setText(messageManager.getMessage("button.cancel"));
	}

	/**
	 * Builds the tree and buttons and wires the listeners; no data is loaded here, that waits for
	 * windowOpened.
	 */
	private void initComponents() {
		JPanel buttonPanel = new JPanel(new VFlowLayout());
		okButton.setText("确定(O)");
		okButton.setMnemonic('O');
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed(e);
			}
		});
		cancelButton.setText("取消(C)");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed(e);
			}
		});
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);

		fileTree = new JTree();

		// This abstract call runs inside the constructor, before any subclass constructor body, so
		// an override cannot rely on its own instance fields being set.
		Object cloud = getCloudByName(cloudName);
		if(cloud != null){
			// A found client makes the root type 2 and holds the client; otherwise the root is
			// type 1 and holds only the name string.
			rootNode = new FileTreeNodeEE("", (byte) 2);
			rootNode.setUserObject(cloud);
		}else{
			rootNode = new FileTreeNodeEE("", (byte) 1);
			rootNode.setUserObject(cloudName);
		}
		rootNode.setTitle(cloudName);
		rootNode.setDir(true);
		rootNode.setExpanded(true);
		fileTree.setModel(new DefaultTreeModel(rootNode));
		// Selects the root at once, so OK has a selection even if the user never clicks.
		fileTree.setSelectionPath(new TreePath(rootNode.getPath()));
		fileTree.setCellRenderer(new FileTreeRender());
		fileTree.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		// 单选
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		fileTree.setSelectionModel(dtsm);
		// The only mouse listener attached; it handles selection, check states and the showNode
		// hook.
		fileTree.addMouseListener(new TreeMouseListener());
		// 展开节点事件
		fileTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			// Called before Swing expands a node; loading here fills children before they are
			// painted.
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				FileTreeNodeEE node = getNodeFromEvent(event);
				if (node == null)
					return;
				if( node.getUserObject() instanceof ICloudClientIDE || node.getUserObject() instanceof FileInfo ) {
					selectCloud(node.getCloudName());
				}
				// A type 2 node loads itself; any other unloaded node reloads the whole root when
				// the root is type 2, and is only marked expanded when the root is type 1.
				if (node != null && !node.isLoaded()) {
					if(node.getType() == 2) {
						loadCloudFileTree(node, true);
					}else {
						if(rootNode.getType() == 2) {
							loadCloudFileTree(rootNode, true);
						}else {
							node.setExpanded(true);
							nodeStructureChanged(node);
						}
					}
				}
			}

			// Keeps the node's own expanded flag in step with the view.
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				FileTreeNodeEE node = getNodeFromEvent(event);
				if (node != null) node.setExpanded(false);
			}
		});
		
		JScrollPane jsp = new JScrollPane(fileTree);
		this.add(jsp, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.EAST);
		// Closing by the window frame records CLOSED_OPTION, which differs from the cancel button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				option = JOptionPane.CLOSED_OPTION;
				closeDialog();
			}

			// Loading starts only after the window is shown, so the progress window can be placed
			// over it.
			public void windowOpened(WindowEvent e) {
				startLoadingCloud(cloudName);
			}
		});
	}

	/**
	 * 显示加载窗口
	 */
	private void showLoadingWindow() {
		// Any progress window still open is disposed first, so at most one is open at a time.
		try{
			closeLoadingWindow();
			processWindow = new ProcessWindow(IdeSplMessage.get().getMessage("filetreeee.loadingcloud"));
			centerLoadingWindow(processWindow);
			processWindow.setVisible(true);
		}catch(Exception ex){
			Logger.error(ex);
		}
	}

	/**
	 * 关闭加载窗口
	 */
	private void closeLoadingWindow() {
		// Safe to call repeatedly: the field is cleared, so the error and finally paths can both
		// post a close without disposing twice.
		if(processWindow != null){
			try {
				processWindow.disposeWindow();
			} catch (Exception e) {}
			processWindow = null;
		}
	}

	/**
	 * Returns null for an empty path or a component that is not a FileTreeNodeEE, which the
	 * expansion listener treats as nothing to do.
	 */
	private FileTreeNodeEE getNodeFromEvent(TreeExpansionEvent event) {
		TreePath path = event.getPath();
		if (path == null)
			return null;
		Object obj = path.getLastPathComponent();
		if (obj == null || !(obj instanceof FileTreeNodeEE))
			return null;
		return (FileTreeNodeEE) obj;
	}

	/**
	 * 加载云服务器目录
	 * @param cloudName 名称
	 */
	private void startLoadingCloud(final String cloudName) {
		// The progress window is shown on the calling thread before the worker starts.
		showLoadingWindow();
		// The thread only yields and hands the job to invokeLater, so the tree edits below run on
		// the event dispatch thread.
		loadThread = new Thread() {
			public void run() {
				yield();
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						try {
							// Children are cleared before either branch, so a reload never
							// duplicates entries.
							rootNode.removeAllChildren();
							// A type 1 root has no client to query; this branch only resets its
							// label and then returns without loading.
							if(rootNode.getType() == 1) {
								if (StringUtils.isValidString(cloudName)) {
									if (!cloudName.equals(rootNode.getUserObject())) {
										rootNode.setDir(true);
										rootNode.setUserObject(cloudName);
										rootNode.setTitle(null);
									}
								} else {
									// With no valid name, a root still holding a name is blanked
									// and titled with the no-resource text; the return still runs
									// the finally block, closing the progress window.
									if (StringUtils.isValidString(rootNode.getUserObject())) {
										// 清空
										rootNode.setDir(true);
										rootNode.setUserObject("");
										rootNode.setTitle(messageManager.getMessage("dialogselectservernode.noresource"));
										nodeStructureChanged(rootNode);
										return;
									}
								}
								rootNode.setExpanded(true);
								// The root is flagged expanded but collapsed in the view, so the
								// user's next expansion goes through treeWillExpand.
								fileTree.collapsePath(new TreePath(rootNode.getPath()));
								nodeStructureChanged(rootNode);
								return;
							}
							// Only a type 2 root reaches this load; the filter keeps a name only
							// when fileExt is set and the lower-cased name ends with it, e.g.
							// "Data.SPLX" with ".splx".
							FileTreeEE.loadCloudTree(rootNode, true,new FileFilter() {
								@Override
								public boolean isValidFile(String fileName) {
									if(fileExt != null && fileName.toLowerCase().endsWith(fileExt)){
										return true;
									}else{
										return false;
									}
								}
							});
							nodeStructureChanged(rootNode);
						} catch (ThreadDeath td) {
						} catch (Exception ex) {
							// A ThreadDeath ends the load silently; other exceptions close the
							// progress window and show the error, both posted to the event queue.
							SwingUtilities.invokeLater(new Thread(){
								public void run() {
									closeLoadingWindow();
									GM.showException(DialogSelectCloudFile.this, ex);
								}
							});
						} finally {
							// Always posted, even after the error path; the second close does
							// nothing because the field is already null.
							SwingUtilities.invokeLater(new Thread(){
								public void run() {
									closeLoadingWindow();
								}
							});
							loadThread = null;
						}
					}
				});
			}
		};
		loadThread.start();
	}

	/**
	 * Tells the model the node's children were replaced so the view rebuilds that subtree; a null
	 * node is ignored.
	 */
	protected void nodeStructureChanged(FileTreeNodeEE node) {
		if (node != null) {
			((DefaultTreeModel) fileTree.getModel()).nodeStructureChanged(node);
		}
	}

	/**
	 * 加载云目录树
	 * @param cloudNode 节点
	 * @param first 是否第一次加载
	 */
	protected void loadCloudFileTree(final FileTreeNodeEE cloudNode, final boolean first) {
		// Same threading as startLoadingCloud, but it loads the given node and marks it loaded so
		// later expansions skip it.
		showLoadingWindow();
		loadThread = new Thread() {
			public void run() {
				yield();
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						try {
							FileTreeEE.loadCloudTree(cloudNode, first, new FileFilter() {
								@Override
								public boolean isValidFile(String fileName) {
									if(fileExt != null && fileName.toLowerCase().endsWith(fileExt)){
										return true;
									}else{
										return false;
									}
								}
							});
							// Set only after a successful load, so a failed node is tried again on
							// its next expansion.
							cloudNode.setLoaded(true);
							cloudNode.setExpanded(true);
							nodeStructureChanged(cloudNode);
						} catch (ThreadDeath td) {
						} catch (Exception ex) {
							SwingUtilities.invokeLater(new Thread(){
								public void run() {
									closeLoadingWindow();
									GM.showException(DialogSelectCloudFile.this, ex);
								}
							});
						} finally {
							SwingUtilities.invokeLater(new Thread(){
								public void run() {
									closeLoadingWindow();
								}
							});
							loadThread = null;
						}
					}
				});
			}
		};
		loadThread.start();
	}

	/**
	 * 将加载窗口居中
	 * @param jwindow 窗口
	 */
	private void centerLoadingWindow(JWindow jwindow) {
		int dialogWidth = this.getWidth();
		// A width under 10 means the dialog is not laid out yet, so the window is centred on the
		// screen instead.
		if (dialogWidth < 10) {
			GM.centerWindow(jwindow);
			return;
		}
		Dimension winSize = jwindow.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (winSize.height > screenSize.height)
			winSize.height = screenSize.height;
		// Example: dialog width 400 and window width 300 place the window 50 pixels right of this
		// position; a window 500 wide is placed 20 pixels right.
		int x = GM.getAbsolutePos(this, true);
		if (winSize.width > dialogWidth)
			x += 20;
		else
			x += (dialogWidth - winSize.width) / 2;
		// Vertically the window is centred on the screen, with its height clamped to the screen
		// height first.
		jwindow.setLocation(x, (screenSize.height - winSize.height) / 2);
	}

	/**
	 * 选择指定路径的资源
	 * @param path 路径
	 */
	public void setSelecedtNodePath(String path) {
		selectedNodePath = path;
		// "a/b/c" gives the components "a", "b" and "c"; they are strings, not tree nodes, so
		// getSelectedNode returns null for this selection.
		String[] paths = path.split("/");
		fileTree.setSelectionPath(new TreePath(paths));
	}

	/**
	 * 获取选中的节点
	 * @return
	 */
	private FileTreeNodeEE getSelectedNode() {
		// Null when nothing is selected or the selected component is not a FileTreeNodeEE.
		TreePath treePath = fileTree.getSelectionPath();
		if (treePath == null)
			return null;
		Object obj = treePath.getLastPathComponent();
		if (obj != null && obj instanceof FileTreeNodeEE) {
			return (FileTreeNodeEE) obj;
		}
		return null;
	}

	/**
	 * 获取选中的节点的名称路径
	 * @return
	 */
	public String getSelectedNodePath() {
		FileTreeNodeEE node = getSelectedNode();
		// The path comes from FileTreeEE.getCloudPath for the selected node, which may be null;
		// the result is also cached in selectedNodePath.
		selectedNodePath = FileTreeEE.getCloudPath(node);
		return selectedNodePath;
	}

	/**
	 * 获取选中的节点的区域号
	 * @return
	 */
	public byte getArea() {
		// Requires a selection whose last component is a FileTreeNodeEE; there is no null check.
		FileTreeNodeEE node = (FileTreeNodeEE) fileTree.getSelectionPath().getLastPathComponent();
		return node.getArea();
	}

	/**
	 * 确定按钮实现
	 * @param e
	 */
	void okPressed(ActionEvent e) {
		// With no selection a message is shown and the dialog stays open.
		if (fileTree.getSelectionPath() == null) {
			JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage("filetree.nodenotselected"));
			return;
		}
		if(fileExt != null){
			String cloudPath = this.getSelectedNodePath();
			// With fileExt ".splx", the path "dir/a.splx" is accepted, while a folder or
			// "dir/a.txt" keeps the dialog open.
			if (cloudPath == null || !cloudPath.toLowerCase().endsWith(fileExt)) {
				JOptionPane.showMessageDialog(this, IdeCommonMessage.get().getMessage("filetree.nodenotselected"));
				return;
			}
		}

		option = JOptionPane.OK_OPTION;
		closeDialog();
	}

	/**
	 * 关闭窗口
	 */
	private void closeDialog() {
		// A load still running is stopped before disposal.
		if (loadThread != null) {
			AppUtil.destroyThread(loadThread);
		}
		saveWindowDimension(this);
		dispose();
	}

	/**
	 * 取消按钮实现
	 * @param e
	 */
	void cancelPressed(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		closeDialog();
	}

	/**
	 * 设置子树选中状态
	 * @param pNode
	 * @param state
	 */
	private void setSubtreeSelectedState(FileTreeNodeEE pNode, byte state) {
		// Sets the state on every FileTreeNodeEE descendant, depth first; other node kinds and
		// their subtrees are skipped.
		for (int i = 0; i < pNode.getChildCount(); i++) {
			if (!(pNode.getChildAt(i) instanceof FileTreeNodeEE))
				continue;
			FileTreeNodeEE subNode = (FileTreeNodeEE) pNode.getChildAt(i);
			subNode.setSelectedState(state);
			setSubtreeSelectedState(subNode, state);
		}
	}

	/**
	 * 更新父节点的选中状态
	 * @param node
	 */
	private void updateParentSelectedState(FileTreeNodeEE node) {
		// The walk goes up only while the parent is a FileTreeNodeEE and stops at the first
		// ancestor that is not.
		while (node.getParent() instanceof FileTreeNodeEE) {
			FileTreeNodeEE pNode = (FileTreeNodeEE) node.getParent();
			// The parent takes the largest child state; 0 and 2 pass through as they are.
			byte tempState = 0;
			boolean allSelected = true;
			for (int i = 0; i < pNode.getChildCount(); i++) {
				// Every child of a FileTreeNodeEE parent is cast without a check, so all of them
				// must be FileTreeNodeEE.
				FileTreeNodeEE subNode = (FileTreeNodeEE) pNode.getChildAt(i);
				if (subNode.getSelectedState() != (byte) 1)
					allSelected = false; // 判断是否全选
				if (subNode.getSelectedState() > tempState) {
					// 取子节点中最大的状态
					tempState = subNode.getSelectedState();
				}
			}
			// Children {1, 0} give 2, children {1, 1} give 1, and children {2, 0} give 2.
			if (tempState == 1 && !allSelected)
				tempState = 2;
			pNode.setSelectedState(tempState);

			node = pNode;
		}
	}

	/**
	 * Repaints only this node; ancestors whose state changed are not notified to the model here.
	 */
	protected void nodeChanged(FileTreeNodeEE node) {
		if (node != null) {
			((DefaultTreeModel) fileTree.getModel()).nodeChanged(node);
		}
	}

	/**
	 * Empty hook called on each mouse press over a node; subclasses can override it to show the
	 * node.
	 */
	public void showNode(FileTreeNodeEE node) {
	}

	/**
	 * 获取鼠标所在节点
	 * @param e
	 * @param selectPath
	 * @return
	 */
	private FileTreeNodeEE getNodeAtMouse(MouseEvent e, boolean selectPath) {
		// Null when the point hits no row or a non-FileTreeNodeEE component.
		TreePath path = fileTree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return null;
		}
		Object obj = path.getLastPathComponent();
		if (obj != null && obj instanceof FileTreeNodeEE) {
			FileTreeNodeEE node = (FileTreeNodeEE) obj;
			if (selectPath)
				fileTree.setSelectionPath(path);
			// Runs whether or not the path is selected, so even a plain press on a cloud or file
			// node calls selectCloud.
			if( node.getUserObject() instanceof ICloudClientIDE || node.getUserObject() instanceof FileInfo)
				selectCloud(node.getCloudName());
			return node;
		}
		return null;
	}

	/**
	 * 判断是否是集算器dql脚本资源
	 * @param fileName
	 * @return
	 */
	protected boolean isDqlFile(String fileName) {
		// Always false here, so DQL icons appear only in subclasses that override it.
		return false;
	}

	/**
	 * 文件树节点
	 *
	 */
	class FileTreeNode extends FileTreeNodeEE {
		private static final long serialVersionUID = 1L;

		public FileTreeNode(Object obj, byte type) {
			super(obj, type);
		}

		/**
		 * 获取节点对应的图标
		 */
		public ImageIcon getDispIcon() {
			String imgPath = "/com/quatafen/ide/common/resources/tree";
			// Paths are joined without a separator, e.g. ".../resources/tree" plus "cloud.gif"
			// gives ".../resources/treecloud.gif"; level 0 uses the cloud icon and directories use
			// the folder icon.
			if (getLevel() == 0) {
				imgPath += "cloud.gif";
			} else {
				if (isDir) {
					imgPath += "folder.gif";
				} else {
					Object data = getUserObject();
					String fileName;
					if(data instanceof FileInfo){
						fileName = ((FileInfo) data).getFilename();
					}else{
						// A file node's user object must be a FileInfo or a String; any other type
						// fails this cast.
						fileName = (String) data;
					}
					if (isDqlFile(fileName)) {
						imgPath = "/com/quatafen/ide/spl/dql/images/file_dql.png";
						// 文件图标
					} else {
						if (AppUtil.isSPLFile(fileName)) {
							imgPath = "/com/quatafen/ide/common/resources/file_spl.png";
							// 文件图标
						} else {
							imgPath += "new.gif"; // 普通文件
						}
					}
				}
			}
			// File icons are checked as DQL first, then SPL, then a plain file; the SPL and DQL
			// paths replace the prefix rather than append to it.
			return GMSpl.getImageIcon(DialogSelectCloudFile.this, imgPath);
		}
	}

	/**
	 * 文件树节点
	 *
	 */
	class FileTreeNode_2 extends FileTreeNodeEE {
		private static final long serialVersionUID = 1L;
		/**
		 * Holds the enclosing dialog so the icon logic can call its overridable isDqlFile.
		 */
		final DialogSelectCloudFile owner;

		public FileTreeNode_2(Object obj, byte type) {
			super(obj, type);
			owner = DialogSelectCloudFile.this;
		}

		public ImageIcon getDispIcon() {
			String imgPath = "/com/quatafen/ide/common/resources/tree";
			if (getLevel() == 0) {
				imgPath += "cloud.gif";
			} else {
				if (isDir) {
					imgPath += "folder.gif";
				} else {
					Object data = getUserObject();
					String fileName;
					if(data instanceof FileInfo){
						fileName = ((FileInfo) data).getFilename();
					}else{
						fileName = (String) data;
					}
					if (owner.isDqlFile(fileName)) {
						imgPath = "/com/quatafen/ide/spl/dql/images/file_dql.png";
						// 文件图标
					} else {
						if (AppUtil.isSPLFile(fileName)) {
							imgPath = "/com/quatafen/ide/common/resources/file_spl.png";
							// 文件图标
						} else {
							imgPath += "new.gif"; // 普通文件
						}
					}
				}
			}
			return GMSpl.getImageIcon(owner, imgPath);
		}
	}

	/**
	 * Has the same handling as TreeMouseListener but calls the dialog's methods directly rather
	 * than through a stored owner.
	 */
	class mTree_mouseAdapter implements MouseListener {
		public void mouseClicked(MouseEvent e) {
			// A left double-click checks the node, all its descendants and, as far as the states
			// allow, its ancestors.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				FileTreeNodeEE node = getNodeAtMouse(e, true);
				if (node == null) {
					return;
				}
				// 变更状态
				byte newState = 1;
				node.setSelectedState(newState);
				// 更新下级
				setSubtreeSelectedState(node, newState);
				// 更新上级
				updateParentSelectedState(node);
				nodeChanged(node);
			}
		}

		public void mousePressed(MouseEvent e) {
			FileTreeNodeEE node = getNodeAtMouse(e, false);
			if (node == null) {
				return;
			}
			if (node.isCheckNode()) {
				showNode(node);
				// 判断x位置
				int x = e.getX();
				int level = node.getLevel();
				// Only a press in the check-box strip toggles: at level 2 the x must be 41 to 61.
				if (!(x < 22 + level * 20 && x > level * 20)) {
					return;
				}
				// 变更状态
				byte oldState = node.getSelectedState();
				byte newState;
				// Cycles 0 to 1, while 1 and the partial state 2 both go to 0.
				switch (oldState) {
				case 0:
					newState = 1;
					break;
				case 2:
					newState = 0;
					break;
				default:
					newState = 0;
				}
				node.setSelectedState(newState);
				// 更新下级
				setSubtreeSelectedState(node, newState);
				// 更新上级
				updateParentSelectedState(node);
				nodeChanged(node);
			} else {
				// 显示视图
				showNode(node);
			}
		}

		/**
		 * Only a right-button release selects the node under the pointer.
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			getNodeAtMouse(e, true);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}

	class TreeMouseListener implements MouseListener {
		/**
		 * Holds the enclosing dialog; every action goes through it.
		 */
		final DialogSelectCloudFile owner;

		TreeMouseListener() {
			owner = DialogSelectCloudFile.this;
		}

		/**
		 * A left double-click sets the node to 1 and pushes that state to its children and its
		 * ancestors.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				FileTreeNodeEE node = owner.getNodeAtMouse(e, true);
				if (node == null) {
					return;
				}
				// 变更状态
				byte newState = 1;
				node.setSelectedState(newState);
				// 更新下级
				owner.setSubtreeSelectedState(node, newState);
				// 更新上级
				owner.updateParentSelectedState(node);
				owner.nodeChanged(node);
			}
		}

		/**
		 * Uses getNodeAtMouse without selecting, so pressing alone does not change the tree
		 * selection.
		 */
		public void mousePressed(MouseEvent e) {
			FileTreeNodeEE node = owner.getNodeAtMouse(e, false);
			if (node == null) {
				return;
			}
			if (node.isCheckNode()) {
				owner.showNode(node);
				// 判断x位置
				int x = e.getX();
				int level = node.getLevel();
				// The strip sits 20 pixels further right per level, e.g. level 0 accepts x from 1
				// to 21.
				if (!(x < 22 + level * 20 && x > level * 20)) {
					return;
				}
				// 变更状态
				byte oldState = node.getSelectedState();
				byte newState;
				// State 0 becomes 1; 1 and 2 become 0, so a partly checked node clears on a press.
				switch (oldState) {
				case 0:
					newState = 1;
					break;
				case 2:
					newState = 0;
					break;
				default:
					newState = 0;
				}
				node.setSelectedState(newState);
				// 更新下级
				owner.setSubtreeSelectedState(node, newState);
				// 更新上级
				owner.updateParentSelectedState(node);
				owner.nodeChanged(node);
			} else {
				// 显示视图
				owner.showNode(node);
			}
		}

		/**
		 * A right-button release selects the node under the pointer, and may call selectCloud
		 * through getNodeAtMouse.
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON3) {
				return;
			}
			owner.getNodeAtMouse(e, true);
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}
	}
}
