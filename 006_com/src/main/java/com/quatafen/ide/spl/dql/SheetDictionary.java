/*
 * Edits a logical dictionary (tables with their data fields, dimension tables and business
 * classes) in an internal frame with three tabs. The table tab pairs a tree of table nodes and
 * field nodes with a card panel that shows either a table list or the selected table's editor; the
 * other two tabs are editor panels. Edits stay in the panels until checkCurrent or validatePanels
 * validates them and writes them back into the shared dictionary, so every save, tab change, table
 * command, import and merge runs that check first. The tree's top-level children are kept in the
 * same order as the dictionary's table list, because deletion and lookup map between them by
 * index. Saving writes the dictionary to a local file, to an output stream, or as JSON to a cloud
 * client when the path is prefixed with a server name.
 */
package com.quatafen.ide.spl.dql;

import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.query.metadata.ClassItem;
import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.DimItem;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.IPanelDql;
import com.quatafen.ide.spl.dql.base.ListUtils;
import com.quatafen.ide.spl.dql.base.ListView;
import com.quatafen.ide.spl.dql.base.PanelClassItem;
import com.quatafen.ide.spl.dql.base.PanelDimItem;
import com.quatafen.ide.spl.dql.base.PanelTableItem;
import com.quatafen.ide.spl.dql.base.TableItemTree;
import com.quatafen.ide.spl.dql.dialog.DialogLoadLmd;
import com.quatafen.ide.spl.dql.dialog.DialogMergeOption;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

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
 * Description: 用于编辑逻辑字典的EditPanel
 * 
 */
public class SheetDictionary extends ISheetDql {

	private static final long serialVersionUID = 1L;
	// 资源信息
	private MessageManager messages = IdeDqlMessage.get();
	/**
	 * Key of the card that shows the list of all tables; the same string must be used when adding
	 * and when showing that card.
	 */
	private final String listTitle = messages.getMessage("sheet.list");

	/**
	 * Both sizes are read from the application frame once, when the class is initialised, and do
	 * not follow later frame resizes.
	 */
	public static final int SCREEN_WIDTH = GVDql.appFrame.getWidth();
	public static final int SCREEN_HEIGHT = GVDql.appFrame.getHeight();

	/**
	 * The model being edited; import and merge replace this reference with a new dictionary, so
	 * other code must not keep the old reference.
	 */
	private Dictionary dictionary; // 数据字典信息

	private boolean dataChanged = false; // 数据是否有变化
	/**
	 * Tree node whose details are shown in the table tab: a folder node (type 0), a table node
	 * (type 1, user object TableItem) or a field node (type 2, user object DataItem, child of a
	 * table node).
	 */
	private DqlTreeNode currentNode = null;

	// 左树与右边区域的分隔面板
	private JSplitPane splitPane = new JSplitPane();
	// 左树
	private TableItemTree tableTree = new TableItemTree() {
		private static final long serialVersionUID = 1L;

		/**
		 * 目录树或表等数据变化
		 */
		public void dataChanged() {
			setDataChanged(true);
		}

		// When a field node is picked under the table that is already current, or beside the
		// current field node, refresh is turned off so checkCurrent does not rebuild that table's
		// field nodes; a rebuild would replace the nodes that selectPath points to.
		public void selectNode(DqlTreeNode selectNode, TreePath selectPath) {
			DqlTreeNode pNode = null;
			boolean refresh = true;
			if (currentNode != null) {
				// 检查先前是否已经保存
				switch (selectNode.getType()) {
				case 2:
					pNode = (DqlTreeNode) selectNode.getParent();
					if (currentNode == pNode
							|| currentNode.getParent() == pNode) {
						refresh = false;
					}
					break;
				default:
					break;
				}
			}
			// Validates and stores the pending edits of the current node; if they are invalid the
			// selection stays where it was and the new node is not shown.
			boolean anotherNode = checkCurrent(refresh);
			if (!anotherNode)
				return;
			tableTree.setSelectionPath(selectPath);
			currentNode = selectNode;
			showNodeDetail(selectNode);
		}

		public JPopupMenu getPopupMenu(DqlTreeNode clickNode) {
			PopupDictionary pop = new PopupDictionary();
			return pop.getPopupMenu(clickNode);
		}
	};

	// 中列表区
	private ListView tableListView = new ListView() {
		private static final long serialVersionUID = 1L;

		// Clicking a table in the list selects the matching tree node, which then runs the normal
		// validate-and-show path.
		public void select(Object selectItem) {
			// 选择表
			TableItem ti = (TableItem) selectItem;
			DqlTreeNode node = findTableNode(ti.getName());
			selectTreeNode(node);
		}
	};
	/**
	 * Tab indices follow the order in which initLayout adds the tabs: tables, dimension tables,
	 * business classes.
	 */
	private final byte tabTable = 0;
	private byte tabDim = 1, tabClass = 2;

	// 标签页
	private JTabbedPane tabbedPane = new JTabbedPane();
	// 表
	private PanelTableItem tablePanel = new PanelTableItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectActiveTab() {
			tabbedPane.setSelectedIndex(0);
		}

		// Renames the table that is being edited. For a table node it renames that node; for a
		// field node it renames the parent table. The TableItem is updated in place, added to the
		// dictionary list if it is missing, and its node's structure is refreshed.
		public boolean changeTableName() {
			String tn = getTableName();
			String oldName = null;
			TableItem t = null;
			List<TableItem> tl = dictionary.getTableItemList();
			// Any other node type changes nothing here but still writes the list back and
			// repaints, and the method returns true in every case.
			switch (currentNode.getType()) {
			case 1:
				oldName = currentNode.getName();
				currentNode.setDispName(tn);
				t = (TableItem) currentNode.getUserObject();
				if (t != null) {
					int index = tl.indexOf(t);
					t.setName(tn);
					if (index > -1) {
						tl.set(index, t);
					} else {
						tl.add(t);
					}
					currentNode.setUserObject(t);
					refreshTableNode(currentNode);
				}
				break;
			// A field node is being edited, so the name change applies to its parent table node.
			case 2:
				DqlTreeNode parent = (DqlTreeNode) currentNode.getParent();
				oldName = parent.getName();
				parent.setDispName(tn);
				t = (TableItem) parent.getUserObject();
				if (t != null) {
					int pIndex = tl.indexOf(t);
					t.setName(tn);
					parent.setUserObject(t);
					if (pIndex < 0) {
						tl.add(t);
					}
					refreshTableNode(parent);
				}
				break;
			default:
				break;
			}
			dictionary.setTableItemList(tl);
			tableTree.repaint();
			return true;
		}
	};
	// 维表
	private PanelDimItem dimPanel = new PanelDimItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectActiveTab() {
			tabbedPane.setSelectedIndex(tabDim);
		}
	};
	// 业务
	private PanelClassItem classPanel = new PanelClassItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectActiveTab() {
			tabbedPane.setSelectedIndex(tabClass);
		}
	};
	// 列表框区域
	private CardLayout cardLayout = new CardLayout();
	/**
	 * Holds two cards: the scrollable table list under listTitle and the table editor under
	 * GCDql.TITLE_TABLE_ITEM.
	 */
	private JPanel cardPanel = new JPanel(cardLayout);
	private Context context = new Context();
	/**
	 * Last choice from the metadata import dialog, offered again the next time that dialog opens.
	 */
	private boolean deleteNotExist = true;

	/**
	 * 合并类型。如果字典内包括的名称已经存在，如何进行处理？
	 */
	private byte mergeTableType = 1, mergeDimType = 1, mergeClassType = 1;
	/**
	 * 是否对所有名称执行相同的合并类型
	 */
	private boolean mergeAllTables = false;
	/**
	 * The three merge types start at 1, which the merge switches treat as keeping the existing
	 * item. The "all" flags are reset at the start of every merge command, while the chosen types
	 * carry over as dialog defaults to later merges.
	 */
	private boolean mergeAllDims = false;
	private boolean mergeAllClasses = false;

	// 表示当前的TAB，因为点击时TAB切换标志还在切换前的TAB，所以需要切换直接判断这个标志应当切换到的TAB
	private boolean tabSwitching = false;
	/**
	 * Tab that was active before the latest change; the change listener needs it because the
	 * selected index already points to the new tab when the event arrives.
	 */
	private int currentTab = 0;

	/**
	 * 含参数的构造方法
	 * 
	 * @param filePath
	 *            路径
	 * @param dict
	 *            逻辑字典
	 */
	public SheetDictionary(String filePath, Dictionary dict) throws Exception {
		// Uses the given dictionary object directly, so edits made in this sheet change that same
		// object.
		super(filePath);
		this.filePath = filePath;
		dictionary = dict;
		setTitle(this.filePath);
		initLayout();
		selectRootNode();
	}

	public SheetDictionary(String filePath, InputStream is) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// Reads the dictionary from the stream before initLayout, because initLayout fills the
		// tree and panels from it.
		dictionary = IOUtil.readDictionary(is);
		setTitle(this.filePath);
		initLayout();
		selectRootNode();
	}

	public void resetEnv() {
	}

	/**
	 * Selecting the root shows the folder card with the table list and sets currentNode to the
	 * root.
	 */
	private void selectRootNode() {
		// 选择根节点
		DqlTreeNode root = (DqlTreeNode) tableTree.getModel().getRoot();
		selectTreeNode(root);
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9); // 中间分隔条的粗细为9象素
		splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT); // 是否拖动横线还是竖线
		// The divider starts at one fifth of the frame width; for example, a frame 1000 pixels
		// wide puts the tree divider at 200.
		splitPane.setDividerLocation((int) (SCREEN_WIDTH * 0.2));
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		splitPane.add(new JScrollPane(tableTree), JSplitPane.LEFT);
		splitPane.add(cardPanel, JSplitPane.RIGHT);

		// The table list card is added first, so CardLayout shows it until a table node is
		// selected.
		cardPanel.add(listTitle, new JScrollPane(tableListView));

		// Panel用于选择字段。
		cardPanel.add(GCDql.TITLE_TABLE_ITEM, tablePanel);

		tabbedPane.add(GCDql.TITLE_TABLE_ITEM, splitPane);
		tabbedPane.add(GCDql.TITLE_DIM_ITEM, dimPanel);
		tabbedPane.add(GCDql.TITLE_CLASS_ITEM, classPanel);

		// Sheet激活与关闭
		addInternalFrameListener(new SheetListener(this));
		// Closing is handled by the SheetListener, which routes the request to the application
		// frame so unsaved changes can be confirmed first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// 初始化树和各页的内容
		tableTree.setTableItemList(dictionary.getTableItemList());
		// The dimension panel's drop-down choices come from fields derived from the whole
		// dictionary, so they are rebuilt whenever tables may have changed.
		dimPanel.setDimItemList(dictionary.getDimItemList());
		dimPanel.setDropDownFields(GMDql.getDictFieldsMap(dictionary));
		classPanel.setClassItemList(dictionary.getClassItemList(),
				dictionary.getTableItemList(), dictionary.getDimItemList());

		// Any tab change that is not programmatic validates the tab being left. If that is the
		// table tab and validation fails, the tab is forced back to tables, and the tabSwitching
		// guard keeps that forced change from being validated again.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tab = tabbedPane.getSelectedIndex();
				// 表格与树之间通过点击切换，如果当前不能切换需要还按原先的方式处理，不要设置菜单等
				if (tabSwitching) {
					// A programmatic switch only records the new tab; it skips validation and the
					// menu refresh.
					currentTab = tab;
					return;
				}
				// 当前表信息校验不通过时，回到表页
				if (currentTab == tabTable && !checkCurrent()) {
					// Returning to the table tab fires this listener again; the flag makes that
					// nested call only update currentTab.
					tabSwitching = true;
					tabbedPane.setSelectedIndex(tabTable);
					tabSwitching = false;
					return;
				}
				// Entering the dimension tab rebuilds the field choices, since table edits may
				// have added, removed or renamed fields.
				if (tab == tabDim) {
					dimPanel.setDropDownFields(GMDql
							.getDictFieldsMap(dictionary));
				} else if (tab == tabClass) {
					// 对维表加上处理。
					dictionary.setDimItemList(dimPanel.getDimItemList());
					// Entering the class tab passes the dimension panel's current list, so the
					// class panel sees dimension edits that have not been saved yet.
					classPanel.setClassItemList(
							dictionary.getClassItemList(), dictionary
									.getTableItemList(), dimPanel
									.getDimItemList());
				}
				currentTab = tab;
				refreshMenu();
			}
		});
	}

	/**
	 * 获取界面可见的名称
	 * 
	 * @return
	 */
	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * 保存文件。
	 */
	public boolean save() {
		// Panel edits must be validated and copied into the dictionary before anything is written.
		if (!validatePanels()) {
			return false;
		}

		// New, unnamed sheets and paths without the dictionary extension go through saveAs, which
		// picks a local file and then calls this method again.
		if (!GMDql.isNewGrid(filePath, GCDql.NEW_DICTIONARY)
				&& filePath.toLowerCase().endsWith("gdct")) {
			// With type 1 the path has the form "server:file"; for example, "srv:\dir\a.gdct"
			// gives server "srv" and file name "dir/a.gdct" after backslashes are turned into
			// slashes and the leading slash is removed.
			if (type == 1) {
				// A path without ':' makes indexOf return -1, and substring then throws before the
				// try block is reached.
				String serverName = filePath
						.substring(0, filePath.indexOf(':'));
				if (!StringUtils.isValidString(serverName)) {
					return false;
				}
				String fileName = filePath.substring(filePath.indexOf(':') + 1)
						.replaceAll("\\\\", "/");
				if (fileName.startsWith("/")) {
					fileName = fileName.substring(1);
				}
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					JsonUtils.writeJsonToStream(out, dictionary.toJsonString());
					if (type == 1) {
						ICloudClientDql cloud = FileTree.getCloud(serverName);
						if (cloud == null) {
							return false;
						}
						// The cloud client receives the dictionary as JSON bytes held in memory,
						// not a file on disk.
						cloud.save(fileName, out.toByteArray(), (byte) 1);
					} else {
						return false;
					}
					setDataChanged(false);
					return true;
				} catch (Exception e) {
					GMDql.showException(GV.appFrame, e);
					return false;
				}
			}
			// Local save; also reached when saveAs has set the type to local.
			try {
				File fi = new File(filePath);
				if (fi.exists() && !fi.canWrite()) {
					String msg = IdeDqlMessage.get().getMessage(
							"public.readonly", fi.getName());
					JOptionPane.showMessageDialog(GVDql.appFrame, msg);
					return false;
				}
				// With auto-backup on, any earlier .bak file is deleted and the current file is
				// renamed to it, so one previous version is kept.
				if (ConfigOptions.bAutoBackup) {
					String saveFile = filePath + ".bak";
					File fb = new File(saveFile);
					fb.delete();
					fi.renameTo(fb);
				}
				// Removes the old file if it was not renamed to the backup, so the dictionary is
				// written to a fresh file.
				if (fi.exists() && fi.isFile()) {
					fi.delete();
				}

				// Marks the sheet clean only after the write succeeds; an exception leaves the
				// changed flag set.
				IOUtil.writeDictionary(filePath, dictionary);
				GVDql.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GMDql.showException(GV.appFrame, ex);
				return false;
			}
		} else {
			// saveAs calls save again after switching to a local .gdct path, so this branch is not
			// taken a second time.
			return saveAs();
		}
	}

	/**
	 * Validates all three tabs and copies their data into the dictionary. The first invalid tab is
	 * brought to the front and false is returned. Only the table tab's check depends on the
	 * selected tab; the dimension and class panels are always checked.
	 */
	private boolean validatePanels() {
		// 是否要保存/验证数据
		switch (tabbedPane.getSelectedIndex()) {
		case 0:
			// For a field node the parent table is remembered first, because after a successful
			// check the table node becomes current again and its editor is shown.
			if (currentNode != null) {
				// 保存当前所作的修改
				DqlTreeNode pNode = null;
				switch (currentNode.getType()) {
				case 2:
					pNode = (DqlTreeNode) currentNode.getParent();
					break;
				default:
					break;
				}
				// checkCurrent checks the tab recorded in currentTab, which matches the selected
				// tab whenever no tab switch is in progress.
				if (!checkCurrent()) {
					switchTab(tabTable);
					return false;
				}
				// Moves the selection from a field node to its table so that the next save or edit
				// starts from a table node.
				if (pNode != null) {
					currentNode = pNode;
					tableTree.setSelectionPath(new TreePath(currentNode
							.getPath()));
					showNodeDetail(currentNode);
				}
			}
			break;
		default:
			break;
		}

		// The dimension list is copied into the dictionary before the class panel is checked,
		// since classes may refer to dimension tables.
		if (!dimPanel.isValidData()) {
			switchTab(tabDim);
			return false;
		}
		dictionary.setDimItemList(dimPanel.getDimItemList());

		if (!classPanel.isValidData()) {
			switchTab(tabClass);
			return false;
		}
		dictionary.setClassItemList(classPanel.getClassItemList());
		return true;
	}

	/**
	 * Uses the same validation as save but writes JSON to the caller's stream. The stream is not
	 * closed here, and the sheet's path is not changed.
	 */
	public boolean saveOutStream(OutputStream os, boolean refreshRecent)
			throws Exception {
		if (!validatePanels()) {
			return false;
		}
		JsonUtils.writeJsonToStream(os, dictionary.toJsonString());
		if (refreshRecent) {
			GVDql.appMenu.refreshRecentFile(filePath);
		}
		setDataChanged(false);
		return true;
	}

	/**
	 * Selects a tab without running the validating change listener. The finally block clears the
	 * guard even if selection throws, so later user tab changes are still validated.
	 */
	private void switchTab(byte tab) {
		if (tabbedPane.getSelectedIndex() == tab) {
			return;
		}
		try {
			tabSwitching = true;
			tabbedPane.setSelectedIndex(tab);
		} finally {
			tabSwitching = false;
		}
	}

	/**
	 * 用于刷新各个向的菜单，都控制为FALSE,然后各自再根据不同的选择进行设计
	 */
	public void refreshMenu() {
		// Enables or disables the table commands by their IDs: on the table tab only a table node
		// enables the table and row commands; the other two tabs disable the table commands and
		// enable the row commands.
		int tab = tabbedPane.getSelectedIndex();
		if (tab == 0) {
			// 新建表可用，表和字段的其他操作先禁用
			setMenuEnabled(new short[] { 4113 }, true);
			setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125,
					4127 }, false);
			if (currentNode != null) {
				switch (currentNode.getType()) {
				case 2:
				case 1:
					boolean enabled;
					if (currentNode.getType() == 2) {
						currentNode = (DqlTreeNode) currentNode.getParent();
						enabled = false;
					} else {
						enabled = true;
					}
					setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123,
							4125, 4127 }, enabled);
					break;
				default:
					break;
				}
				// Setting the divider to its current location makes the split pane lay out again
				// after the right-hand card changes.
				splitPane.setDividerLocation(splitPane.getDividerLocation());
			}
		} else if (tab == tabDim || tab == tabClass) {
			// 维表和业务页只能进行行操作
			setMenuEnabled(new short[] { 4113, 4115, 4119, 4120 }, false);
			setMenuEnabled(new short[] { 4121, 4123, 4125, 4127 }, true);
		}
	}

	/**
	 * 另存为
	 */
	public boolean saveAs() {
		// 获取文件名中文件名部分
		StringTokenizer st = new StringTokenizer(filePath, "");
		// StringTokenizer with an empty delimiter set returns the whole path as one token, so
		// defaultName stays the full path unless the path is empty.
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		// 提取文件名
		int slash = defaultName.lastIndexOf(File.separator);
		// The suggested name is the part between the last separator and the last dot; for example,
		// "/data/demo.gdct" with "/" as separator gives "demo", and a path with no dot after the
		// separator gives an empty name.
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else
			defaultName = "";

		// 调用窗口选择保存文件
		File saveFile = GMDql.dialogSelectFile(GV.appFrame, "gdct",
				GVDql.lastDirectory, messages.getMessage("public.save"),
				defaultName);
		// A null file means the dialog was cancelled, so nothing is saved.
		if (saveFile == null)
			return false;
		String savePath = saveFile.getAbsolutePath();
		GVDql.lastDirectory = saveFile.getParent();
		// Adds the .gdct extension when it is missing, so "report" is saved as "report.gdct" and
		// save() then takes the file branch.
		if (!savePath.toLowerCase().endsWith("gdct")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName()
					+ ".gdct");
			savePath = saveFile.getAbsolutePath();
		}
		if (!GMDql.canSaveAsFile(savePath))
			return false;
		// The path is changed and the sheet made local first so that save() writes to the new file.
		changeFileName(filePath, savePath);
		type = TYPE_LOCAL;
		return save();
	}

	/**
	 * 为另存为而改变文件名所做的相关修改
	 * 
	 * @param newFile
	 */
	public void changeFileName(String oldFile, String newFile) {
		// Moves the window menu entry and the tool window entry from the old path to the new one
		// and changes the title, so they show the sheet's current path.
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		GVDql.toolWin.changeFileName(this, newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * 设置数据是否已被改变，并刷新保存菜单和按钮的状态。
	 * 
	 * @param changed
	 *            boolean
	 */
	public void setDataChanged(boolean changed) {
		// Showing the dirty state in the menu and toolbar is the only visible sign of unsaved
		// changes; confirmSaveIfChanged relies on this flag when the sheet closes.
		dataChanged = changed;
		GVDql.appMenu.setEnable(new short[] { 4011 }, dataChanged);
		GVDql.appTool.setButtonEnabled((short) 4011, dataChanged);
	}

	/**
	 * 获取指定列表下一个新的名称序号
	 * 
	 * @param objList
	 * @param type
	 *            类型
	 * @return
	 */
	private String newItemName(List objList, byte type) {
		// Only type 1 (tables) has a prefix; any other type yields plain numbers.
		String prefix = "";
		switch (type) {
		case 1:
			prefix = GMDql.trimNameBlank(GCDql.TITLE_TABLE_ITEM);
			break;
		default:
			break;
		}
		// Tries 1, 2, 3 … and returns the first free name; for example, with prefix "Table" and
		// "Table1" and "Table2" taken, the result is "Table3".
		int index = 1;
		while (true) {
			if (!ListUtils.isExistName(objList, prefix + index)) {
				break;
			}
			index++;
		}
		return prefix + index;
	}

	/**
	 * 显示节点属性
	 * 
	 * @param node
	 */
	private void showNodeDetail(DqlTreeNode node) {
		// 根据节点类型选择CARD
		setMenuEnabled(new short[] { 4113 }, true);
		setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125, 4127 },
				false);
		// A null node only resets the menus.
		if (node == null)
			return;
		// A folder node shows the list card, and a table or field node shows the editor of the
		// table. A field node is first replaced by its parent table, and its table commands stay
		// disabled.
		switch (node.getType()) {
		case 0:
			// 显示列表框
			tableListView.setListData(getListData(node));
			cardLayout.show(cardPanel, listTitle);
			break;
		case 1:
		case 2:
			boolean enabled;
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
				enabled = false;
			} else {
				enabled = true;
			}
			TableItem table = (TableItem) node.getUserObject();
			tablePanel.setTableItem(table, dictionary);
			cardLayout.show(cardPanel, GCDql.TITLE_TABLE_ITEM);
			setMenuEnabled(new short[] { 4115, 4119, 4120, 4121, 4123, 4125,
					4127 }, enabled);

			break;
		}
		// 如果中间需要显示内容，请调整JSplitPane的DividerLocation
		splitPane.setDividerLocation(splitPane.getDividerLocation());
	}

	/**
	 * 设置工具条和菜单栏的指定ID的按钮状态为指定状态
	 * 
	 * @param ids
	 *            菜单项ID
	 * @param en
	 *            指定状态，ture表示可用，false表示禁用
	 */
	private void setMenuEnabled(short[] ids, boolean en) {
		// Either global may be absent, for example before the application menu or toolbar is
		// built, so each is updated only if present; the toolbar is updated only when it is the
		// dictionary toolbar.
		if (GVDql.appMenu != null) {
			GVDql.appMenu.setEnable(ids, en);
		}
		// Only the dictionary toolbar has setButtonsEnabled, so other toolbars are not updated
		// here.
		if (GVDql.appTool != null && GVDql.appTool instanceof ToolBarDictionary) {
			ToolBarDictionary tool = (ToolBarDictionary) GVDql.appTool;
			tool.setButtonsEnabled(ids, en);
		}
	}

	/**
	 * 添加新表
	 */
	private boolean addTable() {
		// 检查先前是否已经保存
		if (!checkCurrent()) {
			return false;
		}
		// A dictionary with no table list gets an empty list, so the new table can be added to it.
		List<TableItem> til = dictionary.getTableItemList();
		if (til == null) {
			til = new ArrayList<TableItem>();
			dictionary.setTableItemList(til);
		}

		// 在Table列表区域添加新表项
		TableItem ti = new TableItem();
		// The new name is unique among the existing tables.
		ti.setName(newItemName(til, (byte) 1));
		til.add(ti);

		// 在树区域添加新表项
		DqlTreeNode node = new DqlTreeNode(ti, (byte) 1);
		node.setDispName(ti.getName());

		// The new table node is appended as the last child of the root, matching the list where
		// the TableItem was appended, so tree index and list index stay equal.
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		root.add(node);
		treeModel.nodeStructureChanged(root);

		// 选中新数据表
		selectTreeNode(node);
		// selectTreeNode has made the new node current; this builds its field children, which are
		// none for a new table unless TableItem provides default fields.
		loadDataItems(currentNode);
		tableTree.scrollPathToVisible(new TreePath(currentNode.getPath()));

		setDataChanged(true);

		return true;
	}

	/**
	 * 选择指定树节点
	 * 
	 * @param node
	 */
	private void selectTreeNode(DqlTreeNode node) {
		// findTableNode returns null for an unknown name, so a click on a stale list entry does
		// nothing.
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath();
		tableTree.setSelectionPath(new TreePath(path));
		currentNode = node;
		showNodeDetail(node);
	}

	/**
	 * 删除当前表，即删除逻辑字典中的指定表
	 */
	private boolean deleteTable() {
		// newIndex is the table to select after deletion; -1 means the list is now empty and the
		// root is selected instead.
		int newIndex = -1, index = -1;
		String oldName = null;
		// Only a table node can be deleted; with a field node or folder current, index stays -1
		// and the method returns false.
		switch (currentNode.getType()) {
		case 1:
			List<TableItem> til = dictionary.getTableItemList();
			if (currentNode.getType() == 1) {
				TableItem ti = (TableItem) currentNode.getUserObject();
				index = til.indexOf(ti);
			} else {
				index = tableListView.getSelectedIndex();
			}
			// A TableItem that is not in the dictionary list cannot be deleted, so the method
			// stops before asking.
			if (index < 0) {
				return false;
			}
			int option = JOptionPane.showOptionDialog(GVDql.appFrame,
					messages.getMessage("sheetdictionary.querydeletetable"),
					messages.getMessage("public.delete"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}

			// The item is removed from the list by index, and the tree child is removed below at
			// the same index; both rely on the tree and the list having the same order.
			TableItem ti = til.get(index);
			oldName = ti.getName();
			til.remove(index);
			// The previous table is selected, or the first one when the deleted table was first;
			// for example, deleting index 2 of 3 selects index 1, and deleting index 0 selects the
			// new index 0.
			if (til.size() != 0) {
				newIndex = (index == 0) ? 0 : index - 1;
			}
			break;
		default:
			break;
		}
		// Reached with -1 when the current node is not a table node.
		if (index < 0) {
			return false;
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		// Removes the tree node that sits at the same position as the removed list entry.
		root.remove(index);
		treeModel.nodeStructureChanged(root);

		// newIndex is always below the new child count, because it is at most the old index minus
		// one or it is 0 with at least one table left.
		selectTreeNode(newIndex == -1 ? root : (DqlTreeNode) root
				.getChildAt(newIndex));
		setDataChanged(true);

		// 如果删除的时表，则对业务的将来源表一并删除
		if (oldName != null) {
			// Passing null as the new name removes the deleted table from every business class
			// that refers to it.
			renameInClasses(oldName, null);
		}
		return true;
	}

	/**
	 * 向上或向下移动主表
	 * 
	 * @param isUp
	 */
	private boolean moveTable(boolean isUp) {
		// Works on the current node's position under its parent, so for a field node it moves the
		// field node in the tree while moving the table list entry with the same index.
		if (currentNode == null) {
			return false;
		}
		// 检查先前是否已经保存
		if (!checkCurrent()) {
			return false;
		}

		// 更新TABLE列表数据，目前表名未发生变化
		List list = dictionary.getTableItemList();
		DqlTreeNode pNode = (DqlTreeNode) currentNode.getParent();
		// The list and the tree are moved by the same step so their order stays equal; index 0
		// cannot move up and the last child cannot move down.
		int index = pNode.getIndex(currentNode);
		if (isUp) {
			// DefaultMutableTreeNode.insert detaches the node from its parent first, so inserting
			// the same node at index-1 moves it up one place.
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

		// 更新树
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		// nodeStructureChanged collapses and redraws the subtree, so the moved node's path is
		// selected again and scrolled into view afterwards.
		treeModel.nodeStructureChanged(pNode);
		setDataChanged(true);
		TreePath path = new TreePath(currentNode.getPath());
		tableTree.setSelectionPath(path);
		tableTree.scrollPathToVisible(path);

		// 显示详情
		showNodeDetail(currentNode);
		return true;
	}

	/**
	 * 查找指定名称的TABLE Node
	 * 
	 * @param name
	 * @return
	 */
	private DqlTreeNode findTableNode(String name) {
		// Finds the table in the dictionary list by name and returns the root child at the same
		// index; this relies on the tree and the list having the same order.
		DqlTreeNode root = (DqlTreeNode) tableTree.getModel().getRoot();

		List<TableItem> tl = dictionary.getTableItemList();
		// When the name is not found, t is null and indexOf(null) gives -1, so the method returns
		// null.
		TableItem t = (TableItem) ListUtils.getListItemByName(tl, name);
		int index = tl.indexOf(t);
		if (index > -1) {
			return (DqlTreeNode) root.getChildAt(index);
		}
		return null;
	}

	private void editRow(short cmd) {
		if (currentNode == null) {
			return;
		}
		// Row commands act on the panel of the selected tab, but they need a current tree node
		// even on the dimension and class tabs.
		IPanelDql pl = this.currentPanel();
		if (pl == null)
			return;
		// The panel methods return false when nothing changed, for example on the first row for
		// move up, and then the dirty flag is left as it is.
		switch (cmd) {
		case GCDql.iADD_ROW: // 增加行
			if (!pl.addRow())
				return;
			break;
		case GCDql.iREMOVE_ROW: // 删除行
			if (!pl.removeRow())
				return;
			break;
		case GCDql.iMOVE_ROW_UP: // 上移行
			if (!pl.rowUp())
				return;
			break;
		case GCDql.iMOVE_ROW_DOWN: // 下移行
			if (!pl.rowDown())
				return;
			break;
		default:
			break;
		}
		// Any command that succeeded marks the sheet as changed, including row commands with an
		// unrecognised code.
		setDataChanged(true);
	}

	/**
	 * Tab indices map to panels in the order initLayout added the tabs; if no tab is selected the
	 * index is -1 and null is returned.
	 */
	private IPanelDql currentPanel() {
		int tab = tabbedPane.getSelectedIndex();
		if (tab == tabTable) {
			return tablePanel;
		} else if (tab == tabDim) {
			return dimPanel;
		} else if (tab == tabClass) {
			return classPanel;
		} else {
			return null;
		}
	}

	/**
	 * 这个方法是根据命令号找到相应的命令，使用SWITCH方法个，可以避免太多的ELSE IF方法，从而在出错时不知道如何处理。
	 * 
	 * @param cmd
	 * @return Object
	 */
	public Object executeCmd(short cmd) {
		// Every command runs for its effect on the sheet, and the method always returns null.
		Object reObj = null;
		switch (cmd) {
		case GCDql.iSAVE: // 保存
			save();
			break;
		case GCDql.iSAVEAS: // 另存为
			saveAs();
			break;
		case GCDql.iADD_TABLE: // 新建表
			addTable();
			break;
		case GCDql.iREMOVE_TABLE: // 删除表
			deleteTable();
			break;
		case GCDql.iMOVE_NODE_UP: // 上移表
			moveTable(true);
			break;
		case GCDql.iMOVE_NODE_DOWN: // 下移表
			moveTable(false);
			break;
		case GCDql.iADD_ROW:
		case GCDql.iREMOVE_ROW:
		case GCDql.iMOVE_ROW_UP:
		case GCDql.iMOVE_ROW_DOWN:
			editRow(cmd);
			break;
		case GCDql.iLOAD_METADATA: // 从逻辑元数据导入
			loadLmd();
			break;
		case GCDql.iMERGE_DCT: // 合并字典
			merge();
			break;
		default:
			break;
		}
		return reObj;
	}

	/**
	 * Makes the renamed table current and redraws its subtree so the tree shows the new name.
	 */
	private void refreshTableNode(DqlTreeNode tableNode) {
		if (tableNode == null) {
			return;
		}
		// currentNode moves to the table node even when a field node was being edited, so later
		// checks work on the table.
		currentNode = tableNode;
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(tableNode);
	}

	/**
	 * 请求从逻辑元数据读取，生成逻辑字典
	 */
	private void loadLmd() {
		// Pending edits must pass validation before the import rebuilds the dictionary, or they
		// would be lost.
		if (!checkCurrent())
			return;
		DialogLoadLmd dll = new DialogLoadLmd();
		dll.setDeleteNotExist(deleteNotExist);
		dll.setVisible(true);
		if (dll.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		// Cancelling the dialog leaves the dictionary and the remembered option unchanged.
		File f = new File(dll.getFilePath());
		try {
			LogicMetaData lmd = IOUtil.readLogicMetaData(f.getAbsolutePath());
			// prepare reports problems as a list of errors; if the metadata is not ready
			// afterwards, those errors are shown and the current dictionary is kept.
			List<ErrorData> errors = lmd.prepare(context);
			if (!lmd.getReady()) {
				GMDql.showException(GV.appFrame,
						DQLUtil.getErrorString(errors));
				return;
			}
			// The option is stored only after the metadata has been read and prepared, so a failed
			// import does not change it.
			deleteNotExist = dll.deleteNotExist();
			Dictionary tmp = GMDql.createDictionary(lmd, dictionary,
					deleteNotExist);
			// A null result from createDictionary means nothing is imported and the sheet stays
			// unchanged.
			if (tmp == null) {
				return;
			}
			// The new dictionary replaces the old one, so every view is reloaded from it below;
			// after this the panels no longer show the old lists.
			dictionary = tmp;
			List<TableItem> til = dictionary.getTableItemList();
			tableTree.setTableItemList(til);
			dimPanel.setDimItemList(dictionary.getDimItemList());
			dimPanel.setDropDownFields(GMDql.getDictFieldsMap(dictionary));

			classPanel.setClassItemList(dictionary.getClassItemList(),
					dictionary.getTableItemList(), dimPanel.getDimItemList());

			// 设置数据
			DefaultTreeModel treeModel = (DefaultTreeModel) tableTree
					.getModel();
			DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
			selectTreeNode(root);
			setDataChanged(true);
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e);
		}
	}

	/**
	 * Merges one or more dictionary files into a copy of the current dictionary and only replaces
	 * the sheet's dictionary when every file has been merged without cancel.
	 */
	public void merge() {
		if (!checkCurrent()) {
			return;
		}
		File[] files = GMDql.dialogSelectFiles(GV.appFrame, "gdct");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			// Resets the "same choice for all" flags so each merge command asks again about the
			// first conflict.
			mergeAllTables = false;
			mergeAllDims = false;
			mergeAllClasses = false;
			// Working on a deep clone means a cancel in any conflict dialog, or an exception while
			// reading a file, leaves the sheet's dictionary unchanged.
			Dictionary dct1 = (Dictionary) dictionary.deepClone();
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(dct1, files[i].getAbsolutePath())) {
					return;
				}
			}
			// Only reached after every file merged; the panels are then reloaded from the merged
			// dictionary.
			dictionary = dct1;
			setDataChanged(true);
			tableTree.setTableItemList(dictionary.getTableItemList());
			dimPanel.setDimItemList(dictionary.getDimItemList());
			dimPanel.setDropDownFields(GMDql.getDictFieldsMap(dictionary));
			classPanel.setClassItemList(dictionary.getClassItemList(),
					dictionary.getTableItemList(), dictionary.getDimItemList());
			selectRootNode();
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
	}

	/**
	 * Merges tables, then dimension tables, then classes from one file into the target; it returns
	 * false only when a conflict dialog is cancelled.
	 */
	private boolean mergeFile(Dictionary target, String sourcePath)
			throws Exception {
		// A file that yields no dictionary is skipped, and merging goes on with the next file.
		Dictionary source = IOUtil.readDictionary(sourcePath);
		if (source == null)
			return true;

		// 合并表
		if (!mergeTables(target, source, sourcePath)) {
			return false;
		}
		// 合并维表
		if (!mergeDims(target, source, sourcePath)) {
			return false;
		}
		// 合并业务
		if (!mergeClasses(target, source, sourcePath)) {
			return false;
		}
		return true;
	}

	/**
	 * 合并表定义。
	 * 
	 * @param target
	 *            目标字典
	 * @param source
	 *            源字典
	 * @param sourcePath
	 *            源文件
	 * @return 是否继续。
	 */
	private boolean mergeTables(Dictionary target, Dictionary source,
			String sourcePath) {
		// Items from the source are added to the target by reference, not copied.
		List<TableItem> targetTables = target.getTableItemList(), sourceTables = source
				.getTableItemList();
		if (sourceTables == null)
			return true;
		// A target with no table list takes the source list as it is, without any name checks.
		if (targetTables == null) {
			target.setTableItemList(sourceTables);
			return true;
		}
		for (int i = 0, size = sourceTables.size(); i < size; i++) {
			TableItem sourceItem = sourceTables.get(i);
			String tableName = sourceItem.getName();

			TableItem targetItem = (TableItem) ListUtils.getListItemByName(
					targetTables, tableName);
			int index = targetTables.indexOf(targetItem);
			// New names are appended at the end; names that already exist follow the chosen merge
			// type.
			if (index < 0) {
				targetTables.add(sourceItem);
			} else {
				// The suggested new name is worked out against the target list, which already
				// contains tables added earlier in this loop, so two renames never get the same
				// name.
				String newName = uniqueTableName(target.getTableItemList(),
						tableName);
				// The dialog is shown for each conflict until the user ticks "all"; after that the
				// last chosen type is used for the rest of this merge command.
				if (!mergeAllTables) {
					DialogMergeOption mergeDialog = new DialogMergeOption(
							new String[] { GCDql.NEW_DICTIONARY,
									GCDql.TITLE_TABLE_ITEM }, sourcePath,
							tableName, newName);
					mergeDialog.setAll(mergeAllTables);
					mergeDialog.setType(mergeTableType);
					mergeDialog.setVisible(true);
					if (mergeDialog.getOption() != JOptionPane.OK_OPTION) {
						return false;
					}
					mergeTableType = mergeDialog.getMergeType();
					mergeAllTables = mergeDialog.isAll();
				}

				// Type 0 replaces the existing table, type 2 renames the incoming table and
				// inserts it right after the existing one, and any other type keeps the existing
				// table and drops the incoming one.
				switch (mergeTableType) {
				case 0: // 覆盖
					targetTables.set(index, sourceItem);
					break;
				case 2: // 重命名
					sourceItem.setName(newName);
					// Inserting after the conflicting item shifts later target items by one;
					// indexes are looked up again by name for each source item, so later lookups
					// stay correct.
					targetTables.add(index + 1, sourceItem);
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * 合并维表定义。
	 * 
	 * @param target
	 *            目标字典
	 * @param source
	 *            源字典
	 * @param sourcePath
	 *            源文件
	 * @return 是否继续。
	 */
	private boolean mergeDims(Dictionary target, Dictionary source,
			String sourcePath) {
		// Same procedure as mergeTables, with its own merge type and "all" flag for dimension
		// tables.
		List<DimItem> targetDims = target.getDimItemList(), sourceDims = source
				.getDimItemList();
		if (sourceDims == null)
			return true;
		if (targetDims == null) {
			target.setDimItemList(sourceDims);
			return true;
		}
		for (int i = 0, size = sourceDims.size(); i < size; i++) {
			DimItem sourceItem = sourceDims.get(i);
			String dimName = sourceItem.getName();

			DimItem targetItem = (DimItem) ListUtils.getListItemByName(
					targetDims, dimName);
			// The lookup is by name, so a missing name gives null and index -1.
			int index = targetDims.indexOf(targetItem);
			if (index < 0) {
				targetDims.add(sourceItem);
			} else {
				String newName = uniqueDimName(target.getDimItemList(), dimName);
				if (!mergeAllDims) {
					DialogMergeOption mergeDialog = new DialogMergeOption(
							new String[] { GCDql.NEW_DICTIONARY,
									GCDql.TITLE_DIM_ITEM }, sourcePath,
							dimName, newName);
					mergeDialog.setAll(mergeAllDims);
					mergeDialog.setType(mergeDimType);
					mergeDialog.setVisible(true);
					if (mergeDialog.getOption() != JOptionPane.OK_OPTION) {
						return false;
					}
					mergeDimType = mergeDialog.getMergeType();
					mergeAllDims = mergeDialog.isAll();
				}

				// 0 replaces the existing dimension table, 2 adds the incoming one under the new
				// name right after it, and any other value keeps the existing one.
				switch (mergeDimType) {
				case 0: // 覆盖
					targetDims.set(index, sourceItem);
					break;
				case 2: // 重命名
					sourceItem.setName(newName);
					targetDims.add(index + 1, sourceItem);
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * 合并业务定义。
	 * 
	 * @param target
	 *            目标字典
	 * @param source
	 *            源字典
	 * @param sourcePath
	 *            源文件
	 * @return 是否继续。
	 */
	private boolean mergeClasses(Dictionary target, Dictionary source,
			String sourcePath) {
		// Same procedure as mergeTables, with its own merge type and "all" flag for business
		// classes.
		List<ClassItem> targetClasses = target.getClassItemList(), sourceClasses = source
				.getClassItemList();
		if (sourceClasses == null)
			return true;
		if (targetClasses == null) {
			target.setClassItemList(sourceClasses);
			return true;
		}
		for (int i = 0, size = sourceClasses.size(); i < size; i++) {
			ClassItem sourceItem = sourceClasses.get(i);
			String ciName = sourceItem.getName();

			ClassItem targetItem = (ClassItem) ListUtils.getListItemByName(
					targetClasses, ciName);
			int index = targetClasses.indexOf(targetItem);
			if (index < 0) {
				targetClasses.add(sourceItem);
			} else {
				String newName = uniqueClassName(target.getClassItemList(),
						ciName);
				if (!mergeAllClasses) {
					DialogMergeOption mergeDialog = new DialogMergeOption(
							new String[] { GCDql.NEW_DICTIONARY,
									GCDql.TITLE_CLASS_ITEM }, sourcePath,
							ciName, newName);
					mergeDialog.setAll(mergeAllClasses);
					mergeDialog.setType(mergeClassType);
					mergeDialog.setVisible(true);
					if (mergeDialog.getOption() != JOptionPane.OK_OPTION) {
						return false;
					}
					mergeClassType = mergeDialog.getMergeType();
					mergeAllClasses = mergeDialog.isAll();
				}

				// 0 replaces the existing class, 2 adds the incoming one under the new name right
				// after it, and any other value keeps the existing one.
				switch (mergeClassType) {
				case 0: // 覆盖
					targetClasses.set(index, sourceItem);
					break;
				case 2: // 重命名
					sourceItem.setName(newName);
					targetClasses.add(index + 1, sourceItem);
					break;
				default:
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Adds "_1", "_2", … until the name is free; for example, "Sales" with "Sales_1" taken gives
	 * "Sales_2". The base name itself is not checked, since this is called only when it already
	 * exists.
	 */
	private String uniqueTableName(List<TableItem> til, String tableName) {
		int index = 1;
		while (true) {
			if (ListUtils
					.getListItemByName(til, tableName + "_" + index) == null) {
				return tableName + "_" + index;
			}
			index++;
		}
	}

	/**
	 * Same suffix search as for tables, over the dimension list.
	 */
	private String uniqueDimName(List<DimItem> til, String dimName) {
		int index = 1;
		while (true) {
			if (ListUtils
					.getListItemByName(til, dimName + "_" + index) == null) {
				return dimName + "_" + index;
			}
			index++;
		}
	}

	/**
	 * Same suffix search as for tables, over the class list.
	 */
	private String uniqueClassName(List<ClassItem> cil, String ciName) {
		int index = 1;
		while (true) {
			if (ListUtils
					.getListItemByName(cil, ciName + "_" + index) == null) {
				return ciName + "_" + index;
			}
			index++;
		}
	}

	/**
	 * 如果有改变，确认是否需要保存
	 * 
	 * @return 是否正常关闭，即不存在用户执行取消的情形
	 */
	private boolean confirmSaveIfChanged() {
		// With no unsaved changes the sheet may close without asking.
		boolean saved = true;
		if (dataChanged) {

			String t1 = IdeDqlMessage.get().getMessage(
					"public.querysave",
					IdeDqlMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeDqlMessage.get().getMessage("public.save");

			int option = JOptionPane.showConfirmDialog(GVDql.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes returns the result of save, so a failed or cancelled save keeps the sheet open;
			// No discards the changes; Cancel or closing the dialog keeps the sheet open.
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
	 * 关闭窗口
	 */
	public boolean close() {
		// 是否要保存/验证数据
		boolean closed = confirmSaveIfChanged();
		// The window size is stored before dispose so it can be reused later.
		if (closed) {
			GMDql.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * 获取指定节点的子节点个数
	 * 
	 * @param node
	 * @return
	 */
	private int countChildren(DqlTreeNode node) {
		// Only folder nodes report children here; table and field nodes give 0, so getListData
		// builds lists only for folders.
		switch (node.getType()) {
		case 0:
			return node.getChildCount();
		}
		return 0;
	}

	/**
	 * 检查先前是否已经保存
	 */
	private boolean checkCurrent() {
		// Validates and refreshes the current table node's fields; this is the form used before
		// commands that change tables or the tab.
		return checkCurrent(true);
	}

	/**
	 * 检查先前是否已经保存
	 * 
	 * @param refreshNode
	 *            是否刷新节点
	 */
	private boolean checkCurrent(boolean refreshNode) {
		// Decides by currentTab, the tab last recorded as active, not by the selected index,
		// because during a tab change the selected index already points to the new tab.
		if (currentTab == tabTable) {
			if (currentNode == null)
				return true;
			// The path is built before validation so the current node can be selected again when
			// its editor holds invalid data.
			TreePath path = new TreePath(currentNode.getPath());
			switch (currentNode.getType()) {
			case 2:
			case 1:
				// For table and field nodes alike, the table editor must be valid before anything
				// else; a folder node has no editor and passes.
				if (!tablePanel.isValidData()) {
					tableTree.setSelectionPath(path);
					return false;
				}
				// save() writes the editor's values into the TableItem, and getChangedNames then
				// reports a rename as old and new name, which is carried over into the business
				// classes.
				tablePanel.save();
				// 对业务属性页里表名的修改。
				String[] names = tablePanel.getChangedNames();
				if (names != null) {
					renameInClasses(names[0], names[1]);
				}
				break;
			}
			// Rebuilding the field nodes shows added, removed or renamed fields in the tree, but
			// it replaces the child nodes, which is why the tree's selectNode turns it off when
			// moving among fields of the same table.
			if (refreshNode) {
				loadDataItems(currentNode);
			}
		} else if (currentTab == tabDim) {
			// The dimension and class panels are not given a tree node; their whole list is
			// validated and copied into the dictionary.
			if (!dimPanel.isValidData()) {
				return false;
			}
			// The dictionary takes the panel's list object, so later edits in the panel may reach
			// the dictionary before the next check.
			dictionary.setDimItemList(dimPanel.getDimItemList());
		} else if (currentTab == tabClass) {
			if (!classPanel.isValidData()) {
				return false;
			}
			dictionary.setClassItemList(classPanel.getClassItemList());
		}
		return true;
	}

	/**
	 * 对所有业务中的引用该表名的数据进行修改，如果新的表名称为NULL，则对引用的对象全部删除
	 * 
	 * @param oldName
	 *            老的表名
	 * @param newName
	 *            新表名
	 */
	private void renameInClasses(String oldName, String newName) {
		// With no business classes there is nothing to update.
		List<ClassItem> list = dictionary.getClassItemList();
		if (list == null) {
			return;
		}
		List<TableItem> til = null;
		String tableItemName = null;
		// Every class's table list is searched, since more than one class may refer to the same
		// table.
		for (int i = 0; i < list.size(); i++) {
			ClassItem ci = list.get(i);
			til = ci.getTableItemList();
			if (til != null) {
				int s = til.size();
				// The loop runs backwards so removing an entry does not shift the entries still to
				// be checked.
				for (int t = s - 1; t >= 0; t--) {
					tableItemName = til.get(t).getName();
					// Names are compared ignoring case, so a reference "SALES" is also renamed or
					// removed when table "Sales" changes.
					if (oldName.equalsIgnoreCase(tableItemName)) {
						if (newName == null) {
							til.remove(t);
						} else {
							til.get(t).setName(newName);
						}
					}
				}
			}
		}
	}

	/**
	 * 加载指定节点下的字段列表
	 * 
	 * @param node
	 */
	private void loadDataItems(DqlTreeNode node) {
		// Rebuilds a table node's children from its TableItem's data items; a field node is
		// replaced by its parent table first.
		if (node == null) {
			return;
		}
		// Returns without doing anything unless the table tab is selected, because the tree is
		// only visible on that tab.
		if (tabbedPane.getSelectedIndex() != 0) {
			return;
		}
		switch (node.getType()) {
		case 1:
		case 2:
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
			}

			TableItem ti = (TableItem) node.getUserObject();
			// Old field nodes are discarded and replaced with new nodes, so any TreePath that
			// pointed to them no longer matches the tree.
			node.removeAllChildren();
			List<DataItem> fil = ti.getDataItemList();
			if (fil != null) {
				for (int i = 0; i < fil.size(); i++) {
					DataItem fi = fil.get(i);
					DqlTreeNode subNode = new DqlTreeNode(fi, (byte) 2);
					subNode.setDispName(fi.getName());
					node.add(subNode);
				}
			}
			DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
			treeModel.nodeStructureChanged(node);

			break;
		default:
			break;
		}
	}

	/**
	 * 获取列表数据
	 * 
	 * @param node
	 */
	private Object[] getListData(DqlTreeNode node) {
		// Returns the dictionary's tables, in list order, for a folder node; it returns null for
		// any other node, or when the dictionary has no table list.
		if (node != null && node.getType() == 0) {
			String folder = (String) node.getUserObject();
			// The array is sized by the folder's child count and filled from the table list,
			// relying on the tree and the list holding the same tables.
			int count = countChildren(node);
			Object[] data = new Object[count];
			// Only the table folder is filled; any other folder gives an array of nulls with one
			// entry per child.
			if (folder.equals(GCDql.TITLE_TABLE_ITEM)) {
				List<TableItem> list = dictionary.getTableItemList();
				if (list == null) {
					return null;
				}
				for (int i = 0; i < list.size(); i++) {
					TableItem ti = list.get(i);
					data[i] = ti;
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
	 * Makes this sheet the active one, installs the dictionary menu and toolbar, and syncs their
	 * state with this sheet's tab and changed flag.
	 */
	public void sheetActivated() {
		GVDql.activeSheet = this;
		GVDql.getDQL().switchMenu(new MenuDictionary(),
				new ToolBarDictionary());
		GVDql.appMenu.addLiveMenu(getSheetTitle());
		refreshMenu();
		setDataChanged(dataChanged);
		GVDql.getDQL().resetTitle();
		GVDql.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return close();
	}

	/**
	 * Same activation and closing handling as SheetListener, which is the listener that initLayout
	 * registers.
	 */
	class Listener extends InternalFrameAdapter {

		ISheetDql sheet;

		public Listener(SheetDictionary parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// The activation work runs later on the event thread, after the frame's own activation
			// handling has finished, so the menu switch sees this sheet as active.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuDictionary(),
							new ToolBarDictionary());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDictionary) sheet).refreshMenu();
					setDataChanged(dataChanged);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		/**
		 * Closing goes through the application frame, which decides through closeSheet whether the
		 * sheet may close.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}

	/**
	 * Registered in initLayout; on activation it installs the dictionary menu and toolbar, and on
	 * a close request it hands the sheet to the application frame.
	 */
	class SheetListener extends InternalFrameAdapter {

		ISheetDql sheet;

		public SheetListener(SheetDictionary parent) {
			sheet = parent;
		}

		/**
		 * Does the same work as sheetActivated, but deferred with invokeLater so it runs after the
		 * frame activation event has been handled.
		 */
		public void internalFrameActivated(InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuDictionary(),
							new ToolBarDictionary());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDictionary) sheet).refreshMenu();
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
}
