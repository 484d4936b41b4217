/*
 * Editor sheet for a visibility object, with a tree of table entries on the left and, on the
 * right, a card panel that shows either the list of all tables or an editing panel for one table.
 * The tree, the list and the panel all mirror visibility's table list, and the root's children
 * stay in the same order as that list, which findNode, deleteTable and moveTable rely on by index.
 * Commands arrive through executeCmd by numeric id. Adding, moving, loading and merging first call
 * validateCurrent, so the panel's pending input is checked and written back before the selection
 * or the data changes. The changed flag drives the save menu item and toolbar button, and a save
 * writes JSON either to a local file or through a cloud client when the path names a server.
 */
package com.quatafen.ide.spl.dql;

import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.IPanelDql;
import com.quatafen.ide.spl.dql.base.ListUtils;
import com.quatafen.ide.spl.dql.base.ListView;
import com.quatafen.ide.spl.dql.base.PanelTableVisibility;
import com.quatafen.ide.spl.dql.base.TableVisibilityTree;
import com.quatafen.ide.spl.dql.dialog.DialogLoadLmd;
import com.quatafen.ide.spl.dql.dialog.DialogMergeOption;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * 文件可见性编辑界面类
 *
 */
public class SheetVisibility extends ISheetDql {

	private static final long serialVersionUID = 1L;

	/**
	 * 信息管理对象
	 */
	private MessageManager msg = IdeDqlMessage.get();

	/**
	 * 工作表标题：可见表列表
	 */
	private final String sheetListTitle = msg.getMessage("sheet.list");

	/**
	 * 窗口宽度
	 */
	public static final int SCREEN_WIDTH = GVDql.appFrame.getWidth();

	/**
	 * 窗口高度
	 */
	public static final int SCREEN_HEIGHT = GVDql.appFrame.getHeight();

	/**
	 * 可见性Visibility对象
	 */
	private Visibility visibility;

	/**
	 * 对象发生了修改
	 */
	private boolean changed = false;

	/**
	 * 当前选择的树节点
	 */
	private DqlTreeNode currentNode = null;

	/**
	 * 未使用的类型
	 */
	private final byte unusedType = 0x00;

	// 表可见性标题：可见表
	private final String visibleTitle = GCDql.TITLE_TABLE_VISIBLE;

	// 主界面：选项卡
	private JTabbedPane tabbedPane = new JTabbedPane();
	// 分割面板
	private JSplitPane splitPane = new JSplitPane();
	// 可见性树
	private TableVisibilityTree visibilityTree = new TableVisibilityTree() {
		private static final long serialVersionUID = 1L;

		/**
		 * 在数据发生变化时，设置修改标志
		 */
		public void dataChanged() {
			SheetVisibility.this.setDataChanged(true);
		}

		/**
		 * 选择树的节点
		 * 
		 * @param node
		 *            DqlTreeNode 树节点
		 */
		public void selectNode(DqlTreeNode node, TreePath path) {
			// Clicking an invisible-field node (type 2) of the table being edited, as a child of
			// currentNode or as a sibling of a current field node, validates without rebuilding
			// field nodes, because refreshFieldNodes would replace the clicked node with a new one
			// and path would no longer be in the tree.
			DqlTreeNode pNode = null;
			boolean refreshNode = true;
			if (currentNode != null) {
				// 选择的是当前表的不可见字段时，不刷新树节点
				switch (node.getType()) {
				case 2:
					pNode = (DqlTreeNode) node.getParent();
					if (currentNode == pNode
							|| currentNode.getParent() == pNode)
						refreshNode = false;
					break;
				default:
					break;
				}
			}
			// With invalid panel input the selection stays on the old node and the click is
			// ignored.
			if (!validateCurrent(refreshNode))
				return;
			visibilityTree.setSelectionPath(path);
			currentNode = node;
			showNode(node);
		}

		/**
		 * 获取弹出菜单
		 * 
		 * @param node
		 *            选择的节点
		 * @return JPopupMenu 弹出菜单
		 */
		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			// A new popup is built for each request, based on the clicked node.
			PopupVisibility pop = new PopupVisibility();
			return pop.getPopupMenu(node);
		}
	};

	// 可见表列表
	private ListView tableList = new ListView() {
		private static final long serialVersionUID = 1L;

		// 选择了列表中的对象
		public void select(Object o) {
			// The list holds the TableVisibility items from listData, and each is mapped to its
			// tree node by name.
			TableVisibility tv = (TableVisibility) o;
			DqlTreeNode node = findNode(tv.getName());
			selectTreeNode(node);
		}
	};

	// 可见表设置的面板
	private PanelTableVisibility tablePanel = new PanelTableVisibility() {
		private static final long serialVersionUID = 1L;

		/**
		 * 如果数据发生变化
		 */
		public void dataChanged() {
			SheetVisibility.this.setDataChanged(true);
		}
	};

	// 使用卡片布局管理可见表列表、可见表设置面板
	private CardLayout cardLayout = new CardLayout();

	/**
	 * 使用卡片布局管理器
	 */
	private JPanel cardPanel = new JPanel(cardLayout);

	// 选项卡切换的标志
	private boolean ignoreTabChange = false;

	// 选择的一个选项卡
	private int lastTab = 0;

	/**
	 * Set by loadLogicMetaData or setLogicMetaData. When present, showNode passes the matching
	 * table's field names to the panel; otherwise the panel gets null.
	 */
	private LogicMetaData logicMetaData;
	/**
	 * Passed to LogicMetaData.prepare when metadata is loaded.
	 */
	private Context context = new Context();

	/**
	 * 获得可见性设置对象
	 * 
	 * @return Visibility 可见性设置对象
	 */
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * 构造函数
	 * 
	 * @param filePath
	 *            String 文件路径
	 * @param vis
	 *            Visibility 可见性设置对象
	 * @throws Exception
	 */
	public SheetVisibility(String filePath, Visibility vis) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// visibility must be set before initLayout, which hands its table list to the tree, and
		// initSelection needs that populated tree.
		visibility = vis;

		setTitle(this.filePath);
		initLayout();
		initSelection();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	public SheetVisibility(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// Same setup as the other constructor, except that the visibility is parsed from the
		// stream by IOUtil.readVisibility.
		visibility = IOUtil.readVisibility(in);

		setTitle(this.filePath);
		initLayout();
		initSelection();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * 重置环境数据：窗口路径、变量、应用节点等变化后执行
	 */
	public void resetEnv() {
	}

	/**
	 * Selecting the root shows the table list card and leaves only the add command enabled.
	 */
	private void initSelection() {
		DqlTreeNode root = (DqlTreeNode) visibilityTree.getModel().getRoot();
		selectTreeNode(root);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		tabbedPane.add(visibleTitle, splitPane);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9);
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// The tree takes 20% of the application frame width read when this class was loaded. For
		// example, 1000 px gives a divider at 200.
		splitPane.setDividerLocation((int) (SCREEN_WIDTH * 0.2));
		this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		splitPane.add(new JScrollPane(visibilityTree),
				JSplitPane.LEFT);
		splitPane.add(cardPanel, JSplitPane.RIGHT);

		// Cards are keyed by sheetListTitle and GCDql.TITLE_TABLE, and showNode switches between
		// them with the same keys.
		cardPanel.add(sheetListTitle, new JScrollPane(
				tableList));
		cardPanel.add(GCDql.TITLE_TABLE, tablePanel);

		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tab = tabbedPane.getSelectedIndex();
				// This flag is set while the listener itself forces tab 0, so the re-entrant event
				// only records the tab.
				if (ignoreTabChange) {
					lastTab = tab;
					return;
				}
				// Leaving tab 0 while the table panel holds invalid input snaps back to tab 0.
				if (lastTab == 0)
					if (!validateCurrent()) {
						// Undo this change, select first tab
						ignoreTabChange = true;
						tabbedPane.setSelectedIndex(0);
						ignoreTabChange = false;
						return;
					}
				lastTab = tab;
				refreshMenu();
			}
		});

		// Closing is routed through the application frame, because the frame's own close action is
		// disabled below.
		addInternalFrameListener(new Listener_2(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Builds the tree from the current table list.
		visibilityTree.setTableVisibilityList(visibility
				.getTableVisibilityList());
	}

	/**
	 * 获取工作表标题
	 * 
	 * @return String 工作表标题
	 */
	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * 保存可见性文件，设置已修改的标志
	 */
	public boolean save() {
		// If a field node is selected, this validates and moves the selection to its table;
		// invalid input stops the save.
		if (!prepareCurrentNode()) {
			return false;
		}

		// New sheets and paths without the gvsb suffix go to saveAs, which renames the sheet to a
		// local file and calls back here.
		if (GMDql.isNewGrid(filePath, GCDql.NEW_VISIBILITY)
				|| !filePath.toLowerCase().endsWith("gvsb")) {
			return saveAs();
		}

		// type 1 paths have the form server:file. For example, "srv:\dir\v.gvsb" gives server
		// "srv" and file "dir/v.gvsb", after backslashes become slashes and the leading slash is
		// dropped.
		if (type == 1) {
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (!StringUtils.isValidString(serverName))
				return false;
			String fileName = filePath.substring(filePath.indexOf(':') + 1)
					.replaceAll("\\\\", "/");
			if (fileName.startsWith("/"))
				fileName = fileName.substring(1);
			try {
				// The JSON is built in memory and uploaded as a byte array through the client that
				// FileTree returns for the server name. Without a client nothing is saved.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				JsonUtils.writeJsonToStream(out, visibility.toJsonString());
				if (type != 1)
					return false;
				ICloudClientDql cloud = FileTree.getCloud(serverName);
				if (cloud == null)
					return false;
				cloud.save(fileName, out.toByteArray(), (byte) 1);
				// The changed flag is cleared only after a successful write.
				setDataChanged(false);
				return true;
			} catch (Exception e) {
				GMDql.showException(GV.appFrame, e);
				return false;
			}
		} else {
			try {
				File f = new File(filePath);
				// An existing read-only file is reported and left untouched.
				if (f.exists() && !f.canWrite()) {
					String msg = IdeDqlMessage.get().getMessage(
							"public.readonly", f.getName());
					JOptionPane.showMessageDialog(GVDql.appFrame, msg);
					return false;
				}

				// With auto backup on, any old filePath + ".bak" is deleted and the current file
				// is renamed to it, so the previous content is kept there.
				if (ConfigOptions.bAutoBackup) {
					String saveFile = filePath + ".bak";
					File fb = new File(saveFile);
					fb.delete();
					f.renameTo(fb);
				}

				// Deletes the file if it is still at filePath, which is the case when backup is
				// off.
				if (f.exists() && f.isFile()) {
					f.delete();
				}
				IOUtil.writeVisibility(filePath, visibility);
				GVDql.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GMDql.showException(GV.appFrame, ex);
				return false;
			}
		}
	}

	/**
	 * When a field node (type 2) is current, validation rebuilds its table's field nodes and
	 * detaches it. The parent is captured first, so selection and currentNode can move to that
	 * table node afterwards. Returns false only when the panel input is invalid.
	 */
	private boolean prepareCurrentNode() {
		if (currentNode != null) {
			DqlTreeNode pNode = null;
			switch (currentNode.getType()) {
			case 2:
				pNode = (DqlTreeNode) currentNode.getParent();
				break;
			default:
				break;
			}

			if (!validateCurrent())
				return false;

			if (pNode != null) {
				currentNode = pNode;
				visibilityTree
						.setSelectionPath(new TreePath(currentNode.getPath()));
				showNode(currentNode);
			}
		}
		return true;
	}

	/**
	 * Writes the same JSON as a cloud save to the given stream; no file path, type or backup
	 * handling is involved.
	 */
	public boolean saveOutStream(OutputStream os, boolean refreshRecent)
			throws Exception {
		if (!prepareCurrentNode())
			return false;
		JsonUtils.writeJsonToStream(os, visibility.toJsonString());
		if (refreshRecent)
			GVDql.appMenu.refreshRecentFile(filePath);
		setDataChanged(false);
		return true;
	}

	/**
	 * 重置当前选中节点的菜单栏
	 */
	public void refreshMenu() {
		refreshMenu(tabbedPane.getSelectedIndex());
	}

	/**
	 * Add (4113, which executeCmd routes to addTable) is enabled only on tab 0. Table commands
	 * start disabled and are enabled only when a table node is current on tab 0. A current field
	 * node keeps them disabled and currentNode is moved to its table node.
	 */
	public void refreshMenu(int tab) {
		setMenuEnabled(
				new short[] { 4113 },
				tab == 0);
		setMenuEnabled(new short[] { 4115,
				4119, 4120,
				4121, 4123,
				4125, 4127 }, false);
		if (tab == 0 && currentNode != null) {
			switch (currentNode.getType()) {
			case 1:
			case 2:
				boolean enabled = true;
				if (currentNode.getType() == 2) {
					enabled = false;
					currentNode = (DqlTreeNode) currentNode.getParent();
				}
				setMenuEnabled(new short[] { 4115,
						4119, 4120,
						4121, 4123,
						4125, 4127 }, enabled);
				break;
			default:
				break;
			}
			splitPane.setDividerLocation(splitPane.getDividerLocation());
		}
	}

	/**
	 * 另存为
	 * 
	 * @return boolean 操作成功，返回true
	 */
	public boolean saveAs() {
		// The default name is filePath without directory or extension. For example "/d/v.gvsb"
		// becomes "v" when File.separator is "/". With no separator or no dot it is empty.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash)
			defaultName = defaultName.substring(slash + 1, dot);
		else
			defaultName = "";
		// Opens a file chooser filtered to gvsb in the last used directory, proposing defaultName.
		File saveFile = GMDql.dialogSelectFile(GV.appFrame,
				"gvsb", GVDql.lastDirectory,
				msg.getMessage("public.save"), defaultName);

		if (saveFile == null)
			return false;

		String sfile = saveFile.getAbsolutePath();
		// Remembered so the next file dialog opens in the same directory.
		GVDql.lastDirectory = saveFile.getParent();

		// The suffix is appended with its dot. For example "a" becomes "a.gvsb".
		if (!sfile.toLowerCase().endsWith("gvsb")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName()
					+ ".gvsb");
			sfile = saveFile.getAbsolutePath();
		}

		// If GMDql.canSaveAsFile refuses sfile, the sheet keeps its old name and nothing is
		// written.
		if (!GMDql.canSaveAsFile(sfile))
			return false;

		// Renaming first, to a local file, makes save() see the new gvsb path and write there.
		changeFileName(filePath, sfile);
		type = TYPE_LOCAL;
		return save();
	}

	/**
	 * 如果filePath修改，则重置应用节点，重置主窗口标题
	 */
	public void changeFileName(String oldFile, String newFile) {
		// Moves the live-menu entry to the new name, then updates the frame title, the tool window
		// entry and the main window title.
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);

		filePath = newFile;
		this.setTitle(filePath);
		GVDql.toolWin.changeFileName(this, newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * 设置文件是否发生变化
	 * 
	 * @param changed
	 *            boolean true已变化，false未变化
	 */
	public void setDataChanged(boolean changed) {
		// 4011 is the command executeCmd maps to save, so its menu item and toolbar button follow
		// this flag.
		this.changed = changed;
		GVDql.appMenu.setEnable(new short[] { 4011 },
				this.changed);
		GVDql.appTool.setButtonEnabled((short) 4011,
				this.changed);
	}

	/**
	 * 获取树节点对象的名称
	 * 
	 * @param objList
	 *            list 对象列表
	 * @param type
	 *            treenode类型
	 * @return 树节点对象的名称
	 */
	private String newName(List objList, byte type) {
		// Returns prefix plus the smallest index from 1 whose name is not in objList. For type 1
		// the prefix is TITLE_TABLE with blanks trimmed; for other types it is empty, giving "1",
		// "2" and so on. For example, with prefix+"1" and prefix+"2" taken, the result is
		// prefix+"3".
		String prefix = "";
		switch (type) {
		case 1:
			prefix = GMDql.trimNameBlank(GCDql.TITLE_TABLE);
			break;
		default:
			break;
		}

		int index;
		for (index = 1; ListUtils.isExistName(objList, prefix + index); index++)
			;
		return prefix + index;
	}

	/**
	 * 显示选择节点的编辑界面
	 */
	private void showNode(DqlTreeNode node) {
		// Each call first resets commands to add enabled and table commands disabled, then enables
		// what the node allows.
		setMenuEnabled(new short[] { 4113 },
				true);
		setMenuEnabled(new short[] { 4115,
				4119, 4120,
				4121, 4123,
				4125, 4127 }, false);

		// A null node leaves the right-hand card as it was.
		if (node == null)
			return;

		switch (node.getType()) {
		case 0:
			// A folder node (type 0) shows the list of its tables.
			tableList.setListData(listData(node));
			cardLayout.show(cardPanel, sheetListTitle);
			break;
		case 1:
		case 2:
			boolean enabled = true;
			// A field node opens its table in the panel, but the table commands stay disabled.
			if (node.getType() == 2) {
				enabled = false;
				node = (DqlTreeNode) node.getParent();
			}
			TableVisibility table = (TableVisibility) node.getUserObject();
			Vector fields = null;
			// Field names are supplied only when loaded metadata has a table of the same name.
			if (logicMetaData != null) {
				Table t = logicMetaData.getTableByName(table.getName());
				if (t != null) {
					List<Field> fl = t.getFieldList();
					fields = new Vector<String>();
					int size = fl.size();
					for (int i = 0; i < size; i++) {
						fields.add(fl.get(i).getName());
					}
				}
			}
			tablePanel.setTableVisibility(table, visibility, fields);
			cardLayout.show(cardPanel, GCDql.TITLE_TABLE);
			setMenuEnabled(new short[] { 4115,
					4119, 4120,
					4121, 4123,
					4125, 4127 },
					enabled);
			break;
		default:
			break;
		}
		splitPane.setDividerLocation(splitPane.getDividerLocation());
	}

	/**
	 * Either target may be absent. Toolbar buttons are updated only when the current toolbar is a
	 * ToolBarVisibility.
	 */
	private void setMenuEnabled(short[] ids, boolean en) {
		if (GVDql.appMenu != null) {
			GVDql.appMenu.setEnable(ids, en);
		}
		if (GVDql.appTool != null) {
			if (GVDql.appTool instanceof ToolBarVisibility) {
				ToolBarVisibility tool = (ToolBarVisibility) GVDql.appTool;
				tool.setButtonsEnabled(ids, en);
			}
		}
	}

	/**
	 * 添加树节点，同时在可见表列表中添加
	 */
	private boolean addTable() {
		// Commits the current table's pending edits before a new table is created.
		if (!validateCurrent())
			return false;

		List<TableVisibility> tvl = visibility.getTableVisibilityList();
		// The list is created on first use, so an empty visibility can receive tables.
		if (tvl == null) {
			tvl = new ArrayList<TableVisibility>();
			visibility.setTableVisibilityList(tvl);
		}

		TableVisibility tv = new TableVisibility();
		tv.setName(newName(tvl, (byte) 1));
		tvl.add(tv);

		DqlTreeNode node = new DqlTreeNode(tv, (byte) 1);
		node.setDispName(tv.getName());
		DefaultTreeModel treeModel = (DefaultTreeModel) visibilityTree
				.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		// Appending to both the list and the root keeps each tree index equal to its list index.
		root.add(node);
		treeModel.nodeStructureChanged(root);
		selectTreeNode(node);
		// After selectTreeNode, currentNode is the new node, and this builds its field nodes from
		// its invisible field list.
		refreshFieldNodes(currentNode);

		visibilityTree
				.scrollPathToVisible(new TreePath(currentNode.getPath()));
		setDataChanged(true);
		return true;
	}

	/**
	 * 选择树节点
	 * 
	 * @param node
	 */
	private void selectTreeNode(DqlTreeNode node) {
		if (node == null)
			return;
		TreeNode[] path = node.getPath();
		visibilityTree.setSelectionPath(new TreePath(path));
		currentNode = node;
		showNode(node);
	}

	/**
	 * 删除表树节点，同时在可见表列表中删除
	 */
	private boolean deleteTable() {
		// 被删除项的位置
		int index = -1;
		// 删除后选择项的位置
		int newIndex = -1;

		// Only a table node (type 1) can be deleted. Any other node leaves index at -1, and the
		// method returns false with nothing changed.
		switch (currentNode.getType()) {
		case 1:
			List<TableVisibility> tvl = visibility.getTableVisibilityList();
			if (currentNode.getType() == 1) {
				TableVisibility tv = (TableVisibility) currentNode
						.getUserObject();
				index = tvl.indexOf(tv);
			} else {
				index = tableList.getSelectedIndex();
			}
			if (index < 0)
				return false;

			int option = JOptionPane.showOptionDialog(GVDql.appFrame, msg
					.getMessage("sheetvisibility.querydeletetable"), msg
					.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}

			tvl.remove(index);

			// The next selection is the entry before the removed one, or the new first entry when
			// the first was removed. For example, removing index 3 of 5 selects index 2, and
			// removing index 0 selects the new index 0. An emptied list selects the root.
			if (tvl.size() != 0)
				newIndex = index == 0 ? 0 : index - 1;
			break;
		default:
			break;
		}

		if (index < 0)
			return false;

		DefaultTreeModel treeModel = (DefaultTreeModel) visibilityTree
				.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		// Removing the same index from the root works because tree and list order match.
		root.remove(index);
		treeModel.nodeStructureChanged(root);
		selectTreeNode((newIndex == -1) ? root : (DqlTreeNode) root
				.getChildAt(newIndex));
		setDataChanged(true);
		return true;
	}

	/**
	 * Moves the current table one step in both the list and its parent's children, keeping the two
	 * orders equal. The first entry cannot move up and the last cannot move down; both cases
	 * return false with nothing changed.
	 */
	private boolean moveTable(boolean isUp) {
		if (currentNode == null)
			return false;

		if (!validateCurrent()) {
			return false;
		}
		List list = visibility.getTableVisibilityList();

		DqlTreeNode pNode = (DqlTreeNode) currentNode.getParent();
		int index = pNode.getIndex(currentNode);

		if (isUp) {
			if (index == 0)
				return false;
			ListUtils.moveUp(list, index);
			// For example, a table at index 2 moving up ends at index 1 in both the list and the
			// tree.
			pNode.insert(currentNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1)
				return false;
			ListUtils.moveDown(list, index);
			pNode.insert(currentNode, index + 1);
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) visibilityTree
				.getModel();
		treeModel.nodeStructureChanged(pNode);
		setDataChanged(true);
		TreePath path = new TreePath(currentNode.getPath());
		visibilityTree.setSelectionPath(path);
		visibilityTree.scrollPathToVisible(path);
		showNode(currentNode);
		return true;
	}

	/**
	 * 行编辑操作
	 * 
	 * @param cmd
	 *            short 命令ID
	 */
	private void executeRowCmd(short cmd) {
		// Row commands act on the table panel, and the data is marked changed only when the panel
		// reports that the row operation succeeded.
		if (currentNode == null)
			return;
		IPanelDql pl = currentPanel();
		if (pl == null)
			return;

		switch (cmd) {
		case 4121:
			if (!pl.addRow())
				return;
			break;
		case 4123:
			if (!pl.removeRow())
				return;
			break;
		case 4125:
			if (!pl.rowUp())
				return;
			break;
		case 4127:
			if (!pl.rowDown())
				return;
		default:
			break;
		}
		setDataChanged(true);
	}

	/**
	 * 获取当前的编辑面板
	 * 
	 * @return 当前的编辑面板
	 */
	private IPanelDql currentPanel() {
		// The table panel is the only editing panel, so every row command goes to it.
		return tablePanel;
	}

	/**
	 * 根据名称查找对应的节点
	 * 
	 * @param name
	 *            名称
	 * @return 找到的节点，否则为null
	 */
	private DqlTreeNode findNode(String name) {
		// Finds the named entry in the table list and returns the root child at the same position,
		// relying on the shared order.
		DqlTreeNode root = (DqlTreeNode) visibilityTree.getModel().getRoot();
		List<TableVisibility> tl = visibility.getTableVisibilityList();
		TableVisibility tv = (TableVisibility) ListUtils.getListItemByName(tl,
				name);
		int index = tl.indexOf(tv);
		if (index > -1) {
			return (DqlTreeNode) root.getChildAt(index);
		}
		return null;
	}

	/**
	 * 执行指定的命令
	 * 
	 * @param cmd
	 *            short 命令ID
	 */
	public Object executeCmd(short cmd) {
		// Dispatches command ids to actions; the return value is null in every case.
		switch (cmd) {
		case 4011:
			save();
			break;
		case 4013:
			saveAs();
			break;
		case 4113:
			addTable();
			break;
		case 4115:
			deleteTable();
			break;
		case 4119:
			moveTable(true);
			break;
		case 4120:
			moveTable(false);
			break;
		case 4121:
		case 4123:
		case 4125:
		case 4127:
			executeRowCmd(cmd);
			break;
		case 4415:
			loadLogicMetaData();
			break;
		case 4443:
			merge();
			break;
		default:
			return null;
		}
		return null;
	}

	public void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	/**
	 * Holds the load dialog's last choice, which is offered as its default next time and passed to
	 * GMDql.createVisibility.
	 */
	private boolean deleteNotExist = true;

	/**
	 * 装载逻辑元数据
	 */
	private void loadLogicMetaData() {
		if (!validateCurrent()) {
			return;
		}
		DialogLoadLmd dll = new DialogLoadLmd();
		dll.setDeleteNotExist(deleteNotExist);
		dll.setVisible(true);
		if (dll.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		File f = new File(dll.getFilePath());
		try {
			LogicMetaData lmd = IOUtil.readLogicMetaData(f.getAbsolutePath());
			List<ErrorData> errors = lmd.prepare(context);
			// Metadata that fails prepare is reported with its error list, and nothing is changed.
			if (!lmd.getReady()) {
				GMDql.showException(GV.appFrame, DQLUtil.getErrorString(errors));
				return;
			}
			// The metadata is kept before createVisibility, so if that returns null, visibility is
			// left as it was but field names are still offered from the new metadata.
			logicMetaData = lmd;
			deleteNotExist = dll.deleteNotExist();
			Visibility tmp = GMDql.createVisibility(lmd, visibility,
					deleteNotExist);
			if (tmp == null)
				return;
			visibility = tmp;
			List<TableVisibility> tvl = visibility.getTableVisibilityList();
			// Rebuilds the tree from the new list, then selects the root.
			visibilityTree.setTableVisibilityList(tvl);
			DefaultTreeModel treeModel = (DefaultTreeModel) visibilityTree
					.getModel();
			DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
			selectTreeNode(root);
			setDataChanged(true);
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e);
		}
	}

	/**
	 * mergeType persists across merges as the dialog's preset. mergeAll is reset at each merge and
	 * skips further dialogs once the user chooses to apply the choice to all.
	 */
	private byte mergeType = 1;
	private boolean mergeAll = false;

	public void merge() {
		if (!validateCurrent()) {
			return;
		}
		File[] files = GMDql.dialogSelectFiles(GV.appFrame,
				"gvsb");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			mergeAll = false;
			// Merging works on a deep clone, so a cancelled dialog or an exception leaves
			// visibility untouched.
			Visibility vsb1 = (Visibility) visibility.deepClone();
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(vsb1, files[i].getAbsolutePath())) {
					return;
				}
			}
			visibility = vsb1;
			setDataChanged(true);
			visibilityTree.setTableVisibilityList(visibility
					.getTableVisibilityList());
			// The tree was rebuilt, so the root is reselected.
			initSelection();
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
	}

	/**
	 * Adds each table of the file at path2 to vsb1. Returns false only when the user cancels a
	 * conflict dialog.
	 */
	private boolean mergeFile(Visibility vsb1, String path2) throws Exception {
		Visibility vsb2 = IOUtil.readVisibility(path2);
		// A null result from IOUtil.readVisibility skips this file, and merging continues with the
		// next one.
		if (vsb2 == null) {
			return true;
		}

		List<TableVisibility> tvl1 = vsb1.getTableVisibilityList();
		List<TableVisibility> tvl2 = vsb2.getTableVisibilityList();
		if (tvl2 != null) {
			// A target without a list takes the incoming list as it is.
			if (tvl1 == null) {
				vsb1.setTableVisibilityList(tvl2);
			} else {
				int size = tvl2.size();
				for (int i = 0; i < size; i++) {
					TableVisibility tv2 = tvl2.get(i);
					String tableName = tv2.getName();
					int index = tvl1.indexOf(ListUtils.getListItemByName(tvl1,
							tableName));
					// Tables whose names are not yet present are appended.
					if (index < 0) {
						tvl1.add(tv2);
					} else {
						// The suggested rename is computed before the dialog so that it can be
						// shown there.
						String newName = newTableName(vsb1
								.getTableVisibilityList(), tableName);
						if (!mergeAll) {
							DialogMergeOption dmo = new DialogMergeOption(
									new String[] { GCDql.NEW_VISIBILITY,
											GCDql.TITLE_TABLE_VISIBLE },
									path2, tableName, newName);
							dmo.setAll(mergeAll);
							dmo.setType(mergeType);
							dmo.setVisible(true);
							if (dmo.getOption() != JOptionPane.OK_OPTION) {
								return false;
							}
							mergeType = dmo.getMergeType();
							mergeAll = dmo.isAll();
						}
						// 0 replaces the existing entry, 2 inserts the renamed incoming table
						// right after it, and any other type keeps the existing entry and drops
						// the incoming one.
						switch (mergeType) {
						case 0:
							tvl1.set(index, tv2);
							break;
						case 2:
							tv2.setName(newName);
							tvl1.add(index + 1, tv2);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Appends _1, _2 and so on, and returns the first name not in tvl. For example, "orders" with
	 * "orders_1" present gives "orders_2".
	 */
	private String newTableName(List<TableVisibility> tvl, String tableName) {
		int index;
		for (index = 1; ListUtils.getListItemByName(tvl, tableName + "_"
				+ index) != null; index++)
			;
		return tableName + "_" + index;
	}

	/**
	 * 询问是否保存文件
	 * 
	 * @return boolean 继续操作为true
	 */
	private boolean confirmSave() {
		// Asks only when there are unsaved changes. Yes returns the result of save, No returns
		// true, and Cancel or closing the dialog returns false.
		boolean saved = true;
		if (changed) {
			String t1 = IdeDqlMessage.get().getMessage("public.querysave",
					IdeDqlMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeDqlMessage.get().getMessage("public.save");
			int option = JOptionPane
					.showConfirmDialog(GVDql.appFrame, t1, t2,
							JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				saved = save();
				break;
			case JOptionPane.NO_OPTION:
				saved = true;
				break;
			default:
				saved = false;
				break;
			}
		}
		return saved;
	}

	/**
	 * 关闭事件
	 * 
	 * @return boolean 是否关闭成功
	 */
	public boolean close() {
		boolean closed = confirmSave();
		if (closed) {
			// The window size is recorded before the frame is disposed.
			GMDql.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * 获得文件夹包含的子元素数
	 * 
	 * @param node
	 *            文件夹树节点
	 * @return 文件夹包含的子元素数
	 */
	private int folderChildCount(DqlTreeNode node) {
		// Only folder nodes (type 0) report children here; every other type gives 0.
		switch (node.getType()) {
		case 0:
			return node.getChildCount();
		default:
			return 0;
		}
	}

	/**
	 * 确认当前编辑值，错误返回false
	 * 
	 * @return boolean 成功则返回true
	 */
	private boolean validateCurrent() {
		return validateCurrent(true);
	}

	/**
	 * 确认当前编辑值，错误返回false
	 * 
	 * @param refreshNode
	 *            是否刷新树节点
	 * @return boolean 成功则返回true
	 */
	private boolean validateCurrent(boolean refreshNode) {
		// With nothing selected there is nothing to validate.
		if (currentNode == null)
			return true;
		TreePath path = new TreePath(currentNode.getPath());
		switch (currentNode.getType()) {
		case 1:
		case 2:
			// Invalid input reselects the current node so the user stays on it. Valid input is
			// written back into the TableVisibility by tablePanel.save().
			if (!tablePanel.isValidData()) {
				visibilityTree.setSelectionPath(path);
				return false;
			} else {
				tablePanel.save();
			}
			break;
		default:
			break;
		}

		// 在更新界面信息到对象后再进行树节点显示内容的更新
		if (refreshNode)
			refreshFieldNodes(currentNode);

		return true;
	}

	/**
	 * 刷新指定树节点
	 * 
	 * @param node
	 *            DqlTreeNode 指定的树节点
	 */
	private void refreshFieldNodes(DqlTreeNode node) {
		// Rebuilds the invisible-field child nodes of a table node, or of a field node's table,
		// from its invisible field list. The old child nodes are discarded, so any held reference
		// to one is no longer in the tree.
		if (node == null)
			return;
		switch (node.getType()) {
		case 1:
		case 2:
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
			}
			TableVisibility tv = (TableVisibility) node.getUserObject();
			node.removeAllChildren();
			List ifList = tv.getInvisibleFieldList();
			if (ifList != null) {
				for (int i = 0; i < ifList.size(); i++) {
					DqlTreeNode subNode = new DqlTreeNode(ifList.get(i),
							(byte) 2);
					node.add(subNode);
				}
			}
			DefaultTreeModel treeModel = (DefaultTreeModel) visibilityTree
					.getModel();
			treeModel.nodeStructureChanged(node);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取列表数组
	 * 
	 * @param node
	 *            文件夹的树节点
	 * @return 子树节点数组
	 */
	private Object[] listData(DqlTreeNode node) {
		// Returns null for a null node, for a non-folder node, or when the table list is null.
		if (node == null)
			return null;
		if (node.getType() != 0)
			return null;
		String folder = (String) node.getUserObject();
		int count = folderChildCount(node);
		// The array length comes from the folder's child count. Only the visible-table folder
		// fills it, from the table list in order.
		Object[] data = new Object[count];

		if (folder.equals(GCDql.TITLE_TABLE_VISIBLE)) {
			List<TableVisibility> list = visibility.getTableVisibilityList();
			if (list == null)
				return null;
			for (int i = 0; i < list.size(); i++) {
				TableVisibility tv = list.get(i);
				data[i] = tv;
			}
		}
		return data;
	}

	public JPanel getContainPanel() {
		return (JPanel) this.getContentPane();
	}

	/**
	 * 内部窗口激活
	 */
	public void sheetActivated() {
		// Makes this the active sheet and switches to the visibility menu and toolbar before
		// refreshing their states.
		GVDql.activeSheet = this;
		GVDql.getDQL().switchMenu(new MenuVisibility(),
				new ToolBarVisibility());
		GVDql.appMenu.addLiveMenu(this.getSheetTitle());
		refreshMenu();
		// Re-applies this sheet's own flag so the shared save menu item and button match it.
		setDataChanged(changed);
		GVDql.getDQL().resetTitle();
		GVDql.toolWin.refreshSheet(this);
	}

	/**
	 * 关闭内部窗口
	 */
	public boolean closeSheet() {
		return close();
	}

	class Listener extends InternalFrameAdapter {
		ISheetDql sheet;

		public Listener(SheetVisibility parent) {
			super();
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuVisibility(),
							new ToolBarVisibility());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetVisibility) sheet).refreshMenu();
					setDataChanged(changed);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}

	/**
	 * Frame listener registered by initLayout. It defers the same activation steps as
	 * sheetActivated with invokeLater, using outer, the enclosing sheet captured in the instance
	 * initializer.
	 */
	class Listener_2 extends InternalFrameAdapter {
		ISheetDql sheet;
		final SheetVisibility outer;
		{
			outer = SheetVisibility.this;
		}

		public Listener_2(SheetVisibility parent) {
			super();
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuVisibility(),
							new ToolBarVisibility());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetVisibility) sheet).refreshMenu();
					outer.setDataChanged(outer.changed);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		/**
		 * Closing is handed to the application frame's closeSheet for this sheet.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}
}
