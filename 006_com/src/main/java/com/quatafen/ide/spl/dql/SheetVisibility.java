/*
 * Edits a visibility definition held in memory as a Visibility object. The left side is a tree of
 * table entries, each with its invisible-field children; the right side is a card panel that shows
 * either a list of all tables (root selected) or the table editor. Tree selection, menu commands,
 * tab switches and saving all first call commitCurrent, which validates the table panel and writes
 * it back into the current TableVisibility; if validation fails, the old selection stays. The
 * root's children are kept in the same order as the visibility's table list, so delete, move and
 * name lookup share indexes between them. Saving writes JSON either to a local file or to a cloud
 * server, and loading metadata or merging other files replaces the visibility and rebuilds the
 * tree.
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
 * 权限定义文件的编辑表单，权限文件为json结构。
 */
public class SheetVisibility extends ISheetDql {
	private static final long serialVersionUID = 1L;

	private MessageManager messageManager = IdeDqlMessage.get();

	/**
	 * Used both as the card name of the list view in cardLayout and as the key showDetail uses to
	 * bring that card forward.
	 */
	private final String sheetListTitle = messageManager.getMessage("sheet.list");

	/**
	 * Read once, when the class is initialised, from the application frame's size at that moment,
	 * so GVDql.appFrame must already exist before this class is first used.
	 */
	public static final int SCREEN_WIDTH = GVDql.appFrame.getWidth();
	public static final int SCREEN_HEIGHT = GVDql.appFrame.getHeight();

	private Visibility visibility;// 权限定义文件对象
	/**
	 * Drives the enabled state of command 4011 in the menu and toolbar, and decides whether
	 * closing asks to save.
	 */
	private boolean dataChanged = false;

	/**
	 * The node whose data the right panel shows. For table and field nodes, commitCurrent writes
	 * the table panel back into this node's TableVisibility before the selection moves.
	 */
	private DqlTreeNode currentNode = null;
	private final byte rootType = 0;
	private final String visibleTabTitle = GCDql.TITLE_TABLE_VISIBLE;
	private JTabbedPane tabbedPane = new JTabbedPane();
	// 可视tab为splitPane，左侧tree，右侧cards，
	// listView是root下的列表，table是visibilityList中的内容，
	private JSplitPane splitPane = new JSplitPane();
	private TableVisibilityTree tree = new TableVisibilityTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetVisibility.this.setDataChanged(true);
		}

		// Selecting a field node (type 2) whose table, or a sibling field, is already current
		// skips the child rebuild. refreshChildren would replace every field node under that
		// table, including the one just clicked, so it would no longer be in the tree. Example:
		// current node is table A and the user clicks a field under A, so refreshNode becomes
		// false.
		public void selectNode(DqlTreeNode node, TreePath path) {
			DqlTreeNode pNode = null;
			boolean refreshNode = true;
			if (currentNode != null) {
				switch (node.getType()) {
				case 2:
					pNode = (DqlTreeNode) node.getParent();
					if ((currentNode == pNode) || (currentNode.getParent() == pNode)) {
						refreshNode = false;
					}
					break;
				}
			}
			// On invalid panel data commitCurrent has already reselected the old path, so
			// returning here keeps the user on the node they were editing.
			if (!commitCurrent(refreshNode)) {
				return;
			}
			tree.setSelectionPath(path);
			currentNode = node;
			showDetail(node);
		}

		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			PopupVisibility pop = new PopupVisibility();
			return pop.getPopupMenu(node);
		}
	};

	// root下的列表，选中某一行时定位到对应节点
	private ListView listView = new ListView() {
		private static final long serialVersionUID = 1L;

		// Rows of the list are TableVisibility objects; the matching tree node is found through
		// its position in the visibility's table list.
		public void select(Object o) {
			TableVisibility tv = (TableVisibility) o;
			DqlTreeNode node = findNodeByName(tv.getName());
			showNode(node);
		}
	};

	// table
	private PanelTableVisibility tablePanel = new PanelTableVisibility() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			SheetVisibility.this.setDataChanged(true);
		}

		// Acts only when the current node is a table node (type 1): it renames the node's label
		// and its TableVisibility. If that object is no longer in the list, it is appended at the
		// end. Always returns true.
		public boolean changeTableName() {
			String tn = getTableVisibility().getName();
			TableVisibility t = null;
			List<TableVisibility> tvl = visibility.getTableVisibilityList();
			switch (currentNode.getType()) {
			case 1:
				if (tablePanel.getTableVisibility() != null) {
					currentNode.setDispName(tn);
				}
				t = (TableVisibility) currentNode.getUserObject();
				if (t != null) {
					int index = tvl.indexOf(t);
					t.setName(tn);
					if (index > -1) {
						tvl.set(index, t);
					} else {
						tvl.add(t);
					}
					currentNode.setUserObject(t);
				}
				break;
			}
			// Puts the (possibly same) list back into the visibility so the object and the tree
			// stay in step.
			visibility.setTableVisibilityList(tvl);
			tree.repaint();
			return true;
		}
	};
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	/**
	 * Set while the listener itself forces tab 0 back, so the nested change event only records the
	 * tab instead of committing again.
	 */
	private boolean ignoreTabChange = false;
	/**
	 * Index of the tab shown before the current change; only leaving tab 0 needs a commit, because
	 * only that tab edits data.
	 */
	private int lastTab = 0;
	private LogicMetaData logicMetaData;
	/** 检查逻辑元数据时使用的上下文 */
	private Context context = new Context();
	/**
	 * Remembered between runs of the load-metadata dialog so the user's last choice is offered
	 * again.
	 */
	private boolean deleteNotExist = true;
	/**
	 * Last conflict choice in mergeFile: 0 replaces the existing same-named table, 2 inserts the
	 * incoming one under a new name right after it, and any other value (1 by default) keeps the
	 * existing table and drops the incoming one.
	 */
	private byte mergeType = 1;
	/**
	 * When true, later name clashes reuse mergeType without showing the dialog; merge resets it at
	 * the start of each run.
	 */
	private boolean mergeAll = false;

	/**
	 * Getter method for the attribute visibility
	 * 
	 * @return the visibility
	 */
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * 用权限对象创建Sheet
	 * 
	 */
	public SheetVisibility(String filePath, Visibility vis) throws Exception {
		// initComponents must run before showRoot, because it gives the tree the table list whose
		// root showRoot then selects and lists.
		super(filePath);
		this.filePath = filePath;
		this.visibility = vis;
		setTitle(this.filePath);
		initComponents();
		showRoot();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	/**
	 * 从文件流中创建Sheet
	 * 
	 * @param filePath String
	 * @param in InputStream
	 * @throws Exception
	 */
	public SheetVisibility(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// The stream must yield a Visibility, since initComponents reads its table list straight
		// away.
		this.visibility = IOUtil.readVisibility(in);
		setTitle(filePath);
		initComponents();
		showRoot();
		tabbedPane.setMinimumSize(new Dimension(0, 0));
	}

	public void resetEnv() {
	}

	private void showRoot() {
		DqlTreeNode root = (DqlTreeNode) tree.getModel().getRoot();
		showNode(root);
	}

	/**
	 * 初始化界面组件
	 */
	private void initComponents() {
		tabbedPane.add(visibleTabTitle, splitPane);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9);
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// Places the divider at one fifth of the application frame's width; a 1000-pixel frame
		// gives 200.
		splitPane.setDividerLocation((int) (SheetVisibility.SCREEN_WIDTH * 0.2));

		getContentPane().add(tabbedPane, BorderLayout.CENTER);

		splitPane.add(new JScrollPane(tree), JSplitPane.LEFT);
		splitPane.add(cardPanel, JSplitPane.RIGHT);

		// The two cards are shown by name from showDetail: the table list for the root and the
		// table panel for table or field nodes.
		cardPanel.add(sheetListTitle, new JScrollPane(listView));
		cardPanel.add(GCDql.TITLE_TABLE, tablePanel);

		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tab = tabbedPane.getSelectedIndex();
				if (ignoreTabChange) {
					lastTab = tab;
					return;
				}

				// Leaving tab 0 with invalid data switches straight back to tab 0, with
				// ignoreTabChange set so the nested event does not try to commit a second time.
				if ((lastTab == 0) && !commitCurrent()) {
					ignoreTabChange = true;
					tabbedPane.setSelectedIndex(0);
					ignoreTabChange = false;
					return;
				}
				lastTab = tab;
				refreshMenu();
			}

		});

		// 添加窗口监听器
		addInternalFrameListener(new FrameListener(this));

		// Closing goes through FrameListener, which asks the main frame to close the sheet; that
		// path ends in close() and its save prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		tree.setTableVisibilityList(visibility.getTableVisibilityList());
	}

	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * 文件另存时filePath会改变
	 * 
	 * @return boolean 是否保存成功
	 */
	public boolean save() {
		// Commits pending panel edits first; if they are invalid, nothing is written and the sheet
		// stays marked as changed.
		if (!prepareSave()) {
			return false;
		}
		// A new sheet, or a path whose name does not end in gvsb (checked without regard to case),
		// goes through saveAs, which picks a local path and calls save again.
		if (GMDql.isNewGrid(filePath, GCDql.NEW_VISIBILITY) || !filePath.toLowerCase().endsWith("gvsb")) {
			return saveAs();
		}

		if (type == 1) {
			// A cloud path has the form server:file. For example "srv:\a\b.gvsb" gives the server
			// "srv" and, after backslashes become slashes and the leading slash is dropped, the
			// file name "a/b.gvsb".
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (!StringUtils.isValidString(serverName)) {
				return false;
			}
			String fileName = filePath.substring(filePath.indexOf(':') + 1).replaceAll("\\\\", "/");
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				JsonUtils.writeJsonToStream(out, visibility.toJsonString());
				if (type != 1) {
					return false;
				}
				ICloudClientDql cloud = FileTree.getCloud(serverName);
				// With no client registered for that server, nothing is written and the changed
				// flag stays set.
				if (cloud == null) {
					return false;
				}
				cloud.save(fileName, out.toByteArray(), (byte) 1);
				setDataChanged(false);
			} catch (Exception e) {
				GMDql.showException(GV.appFrame, e);
				return false;
			}
			return true;
		}
		try {
			File f = new File(filePath);
			// An existing read-only file is reported and left alone, before any backup or delete
			// happens.
			if (f.exists()) {
				if (!f.canWrite()) {
					String msg = IdeDqlMessage.get().getMessage("public.readonly", f.getName());
					JOptionPane.showMessageDialog(GVDql.appFrame, msg);
					return false;
				}
			}
			// Any old backup is deleted, then the current file is renamed to the .bak name; after
			// that rename the original path no longer exists, so the delete below does nothing.
			if (ConfigOptions.bAutoBackup) {
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				f.renameTo(fb);
			}
			// Without a backup, the existing file is removed before IOUtil writes the new content
			// to the same path.
			if (f.exists() && f.isFile()) {
				f.delete();
			}
			IOUtil.writeVisibility(filePath, visibility);
			GVDql.appMenu.refreshRecentFile(filePath);
			setDataChanged(false);
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
			return false;
		}
		return true;
	}

	/**
	 * If a field node is current, committing rebuilds its table's field nodes and detaches it, so
	 * the selection is moved to the parent table node and that table is shown again.
	 */
	private boolean prepareSave() {
		if (currentNode != null) {
			DqlTreeNode pNode = null;
			switch (currentNode.getType()) {
			case 2:
				pNode = (DqlTreeNode) currentNode.getParent();
				break;
			}
			if (!commitCurrent()) {
				return false;
			}
			if (pNode != null) {
				currentNode = pNode;
				tree.setSelectionPath(new TreePath(currentNode.getPath()));
				showDetail(currentNode);
			}
		}
		return true;
	}

	/**
	 * Writes the same JSON as a file save, but to a stream the caller supplies; recent-file
	 * tracking is optional.
	 */
	public boolean saveOutStream(OutputStream os, boolean refreshRecent) throws Exception {
		if (!prepareSave()) {
			return false;
		}
		JsonUtils.writeJsonToStream(os, visibility.toJsonString());
		if (refreshRecent) {
			GVDql.appMenu.refreshRecentFile(filePath);
		}
		setDataChanged(false);
		return true;
	}

	public void refreshMenu() {
		refreshMenu(tabbedPane.getSelectedIndex());
	}

	/**
	 * Besides the menus, this can change currentNode: a current field node is replaced by its
	 * parent table node.
	 */
	public void refreshMenu(int tab) {
		// 增加表的菜单只在第一个tab可用，其余表操作菜单先禁用
		setMenuEnabled(new short[] { 4113 }, tab == 0);
		setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125, 4127 }, false);
		if (tab == 0) {
			if (currentNode != null) {
				switch (currentNode.getType()) {
				case 0:
					break;
				case 1:
				case 2:
					// 字段节点时转到所属表节点，菜单不可用
					boolean enabled;
					if (currentNode.getType() == 2) {
						currentNode = (DqlTreeNode) currentNode.getParent();
						enabled = false;
					} else {
						enabled = true;
					}
					// The table commands are enabled for a table node and disabled for a field
					// node.
					setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125, 4127 }, enabled);
				}
				// 重设分隔条位置
				splitPane.setDividerLocation(splitPane.getDividerLocation());
			}
		}
	}

	public boolean saveAs() {
		// The default name comes from the whole path, taken
		// between the last separator and the last dot. For example, "C:\work\a.gvsb" gives "a". If
		// either the separator or the dot is missing, the default name is empty.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		// The dialog offers the gvsb filter, the last used directory and the default name worked
		// out above.
		File saveFile = GMDql.dialogSelectFile(GV.appFrame, "gvsb", GVDql.lastDirectory,
				messageManager.getMessage("public.save"), defaultName);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GVDql.lastDirectory = saveFile.getParent();
		// A chosen name without the extension gets ".gvsb" added in the same folder; for example
		// "report" becomes "report.gvsb".
		if (!sfile.toLowerCase().endsWith("gvsb")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + ".gvsb");
			sfile = saveFile.getAbsolutePath();
		}

		// If the target cannot be used, for example because GMDql refuses it, the save stops and
		// the old path is kept.
		if (!GMDql.canSaveAsFile(sfile)) {
			return false;
		}

		// The new local path is set before save() is called, so save() writes to it.
		changeFileName(filePath, sfile);
		type = TYPE_LOCAL;
		return save();
	}

	/**
	 * Moves every place that shows the path (live menu, frame title, tool window, main title) from
	 * the old name to the new one.
	 */
	public void changeFileName(String oldFile, String newFile) {
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		GVDql.toolWin.changeFileName(this, newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * Also called with the current value when the sheet is activated, so freshly switched menus
	 * show the right save state.
	 */
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
		GVDql.appMenu.setEnable(new short[] { 4011 }, dataChanged);
		GVDql.appTool.setButtonEnabled((short) 4011, dataChanged);
	}

	/**
	 * Returns the prefix followed by the smallest positive number not already used as a name. With
	 * names prefix1 and prefix3, it returns prefix2. Types other than 1 use an empty prefix,
	 * giving plain numbers.
	 */
	private String newName(List objList, byte type) {
		String prefix = "";
		switch (type) {
		case 1:
			prefix = GMDql.trimNameBlank(GCDql.TITLE_TABLE);
			break;
		}
		int index;
		for (index = 1; ListUtils.isExistName(objList, prefix + index); index++) {
		}
		return prefix + index;
	}

	/**
	 * Starts with the table commands off, then turns them on only when a table node is shown. A
	 * field node shows its parent table, with the table commands kept off.
	 */
	private void showDetail(DqlTreeNode node) {
		setMenuEnabled(new short[] { 4113 }, true);
		setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125, 4127 }, false);

		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 0:
			listView.setListData(getNodeData(node));
			cardLayout.show(cardPanel, sheetListTitle);
			break;
		case 1:
		case 2:
			// 字段节点时显示所属表，菜单不可用
			boolean enabled;
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
				enabled = false;
			} else {
				enabled = true;
			}

			TableVisibility table = (TableVisibility) node.getUserObject();
			Vector fields = null;
			// Field names are offered only after metadata has been loaded and holds a table of the
			// same name; otherwise the panel gets null.
			if (logicMetaData != null) {
				Table t = logicMetaData.getTableByName(table.getName());
				if (t != null) {
					List<Field> fl = t.getFieldList();
					fields = new Vector();
					int size = fl.size();
					for (int i = 0; i < size; i++) {
						fields.add(fl.get(i).getName());
					}
				}
			}
			tablePanel.setTableVisibility(table, visibility, fields);

			cardLayout.show(cardPanel, GCDql.TITLE_TABLE);
			setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125, 4127 }, enabled);

			break;
		}

		// 重设分隔条位置
		splitPane.setDividerLocation(splitPane.getDividerLocation());
	}

	/**
	 * 统一设置菜单或者工具栏是否激活
	 * 
	 * @param ids
	 * @param enabled
	 */
	private void setMenuEnabled(short[] ids, boolean enabled) {
		if (GVDql.appMenu != null) {
			GVDql.appMenu.setEnable(ids, enabled);
		}
		if (GVDql.appTool != null && GVDql.appTool instanceof ToolBarVisibility) {
			ToolBarVisibility tool = (ToolBarVisibility) GVDql.appTool;
			tool.setButtonsEnabled(ids, enabled);
		}
	}

	/**
	 * The new table is appended both to the list and as the last root child, which keeps list
	 * indexes equal to child indexes.
	 */
	private boolean addTable() {
		if (!commitCurrent()) {
			return false;
		}
		List<TableVisibility> tvl = visibility.getTableVisibilityList();
		if (tvl == null) {
			tvl = new ArrayList<TableVisibility>();
			visibility.setTableVisibilityList(tvl);
		}

		TableVisibility tv = new TableVisibility();
		tv.setName(newName(tvl, (byte) 1));
		tvl.add(tv);

		DqlTreeNode node = new DqlTreeNode(tv, (byte) 1);
		node.setDispName(tv.getName());

		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		root.add(node);
		treeModel.nodeStructureChanged(root);
		showNode(node);
		// After showNode, currentNode is the new table node, so this builds its field children
		// from its invisible-field list.
		refreshChildren(currentNode);
		tree.scrollPathToVisible(new TreePath(currentNode.getPath()));

		setDataChanged(true);
		return true;
	}

	/**
	 * Unlike the tree's selectNode, this does no commit; callers commit first or have just
	 * replaced the data.
	 */
	private void showNode(DqlTreeNode node) {
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath();
		tree.setSelectionPath(new TreePath(path));
		currentNode = node;
		showDetail(node);
	}

	/**
	 * Only a table node can be deleted; for any other node type, index stays -1 and the method
	 * returns false without asking. After the delete, the previous sibling is selected: removing
	 * index 3 of 5 selects index 2, removing index 0 selects the new first table, and an empty
	 * list selects the root.
	 */
	private boolean deleteTable() {
		int newIndex = -1;
		int index = -1;
		switch (currentNode.getType()) {
		case 1:
			List<TableVisibility> tvl = visibility.getTableVisibilityList();
			if (currentNode.getType() == 1) {
				TableVisibility tv = (TableVisibility) currentNode.getUserObject();
				index = tvl.indexOf(tv);
			} else {
				index = listView.getSelectedIndex();
			}
			if (index < 0) {
				return false;
			}
			int option = JOptionPane.showOptionDialog(GVDql.appFrame,
					messageManager.getMessage("sheetvisibility.querydeletetable"), messageManager.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}
			tvl.remove(index);
			if (tvl.size() != 0) {
				newIndex = (index == 0) ? 0 : index - 1;
			}
			break;
		}
		if (index < 0) {
			return false;
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		// Removing the child at the list index works because root children and list entries are
		// kept in the same order.
		root.remove(index);
		treeModel.nodeStructureChanged(root);
		showNode((newIndex == -1) ? root : (DqlTreeNode) root.getChildAt(newIndex));
		setDataChanged(true);
		return true;
	}

	/**
	 * Moves the list entry and the tree node by one place together. DefaultMutableTreeNode.insert
	 * first detaches the node, so inserting at index + 1 after removal leaves it exactly one place
	 * lower. Example: the node at index 2 of 5 ends at index 3.
	 */
	private boolean moveNode(boolean up) {
		if (currentNode == null) {
			return false;
		}
		if (!commitCurrent()) {
			return false;
		}
		List list = visibility.getTableVisibilityList();

		DqlTreeNode pNode = (DqlTreeNode) currentNode.getParent();
		int index = pNode.getIndex(currentNode);
		if (up) {
			if (index == 0) {
				return false;
			}
			ListUtils.moveUp(list, index);
			pNode.insert(currentNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1) {
				return false;
			}
			ListUtils.moveDown(list, index);
			pNode.insert(currentNode, index + 1);
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		treeModel.nodeStructureChanged(pNode);

		setDataChanged(true);
		TreePath path = new TreePath(currentNode.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
		showDetail(currentNode);
		return true;
	}

	/**
	 * Each row command goes to the table panel; the sheet is marked changed only when the panel
	 * reports that the command succeeded.
	 */
	private void executeRowCommand(short cmd) {
		if (currentNode == null) {
			return;
		}
		IPanelDql pl = currentPanel();
		if (pl == null) {
			return;
		}
		switch (cmd) {
		case GCDql.iADD_ROW:
			if (!pl.addRow()) {
				return;
			}
			break;
		case GCDql.iREMOVE_ROW:
			if (!pl.removeRow()) {
				return;
			}
			break;
		case GCDql.iMOVE_ROW_UP:
			if (!pl.rowUp()) {
				return;
			}
			break;
		case GCDql.iMOVE_ROW_DOWN:
			if (!pl.rowDown()) {
				return;
			}
			break;
		}
		setDataChanged(true);
	}

	private IPanelDql currentPanel() {
		return tablePanel;
	}

	/**
	 * Turns a table name into its index in the visibility list and returns the root child at that
	 * index, or null when no table has that name.
	 */
	private DqlTreeNode findNodeByName(String name) {
		DqlTreeNode root = (DqlTreeNode) tree.getModel().getRoot();
		List<TableVisibility> tl = visibility.getTableVisibilityList();
		TableVisibility tv = (TableVisibility) ListUtils.getListItemByName(tl, name);
		int index = tl.indexOf(tv);
		if (index > -1) {
			return (DqlTreeNode) root.getChildAt(index);
		}
		return null;
	}

	/**
	 * 执行菜单命令
	 * 
	 * @param cmd 菜单命令值
	 * @return null
	 */
	public Object executeCmd(short cmd) {
		switch (cmd) {
		case GCDql.iSAVE:
			save();
			break;
		case GCDql.iSAVEAS:
			saveAs();
			break;
		case GCDql.iADD_TABLE:
			addTable();
			break;
		case GCDql.iREMOVE_TABLE:
			deleteTable();
			break;
		case GCDql.iMOVE_NODE_UP:
			moveNode(true);
			break;
		case GCDql.iMOVE_NODE_DOWN:
			moveNode(false);
			break;
		case GCDql.iADD_ROW:
		case GCDql.iREMOVE_ROW:
		case GCDql.iMOVE_ROW_UP:
		case GCDql.iMOVE_ROW_DOWN:
			executeRowCommand(cmd);
			break;
		case GCDql.iLOAD_METADATA:
			loadLmd();
			break;
		case GCDql.iMERGE_VSB:
			merge();
			break;
		default:
			return null;
		}
		return null;
	}

	/**
	 * 设置逻辑元数据
	 * 
	 * @param lmd 对象
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 读取逻辑元数据
	 */
	private void loadLmd() {
		if (!commitCurrent()) {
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
			/** 检查逻辑元数据 */
			List<ErrorData> errors = lmd.prepare(context);
			// Metadata that does not pass prepare is reported with its error list, and the current
			// visibility and metadata are left unchanged.
			if (!lmd.getReady()) {
				GMDql.showException(GV.appFrame, DQLUtil.getErrorString(errors));
				return;
			}
			// The metadata is kept from here on, even if createVisibility then returns null and
			// the visibility stays as it was.
			logicMetaData = lmd;
			deleteNotExist = dll.deleteNotExist();
			Visibility tmp = GMDql.createVisibility(lmd, visibility, deleteNotExist);
			if (tmp == null) {
				return;
			}
			visibility = tmp;
			List<TableVisibility> tvl = visibility.getTableVisibilityList();
			this.tree.setTableVisibilityList(tvl);

			DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
			DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
			showNode(root);
			setDataChanged(true);
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e);
		}
	}

	/**
	 * 合并多个权限文件
	 * 
	 */
	public void merge() {
		if (!commitCurrent()) {
			return;
		}
		File[] files = GMDql.dialogSelectFiles(GV.appFrame, "gvsb");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			mergeAll = false;
			Visibility vsb1 = (Visibility) visibility.deepClone();
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(vsb1, files[i].getAbsolutePath())) {
					return;
				}
			}
			visibility = vsb1;
			setDataChanged(true);
			this.tree.setTableVisibilityList(visibility.getTableVisibilityList());
			showRoot();
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
	}

	/**
	 * 合并权限文件到vsb1中
	 * 
	 * @param vsb1 合并到的权限对象
	 * @param path2 待合并的权限文件
	 * @return boolean 是否合并
	 * @throws Exception
	 */
	private boolean mergeFile(Visibility vsb1, String path2) throws Exception {
		Visibility vsb2 = IOUtil.readVisibility(path2);
		if (vsb2 == null) {
			return true;
		}
		List<TableVisibility> tvl1 = vsb1.getTableVisibilityList();
		List<TableVisibility> tvl2 = vsb2.getTableVisibilityList();
		if (tvl2 == null) {
			return true;
		}

		if (tvl1 == null) {
			vsb1.setTableVisibilityList(tvl2);
			return true;
		}

		int index;
		int size = tvl2.size();
		for (int i = 0; i < size; i++) {
			TableVisibility tv2 = tvl2.get(i);
			String tableName = tv2.getName();
			index = tvl1.indexOf(ListUtils.getListItemByName(tvl1, tableName));
			if (index < 0) {
				tvl1.add(tv2);
			} else {
				// Worked out before any choice is made; it is used only when the choice is 2.
				String newName = newNameFor(vsb1.getTableVisibilityList(), tableName);
				if (!mergeAll) {
					DialogMergeOption dmo = new DialogMergeOption(
							new String[] { GCDql.NEW_VISIBILITY, GCDql.TITLE_TABLE_VISIBLE }, path2, tableName,
							newName);
					dmo.setAll(mergeAll);
					dmo.setType(mergeType);
					dmo.setVisible(true);
					if (dmo.getOption() != JOptionPane.OK_OPTION) {
						return false;
					}
					mergeType = dmo.getMergeType();
					mergeAll = dmo.isAll();
				}
				switch (mergeType) {
				case 0:
					tvl1.set(index, tv2);
					break;
				case 2:
					tv2.setName(newName);
					// The renamed copy goes right after the existing table, so "orders" is
					// followed by "orders_1".
					tvl1.add(index + 1, tv2);
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Appends "_" and the smallest free positive number: with "orders_1" taken, "orders" gives
	 * "orders_2".
	 */
	private String newNameFor(List<TableVisibility> tvl, String tableName) {
		int index;
		for (index = 1; ListUtils.getListItemByName(tvl, tableName + "_" + index) != null; index++) {
		}
		return tableName + "_" + index;
	}

	/**
	 * Yes returns the save result, so a cancelled Save As keeps the sheet open; No discards the
	 * changes; Cancel or closing the dialog returns false.
	 */
	private boolean confirmSaved() {
		boolean saved = true;
		if (dataChanged) {
			String t1 = IdeDqlMessage.get().getMessage("public.querysave", IdeDqlMessage.get().getMessage("public.file"),
					filePath);
			String t2 = IdeDqlMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVDql.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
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
	 * 关闭设计器
	 * 
	 * @return boolean 是否成功
	 */
	public boolean close() {
		boolean closed = confirmSaved();
		if (closed) {
			GMDql.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * Only the root's children are table entries; any other node counts as having none for the
	 * list view.
	 */
	private int childCountOf(DqlTreeNode node) {
		switch (node.getType()) {
		case 0:
			return node.getChildCount();
		}
		return 0;
	}

	private boolean commitCurrent() {
		return commitCurrent(true);
	}

	/**
	 * For table and field nodes, invalid panel data reselects the current node and refuses the
	 * change; valid data is saved into its TableVisibility. When refreshNode is true, the table's
	 * field nodes are then rebuilt from the saved invisible-field list.
	 */
	private boolean commitCurrent(boolean refreshNode) {
		if (currentNode == null) {
			return true;
		}
		TreePath path = new TreePath(currentNode.getPath());
		switch (currentNode.getType()) {
		case 1:
		case 2:
			if (!tablePanel.isValidData()) {
				tree.setSelectionPath(path);
				return false;
			}
			tablePanel.save();
			break;
		}
		if (refreshNode) {
			refreshChildren(currentNode);
		}
		return true;
	}

	/** 刷新表节点下的不可见字段节点 */
	private void refreshChildren(DqlTreeNode node) {
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 1:
		case 2:
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
			}
			if (node == null) {
				return;
			}
			TableVisibility tv = (TableVisibility) node.getUserObject();
			// Every field node is replaced by a new one, so references to the old field nodes no
			// longer point into the tree.
			node.removeAllChildren();

			DqlTreeNode subNode;
			List ifList = tv.getInvisibleFieldList();
			if (ifList != null) {
				for (int i = 0; i < ifList.size(); i++) {
					subNode = new DqlTreeNode(ifList.get(i), (byte) 2);
					node.add(subNode);
				}
			}
			if (tree == null)
				return;
			DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
			if (treeModel != null)
				treeModel.nodeStructureChanged(node);
			break;
		}
	}

	/**
	 * Builds the list view rows for the root. The array is sized by the root's child count and
	 * filled from the table list by index, which relies on there being one child per list entry;
	 * another folder name yields an array of nulls.
	 */
	private Object[] getNodeData(DqlTreeNode node) {
		if ((node != null) && (node.getType() == 0)) {
			String folder = (String) node.getUserObject();
			int count = childCountOf(node);
			Object[] data = new Object[count];
			if (folder.equals(GCDql.TITLE_TABLE_VISIBLE)) {
				List<TableVisibility> list = visibility.getTableVisibilityList();
				if (list == null) {
					return null;
				}

				for (int i = 0; i < list.size(); i++) {
					TableVisibility tv = list.get(i);
					data[i] = tv;
				}
			}
			return data;
		}
		return null;
	}

	public JPanel getContainPanel() {
		return (JPanel) getContentPane();
	}

	/**
	 * Makes this the active sheet, swaps in this sheet's menu and toolbar, and then reapplies the
	 * menu and save states to those new components.
	 */
	public void sheetActivated() {
		GVDql.activeSheet = this;
		// 切换menu
		GVDql.getDQL().switchMenu(new MenuVisibility(), new ToolBarVisibility());
		GVDql.appMenu.addLiveMenu(getSheetTitle());
		refreshMenu();
		setDataChanged(dataChanged);
		GVDql.getDQL().resetTitle();
		GVDql.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return close();
	}

	class Listener extends InternalFrameAdapter {
		ISheetDql sheet;

		public Listener(SheetVisibility parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					// 切换menu
					GVDql.getDQL().switchMenu(new MenuVisibility(), new ToolBarVisibility());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetVisibility) sheet).refreshMenu();
					setDataChanged(dataChanged);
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
	 * The listener actually registered in initComponents. Activation work is deferred with
	 * invokeLater, so it runs after the current event, and a closing request is handed to the main
	 * frame.
	 */
	class FrameListener extends javax.swing.event.InternalFrameAdapter {
		ISheetDql sheet;
		final SheetVisibility owner;

		public FrameListener(SheetVisibility parent) {
			owner = SheetVisibility.this;
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					// 切换menu
					GVDql.getDQL().switchMenu(new MenuVisibility(), new ToolBarVisibility());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetVisibility) sheet).refreshMenu();
					owner.setDataChanged(owner.dataChanged);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}
}
