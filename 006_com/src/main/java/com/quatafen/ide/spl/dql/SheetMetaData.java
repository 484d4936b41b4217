/*
 * Implements an internal-frame editor for a logic metadata model, shown as a pseudo table tab and
 * a DQL tab that holds table, view and dimension-level subtabs, with an error panel below. The
 * trees, lists and panels all edit the one shared logicMetaData object; tree nodes carry its
 * Table, Field or PseudoTable objects as user objects, and table tree child order is kept in step
 * with the table list so one index serves both. Before a selection change, tab switch, save or
 * most commands, commitEdits validates and writes back the visible panel, and the change is
 * refused when validation fails. Menu and toolbar commands arrive through executeCmd, and edits
 * mark the sheet dirty through setChanged, which drives the enabled state of command 4011.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LevelFunctionList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.PseudoField;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogSelectDataSource;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.IPanelDql;
import com.quatafen.ide.spl.dql.base.ITreeDql;
import com.quatafen.ide.spl.dql.base.ListUtils;
import com.quatafen.ide.spl.dql.base.PanelDim;
import com.quatafen.ide.spl.dql.base.PanelError;
import com.quatafen.ide.spl.dql.base.PanelLevel;
import com.quatafen.ide.spl.dql.base.PanelPseudoTable;
import com.quatafen.ide.spl.dql.base.PanelTable;
import com.quatafen.ide.spl.dql.base.PseudoTableTree;
import com.quatafen.ide.spl.dql.base.SPView;
import com.quatafen.ide.spl.dql.base.TableComparator;
import com.quatafen.ide.spl.dql.base.TableListView;
import com.quatafen.ide.spl.dql.base.TableTree;
import com.quatafen.ide.spl.dql.base.View;
import com.quatafen.ide.spl.dql.base.ViewConfig;
import com.quatafen.ide.spl.dql.dialog.DialogDBProgressBar;
import com.quatafen.ide.spl.dql.dialog.DialogDQLQuery;
import com.quatafen.ide.spl.dql.dialog.DialogLoadDB;
import com.quatafen.ide.spl.dql.dialog.DialogMergeOption;
import com.quatafen.ide.spl.dql.dialog.DialogSelectTable;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.pseudo.PseudoColumn;
import com.quatafen.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Sheet for editing logic metadata (glmd)
 *
 */
public class SheetMetaData extends ISheetDql {

	private static final long serialVersionUID = 1L;

	/**
	 * Static, so every sheet shares one message source; getMessages exposes it to this package.
	 */
	private static MessageManager MESSAGES = IdeDqlMessage.get();
	
	private final String sheetListTitle = MESSAGES
			.getMessage("sheet.list");
	/**
	 * Used only as a CardLayout key for the pseudo table list card in pseudoCardPanel, not as
	 * visible text.
	 */
	private final String titlePseudoList = "TITLE_PSEUDO_LIST";

	// LogicMetaData实例
	LogicMetaData logicMetaData;

	// 对象数据是否已更改
	private boolean changed = false;

	/**
	 * Last selected table-tree node, or null before any selection; it can be the root (type 0), a
	 * table (type 1) or a field under a table (type 2), and setCurrentNode writes it only while
	 * mainTabIndex is TAB_SHEET.
	 */
	private DqlTreeNode selectedTableNode = null; // 当前表格树选中节点
	/**
	 * Pseudo-tree counterpart of selectedTableNode, holding the pseudo root (type 0) or a pseudo
	 * table node (type 3); setCurrentNode writes it only while mainTabIndex is TAB_PSEUDO.
	 */
	private DqlTreeNode selectedPseudoNode = null; // 当前伪表树选中节点

	/**
	 * 表树
	 */
	TableTree tableTree = new TableTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
		}

		public void selectView(String viewName, byte type) {
		}

		// Commits open edits before the selection moves, and tells commitEdits not to rebuild
		// field nodes when the new node is a field of the table already open, that is when the old
		// node is that table or one of its siblings. If validation fails the new selection is
		// dropped and the panel keeps its content.
		public void selectNode(DqlTreeNode node, TreePath path) {
			DqlTreeNode pNode = null;
			boolean refreshNode = true;
			// 在当前表内切换到字段节点时，不刷新表
			if (selectedTableNode != null) {
				switch (node.getType()) {
				case 2:
					pNode = (DqlTreeNode) node.getParent();
					if (selectedTableNode == pNode || selectedTableNode.getParent() == pNode) {
						refreshNode = false;
					}
					break;
				}
			}
			if (!commitEdits(refreshNode)) {
				return;
			}
			setCurrentNode(node);
			showNode(node);
		}

		public void resetNode(DqlTreeNode node) {
			
		}

		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			PopupMetaData pop = new PopupMetaData();
			return pop.getPopupMenu(node);
		}
	};
	/**
	 * Its divider location doubles as the error pane's shown or hidden state, as read by
	 * isErrorPaneShown.
	 */
	private JSplitPane mainSplit = new JSplitPane(); // Main split view: metadata tabs, error view

	/**
	 * 错误信息面板
	 */
	private PanelError errorPanel = new PanelError() {
		private static final long serialVersionUID = 1L;

		// Commits without rebuilding field nodes and ignores the commit result, so errors are
		// recomputed from the model even when the panel fails validation.
		public void refreshError() {
			commitEdits(false);
			reloadErrors();
		}

		// Error types 0 to 3 belong to tables: the DQL tab and its table subtab are opened, the
		// owning table is selected and the table panel moves to the error; type 4 opens the pseudo
		// tab and selects the pseudo table; other types are ignored. Each index is checked first
		// so no change event fires when the tab is already showing, and a real switch goes through
		// the tab listeners, which commit edits.
		public void switch2ErrorData(ErrorData ed) {
			if (ed == null) {
				return;
			}
			switch (ed.getType()) {
			case 0:
			case 1:
			case 2:
			case 3: // Switch to table editing
				if (mainTabs.getSelectedIndex() != TAB_SHEET) {
					mainTabs.setSelectedIndex(TAB_SHEET);
				}
				if (subTabs.getSelectedIndex() != TAB_TABLE) {
					subTabs.setSelectedIndex(TAB_TABLE);
				}
				selectObject(ed.getObj());
				tablePanel.switch2ErrorData(ed);
				break;
			case 4: // Switch to pseudo table tab
				if (mainTabs.getSelectedIndex() != TAB_PSEUDO) {
					mainTabs.setSelectedIndex(TAB_PSEUDO);
				}
				selectObject(ed.getObj());
				break;
			default: 
				break;
			}
		}
	};

	/**
	 * 伪表树
	 */
	private PseudoTableTree pseudoTableTree = new PseudoTableTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
		}

		public void selectView(String viewName, byte type) {
		}

		// Same commit rule as the table tree, but when the commit fails the previously selected
		// pseudo table is shown again, so the panel is reloaded from that object.
		public void selectNode(DqlTreeNode node, TreePath path) {
			DqlTreeNode pNode = null;
			boolean refreshNode = true;
			// 在当前表内切换到字段节点时，不刷新表
			if (selectedPseudoNode != null) {
				switch (node.getType()) {
				case 2:
					pNode = (DqlTreeNode) node.getParent();
					if (selectedPseudoNode == pNode || selectedPseudoNode.getParent() == pNode) {
						refreshNode = false;
					}
					break;
				}
			}
			if (!commitEdits(refreshNode)) { // Verification error
				if (selectedPseudoNode != null) {
					showNode(selectedPseudoNode);
				}
				return;
			}
			selectNodeAndShow(node);
		}

		public void resetNode(DqlTreeNode node) {
			
		}

		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			PopupMetaData pop = new PopupMetaData();
			return pop.getPopupMenu(node);
		}
	};

	/**
	 * 表列表视图
	 */
	private TableListView tableListView = new TableListView() {
		private static final long serialVersionUID = 1L;

		// Maps a table picked in the list to its direct child node under the table root by name,
		// then selects, shows and scrolls to it; when no node has that name, selectNodeAndShow and
		// scrollToNode both ignore the null.
		public void select(Object t) {
			if (t instanceof Table) {
				DqlTreeNode node = findNode((byte) 1, ((Table) t).getName());
				selectNodeAndShow(node);
				scrollToNode(node);
			}
		}
	};

	/**
	 * 伪表列表视图
	 */
	private TableListView pseudoListView = new TableListView() {
		private static final long serialVersionUID = 1L;

		// Pseudo-list counterpart of the table list handler, looking the pseudo table up under the
		// pseudo root (type 3).
		public void select(Object t) {
			if (t instanceof PseudoTable) {
				DqlTreeNode node = findNode((byte) 3, ((PseudoTable) t).getName());
				selectNodeAndShow(node);
				scrollToNode(node);
			}
		}
	};

	/**
	 * 表面板视图
	 */
	private PanelTable tablePanel = new PanelTable() {
		private static final long serialVersionUID = 1L;

		// isModified is read by commitEdits to decide whether errors must be reloaded after a
		// save.
		public void dataChanged() {
			isModified = true;
			setChanged(true);
		}

		public void selectTab() {
			setSubTab(TAB_TABLE);
		}

		// Writes the panel's field list back into the Table behind the selected node, lifting a
		// field selection to its table, and copies the edited name plus, only for T_REAL tables,
		// the source. The field nodes are then rebuilt and the child at selectIndex is selected
		// with refreshNode false, so input still in the panel survives; a negative index selects
		// the table node itself.
		public void nodeChanged(FieldList fieldList, int selectIndex) { // 选中节点
			DqlTreeNode pNode = selectedTableNode;
			if (pNode.getType() == 2) {
				pNode = (DqlTreeNode) pNode.getParent();
			}
			Table table = (Table) pNode.getUserObject();
			Table temp = getTable();
			table.setFieldList(fieldList);
			if (temp != null) {
				table.setName(temp.getName());
				if (table.getType() == Table.T_REAL) {
					table.setSource(temp.getSource());
				}
			}
			pNode.setUserObject(table);
			setCurrentNode(pNode);
			refreshFieldNodes(pNode);
			if (selectIndex >= 0) {
				selectNode((DqlTreeNode) pNode.getChildAt(selectIndex), false);
			} else {
				selectNode(pNode, false);
			}
		}

		/**
		 * 获取所有表名
		 */
		public Vector<String> getTableNames() {
			return GMDql.getTableNames(logicMetaData);
		}

		/**
		 * 改变表名
		 */
		public boolean changeTableName() {
			// Renames the Table behind the selected table node, or behind the parent when a field
			// node is selected; the old name is read from the node before setDispName changes it.
			// The table keeps its index in the table list, or is appended when it is not listed,
			// and its field nodes are rebuilt. analyzeTable then gets the old name so dependent
			// metadata can follow the rename; the method itself returns true in every case.
			String tn = getTable().getName(); // 新的表名
			String oldName = null;
			Table t = null;
			TableList tl = logicMetaData.getTableList(); // 表数据列表
			switch (selectedTableNode.getType()) {
			case 1:
				oldName = selectedTableNode.getName();
				if (tablePanel.getTable() != null) { // 表树节点
					selectedTableNode.setDispName(tn);
				}
				t = (Table) selectedTableNode.getUserObject();
				if (t != null) {
					int index = tl.indexOf(t); // 表对象
					t.setName(tn);
					if (index > -1) { // Change table name, set new table name
						tl.set(index, t);
					} else { // If not in table collection, add a table
						tl.add(t);
					}
					selectedTableNode.setUserObject(t);
					refreshTableChildren(selectedTableNode);
				}
				break;
			case 2:
				DqlTreeNode parent = (DqlTreeNode) selectedTableNode.getParent(); // 子节点的上级节点即表节点
				oldName = parent.getName();
				if (tablePanel.getTable() != null) { // 表树节点
					parent.setDispName(tn);
				}
				t = (Table) parent.getUserObject();
				if (t != null) { // 表对象
					// The renamed table keeps its position in the table list, matching its tree
					// node.
					int index = tl.indexOf(t);
					t.setName(tn);
					parent.setUserObject(t);
					if (index > -1) {
						tl.set(index, t);
					} else {
						tl.add(t);
					}
					refreshTableChildren(parent);
				}
				break;
			}
			logicMetaData.setTableList(tl);
			analyzeTable(t, oldName);
			tableTree.repaint();
			return true;
		}
	};

	/**
	 * 伪表面板视图
	 */
	private PanelPseudoTable pseudoTablePanel = new PanelPseudoTable() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
		}

		public void nodeChanged(List<PseudoColumn> fieldList, int selectIndex) {
		}

		/**
		 * 改变表名
		 */
		public boolean changeTableName() {
			// Only a pseudo table node (type 3) is renamed, keeping its list position or being
			// appended; other node types only store the list back and repaint the tree.
			String tn = getPseudoTable().getName(); // 新的表名
			PseudoTable t = null;
			List<PseudoTable> tl = logicMetaData.getPseudoTableList(); // 伪表数据列表
			switch (selectedPseudoNode.getType()) {
			case 3:
				if (getPseudoTable() != null) { // 表树节点
					selectedPseudoNode.setDispName(tn);
				}
				t = (PseudoTable) selectedPseudoNode.getUserObject();
				if (t != null) {
					int index = tl.indexOf(t); // 表对象
					t.setName(tn);
					if (index > -1) { // Change table name, set new table name
						tl.set(index, t);
					} else { // If not in table collection, add a table
						tl.add(t);
					}
					selectedPseudoNode.setUserObject(t);
					refreshTableChildren(selectedPseudoNode);
				}
				break;
			}
			logicMetaData.setPseudoTableList(tl);
			pseudoTableTree.repaint();
			return true;
		}
	};

	/**
	 * 层次面板
	 */
	private PanelLevel levelPanel = new PanelLevel(false) {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setChanged(true);
		}

		public void selectTab() {
			setSubTab(TAB_LEVEL);
		}

		// The level panel reads the selected dimension from the dimension panel through this
		// sheet.
		public String getDimName() {
			return dimPanel.getSelectedDimName();
		}
	};

	/**
	 * 维面板
	 */
	private PanelDim dimPanel = new PanelDim() {
		private static final long serialVersionUID = 1L;

		// isModified is read by commitEdits on the level subtab to decide whether errors must be
		// reloaded.
		public void dataChanged() {
			isModified = true;
			setChanged(true);
		}

		public void selectActiveTab() {
			setSubTab(TAB_LEVEL);
		}

		public LevelFunctionList getLevelList() {
			return levelPanel.getLevelList();
		}

		// Loads the level list into the level panel together with the dimension panel's current
		// field names.
		public void setLevelList(LevelFunctionList levelList) {
			levelPanel.setLevelList(levelList, dimPanel.getDimFieldNames());
		}

		public boolean isValidLevelList() {
			return levelPanel.isValidData();
		}

		public void setDim(Field dim) {
		}
	};

	/**
	 * Each card panel switches between a list of all its objects and the single-object editor;
	 * updateNodeView picks the card from the selected node's type.
	 */
	private CardLayout tableCardLayout = new CardLayout();
	private JPanel tableCardPanel = new JPanel(tableCardLayout);
	private CardLayout pseudoCardLayout = new CardLayout();
	private JPanel pseudoCardPanel = new JPanel(pseudoCardLayout);
	
	/**
	 * Indexes into subTabs; they match the order in which initLayout adds the table, view and
	 * dimension-level tabs, so reordering those adds breaks every switch that uses these values.
	 */
	private final byte TAB_TABLE = 0;
	private final byte TAB_VIEW = 1;
	private final byte TAB_LEVEL = 2;
	
	private final String viewTitle = MESSAGES.getMessage("sheetmetadata.view");
	private final String dimLevelTitle = MESSAGES.getMessage("sheetmetadata.dimlevel");
	
	/**
	 * Indexes into mainTabs, matching initLayout adding the pseudo tab first and the DQL tab
	 * second. They share values with the subtab constants, so compare each only with its own
	 * tabbed pane.
	 */
	private final byte TAB_PSEUDO = 0;
	private final byte TAB_SHEET = 1;

	// Interface switch
	private JTabbedPane mainTabs = new JTabbedPane(); // 主tab：伪表，DQL

	private JTabbedPane subTabs = new JTabbedPane(); // 子tab：表，视图，维层次
	private JScrollPane tableScroll;
	private JScrollPane pseudoScroll;
	private JSplitPane pseudoSplit;
	/**
	 * Last committed tab indexes, written only by refreshMainTab and refreshSubTab; the tab
	 * listeners restore them when a commit fails, and commitEdits, currentTree and setCurrentNode
	 * route by them rather than by the live selection.
	 */
	private int mainTabIndex = 0;
	private int subTabIndex = 0;

	private List<ErrorData> errorList; // 错误数据
	/**
	 * Kept between openDql calls so the query dialog reopens with the last query text.
	 */
	private String dqlText = null; // dql text

	/**
	 * Suffix used by copyName; backupName uses BACKUP_SUFFIX, which holds the same text.
	 */
	private final String BAK_SUFFIX = "_bak";

	/**
	 * 阻止Tab选择
	 */
	private boolean preventSelect = false;

	/**
	 * 构造方法
	 * @param filePath String 文件路径
	 * @param lmd LogicMetaData 元数据
	 */
	public SheetMetaData(String filePath, LogicMetaData lmd) {
		super(filePath);
		this.filePath = filePath;
		// A null model is replaced by an empty one, so later code reads logicMetaData without null
		// checks.
		if (lmd == null) {
			lmd = new LogicMetaData();
		}
		logicMetaData = lmd;
		// Errors are loaded before initLayout; the error panel and split pane already exist here
		// because field initializers run before the constructor body.
		reloadErrors();
		GMDql.check(lmd);
		viewPanel.setLogicMetaData(lmd);
		setTitle(this.filePath);
		initLayout();
	}

	public SheetMetaData(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// A null result from the reader is treated like an empty model; read exceptions propagate
		// to the caller.
		logicMetaData = IOUtil.readLogicMetaData(in);
		if (logicMetaData == null) {
			logicMetaData = new LogicMetaData();
		}
		reloadErrors();
		GMDql.check(logicMetaData);
		viewPanel.setLogicMetaData(logicMetaData);
		setTitle(this.filePath);
		initLayout();
	}

	/**
	 * 重设当前环境的使用的 Sheet类型
	 */
	public void resetEnv() {
		tablePanel.resetEnv();
		resetMenu();
	}

	/**
	 * Share of mainSplit given to the tabs while the error pane is shown; an 800 pixel high split
	 * puts the divider at 600.
	 */
	private static final double DIVIDER_RATIO = 0.75;

	/**
	 * Divide pane: divide pane on the left side, right side panel
	 * @param left Component
	 * @param right Component
	 * @return
	 */
	private JSplitPane createSplitPane(Component left, Component right) {
		// Uses a divider at one fifth of the application frame width.
		return createSplitPane(left, right, 0.2);
	}

	/**
	 * 
	 * @param left Component
	 * @param right Component
	 * @param scale double
	 * @return
	 */
	private JSplitPane createSplitPane(Component left, Component right, double scale) {
		// The divider position is a fraction of the application frame width, not this sheet's
		// width; with a 1000 pixel frame and the default 0.2 it lands at 200 pixels.
		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jsp.setOneTouchExpandable(true);
		jsp.setDividerSize(9);
		jsp.setDividerLocation((int) (GVDql.appFrame.getWidth() * scale));
		jsp.setLeftComponent(left);
		jsp.setRightComponent(right);
		return jsp;
	}
	
	private final String BACKUP_SUFFIX = "_bak";

	// Merge options
	private byte mergeType = 1;
	private boolean mergeAll = false;
	
	private void initLayout() {
		tableScroll = new JScrollPane(tableTree);
		// Zero minimum sizes let each split pane collapse either side completely, since JSplitPane
		// stops the divider at a component's minimum size.
		tableScroll.setMinimumSize(new Dimension(0, 0));
		pseudoScroll = new JScrollPane(pseudoTableTree);
		pseudoScroll.setMinimumSize(new Dimension(0, 0));
		pseudoCardPanel.setMinimumSize(new Dimension(0, 0));
		// 视图树添加复选框
		viewTree.setCheckNode(true);

		tableTreePanel.add(tableScroll, BorderLayout.CENTER);
		viewTreePanel.add(new JScrollPane(viewTree), BorderLayout.CENTER);

		pseudoSplit = createSplitPane(pseudoScroll, pseudoCardPanel);
		mainTabs.add(MESSAGES.getMessage("sheetmetadata.tabpseudo"), pseudoSplit);
		mainTabs.add("DQL", subTabs);
		mainSplit.setOneTouchExpandable(true);
		mainSplit.setDividerSize(9);
		mainSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);

		// The top and bottom constraints place the tabs above the error panel in the vertical
		// split.
		mainSplit.add(mainTabs, "top");
		mainSplit.add(errorPanel, "bottom");
		getContentPane().add(mainSplit, BorderLayout.CENTER);

		JSplitPane jSPTabTable = createSplitPane(tableScroll, tableCardPanel);
		JSplitPane jSPTabView = createSplitPane(viewTreePanel, viewPanel);
		JSplitPane jSPTabLevel = createSplitPane(dimPanel, levelPanel, 0.4);
		dimPanel.setLogicMetaData(logicMetaData);
		levelPanel.setLogicMetaData(logicMetaData);
		// 维层次页的分隔位置至少为500
		if (jSPTabLevel.getDividerLocation() < 500) {
			jSPTabLevel.setDividerLocation(500);
		}
		// Added in the order TAB_TABLE, TAB_VIEW, TAB_LEVEL, which the byte constants depend on.
		subTabs.add(GCDql.TITLE_TABLE, jSPTabTable);
		subTabs.add(viewTitle, jSPTabView);
		subTabs.add(dimLevelTitle, jSPTabLevel);

		tableCardPanel.add(sheetListTitle, tableListView);
		tablePanel.setLogicMetaData(logicMetaData);
		tableCardPanel.add(GCDql.TITLE_TABLE, tablePanel);
		pseudoCardPanel.add(titlePseudoList, pseudoListView);
		pseudoCardPanel.add(GCDql.TITLE_PSEUDO_TABLE, pseudoTablePanel);
		// Closing is disabled on the frame itself and handled by the activation listener, which
		// hands it to the main frame's closeSheet.
		addInternalFrameListener(new SheetActivationListener(this));
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		// Gives the model to all three trees; initViewConfig then moves this file's view settings
		// to the front of the shared list.
		resetTableConfigs();
		initViewConfig();

		// A user switch of subtab first commits the panel being left; on failure the stored
		// subTabIndex is reselected. preventSelect is raised during this work so the change event
		// fired by that reselection returns at once, and the old value is restored in finally.
		subTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (preventSelect) {
					return;
				}
				boolean oldPreventSelected = preventSelect;
				try {
					preventSelect = true;
					if (!commitEdits(false)) {
						subTabs.setSelectedIndex(subTabIndex);
						return;
					}
					refreshSubTab();
				} finally {
					preventSelect = oldPreventSelected;
				}
			}
		});

		// Same commit-or-revert rule as the subtab listener, applied to the pseudo and DQL main
		// tabs with mainTabIndex.
		mainTabs.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (preventSelect) {
					return;
				}
				boolean oldPreventSelected = preventSelect;
				try {
					preventSelect = true;
					if (!commitEdits(false)) {
						mainTabs.setSelectedIndex(mainTabIndex);
						return;
					}
					refreshMainTab();
				} finally {
					preventSelect = oldPreventSelected;
				}
			}
		});
		subTabs.setMinimumSize(new Dimension(0, 0));
		mainTabs.setMinimumSize(new Dimension(0, 0));
	}
	
	private void refreshMainTab() {
		refreshMainTab(true);
	}
	
	/**
	 * Records the selected main tab and redisplays its current node: on the DQL tab the subtab
	 * decides what is shown, on the pseudo tab the stored pseudo node is reselected, or the pseudo
	 * root when none is stored. With refreshNode false only selection and menus change and panels
	 * keep their input, which resetMenu relies on.
	 */
	private void refreshMainTab(boolean refreshNode) {
		int tab = mainTabs.getSelectedIndex();
		mainTabIndex = tab;
		if (tab == TAB_SHEET) {
			refreshSubTab(refreshNode);
		} else {
			if (selectedPseudoNode != null) {
				DqlTreeNode node = selectedPseudoNode;
				if (node == null) {
					node = pseudoTableTree.getPseudoTableRoot();
				}
				selectNode(node, refreshNode);
			} else {
				selectPseudoRoot();
			}
		}
	}
	
	private void refreshSubTab() {
		refreshSubTab(true);
	}
	
	/**
	 * On the table subtab a field selection is lifted to its table and a table node is looked up
	 * again by name in the current tree, so the live node is used after the tree has been given a
	 * new model; with no match the root is selected. The view subtab disables both command groups
	 * and, when refreshing, rebuilds the view tree and config and selects the last chosen table
	 * there. The level subtab enables only the row commands and reloads the dimension list when
	 * refreshing.
	 */
	private void refreshSubTab(boolean refreshNode) {
		int tab = subTabs.getSelectedIndex();
		subTabIndex = tab;
		DqlTreeNode node;
		switch (tab) {
		case TAB_TABLE:
			if (selectedTableNode != null) {
				node = selectedTableNode;
				if (selectedTableNode.getType() == 2) {
					Field f = (Field) selectedTableNode.getUserObject();
					if (f != null) {
						Table t = f.getTable();
						if (t != null) {
							node = findNode((byte) 1, t
									.getName());
						}
					}
				} else if (selectedTableNode.getType() == 1) {
					node = findNode((byte) 1, node.getName());
				}
				if (node == null) { // 找不到时选中根节点
					node = (DqlTreeNode) tableTree.getModel().getRoot();
				}
				selectNode(node, refreshNode);
			} else { // null table node
				selectTableRoot();
			}
			break;
		case TAB_VIEW:
			enableMenus(new short[] { 4111, 4113, 4114, 4115, 4119, 4120, 4116 }, false);
			enableMenus(new short[] { 4121, 4123, 4125, 4127 }, false);
			if (!refreshNode) {
				return;
			}
			refreshViewTree();
			buildViewConfig();
			if (selectedTableNode != null) {
				if (selectedTableNode.getType() == 1
						|| selectedTableNode.getType() == 2) {
					DqlTreeNode tableNode;
					if (selectedTableNode.getType() == 1) {
						tableNode = selectedTableNode;
					} else {
						tableNode = (DqlTreeNode) selectedTableNode.getParent();
					}
					Table table = (Table) tableNode.getUserObject();
					viewTree.selectTableNode(table);
				}
			}
			break;
		case TAB_LEVEL:
			enableMenus(new short[] { 4111, 4113, 4114, 4115, 4119, 4120, 4116 }, false);
			enableMenus(new short[] { 4121, 4123, 4125, 4127 }, true);
			if (refreshNode) {
				dimPanel.setDimList(logicMetaData);
			}
			break;
		}
	}
	
	/**
	 * 查找树节点
	 * @param type byte 1表，3伪表
	 * @param name String
	 * @return
	 */
	private DqlTreeNode findNode(byte type, String name) {
		// Searches only the direct children of the chosen root and returns the first whose object
		// name equals name exactly, case included; a name rejected by isValidString, a type other
		// than 1 or 3, or no match gives null.
		if (!StringUtils.isValidString(name)) {
			return null;
		}
		DqlTreeNode root;
		if (type == 3) {
			root = pseudoTableTree.getPseudoTableRoot();
		} else if (type == 1) {
			root = (DqlTreeNode) tableTree.getModel().getRoot();
		} else {
			return null;
		}
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			DqlTreeNode node = (DqlTreeNode) root.getChildAt(i);
			Object obj = node.getUserObject();
			if (obj != null) {
				String tableName = GMDql.getObjectName(obj);
				if (name.equals(tableName)) { // 节点存在，返回该节点
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * 获取当前Sheet标题
	 * @return String
	 */
	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * 对象在保存时的处理
	 */
	public boolean save() {
		// Commits and validates first; a new sheet or a path not ending in glmd goes to saveAs,
		// which returns here with a glmd path.
		if (!validateEdits()) {
			return false;
		}
		if (GMDql.isNewGrid(filePath, GCDql.NEW_DQL_MD)  
				|| !filePath.toLowerCase().endsWith("glmd")) {
			return saveAs();
		}

		// Cloud paths have the form server:path; srv:\models\a.glmd uploads to server srv as
		// models/a.glmd, after backslashes become slashes and the leading slash is dropped.
		if (type == 1) { // 云端文件
			String serverName = filePath
					.substring(0, filePath.indexOf(':'));
			if (!StringUtils.isValidString(serverName)) {
				return false;
			}
			String fileName = filePath.substring(
					filePath.indexOf(':') + 1)
					.replaceAll("\\\\", "/");
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			try {
				// The model is serialized to JSON in memory and uploaded as one byte array.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				JsonUtils.writeJsonToStream(out,
						logicMetaData.toJsonString());
				if (type != 1) {
					return false;
				}
				ICloudClientDql cloud = FileTree.getCloud(serverName);
				if (cloud == null) {
					return false;
				}
				cloud.save(fileName, out.toByteArray(), (byte) 1);
				setChanged(false);
				return true;
			} catch (Exception e) {
				GMDql.showException(GV.appFrame, e);
				return false;
			}
		}
		try{
			File f = new File(filePath);
			// A read-only file stops the save with a message before anything is renamed or
			// deleted.
			if(f.exists() && !f.canWrite()){
				String msg = IdeDqlMessage.get().getMessage("public.readonly", f.getName());
				JOptionPane.showMessageDialog(GVDql.appFrame, msg);
				return false;
			}
			// With auto backup on, any older path.bak is deleted and the current file renamed to
			// it, so only the last version is kept; once renamed there is no file at filePath, so
			// the delete below only acts when backup is off.
			if(ConfigOptions.bAutoBackup){
				// 如果要自动备份，就生成备份,覆盖已有的备份
				String saveFile = filePath+".bak";
				File fb = new File(saveFile);
				fb.delete();
				f.renameTo(fb);
			}
			if(f.exists() && f.isFile()){
				f.delete();
			}
			// The recent-file list and dirty flag change only after the write returns without
			// throwing.
			IOUtil.writeLogicMetaData(filePath, logicMetaData);
			GVDql.appMenu.refreshRecentFile(filePath);
			setChanged(false);
			return true;
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
		return false;
	}

	/**
	 * 验证数据
	 * @return
	 */
	private boolean validateEdits() {
		// Commits the panel on screen: on the table subtab a selected field is lifted to its table
		// after the commit and that table is shown, and on the pseudo tab the pseudo panel is
		// committed; the view and level subtabs commit nothing here. The level and dimension
		// panels are then validated in every case, switching to their subtab when invalid, and the
		// dimension panel is saved last.
		DqlTreeNode pNode = null;
		if (mainTabIndex == TAB_SHEET) {
			switch (subTabIndex) {
			case TAB_TABLE:
				if (selectedTableNode != null) {
					switch (selectedTableNode.getType()) {
					case 2:
						pNode = (DqlTreeNode) selectedTableNode.getParent();
						break;
					}
					if (!commitEdits()) {
						return false;
					}
					if (pNode != null) { // If the field is modified, after successful input verification,
						// select and display the parent table
						setCurrentNode(pNode);
						tableTree.setSelectionPath(new TreePath(
								selectedTableNode.getPath()));
						showNode(selectedTableNode);
					}
				}
				break;
			}
		} else {
			if (selectedPseudoNode != null) {
				if (!commitEdits()) {
					return false;
				}
			}
		}
		if (!levelPanel.isValidData()) {
			setSubTab(TAB_LEVEL);
			return false;
		}
		if (!dimPanel.isValidData()) {
			setSubTab(TAB_LEVEL);
			return false;
		}
		dimPanel.save();
		return true;
	}

	/**
	 * 重新加载错误数据
	 */
	void reloadErrors() {
		try {
			// prepare analyzes the model against the global context and returns the list the error
			// panel displays; an exception is only logged, leaving the previous errorList in
			// place.
			errorList = logicMetaData.prepare(GVDql.context);
			errorPanel.setErrorList(errorList);
			autoViewError();
		} catch(Exception e){
			Logger.error(e);
		}
	}
	
	/**
	 * 自动显示错误
	 */
	public void autoViewError() {
		// Acts only when the auto view option is on: shows the error pane when errors exist and
		// hides it when there are none, storing the new state in ConfigOptions.bViewError.
		if (ConfigOptions.bAutoViewError) {
			if (errorList != null && !errorList.isEmpty()) {
				if (!isErrorPaneShown()) {
					showErrorPane();
					ConfigOptions.bViewError = Boolean.TRUE;
				}
			} else {
				if (isErrorPaneShown()) {
					hideErrorPane();
					ConfigOptions.bViewError = Boolean.FALSE;
				}
			}
		}
	}
	
	/**
	 * 重置菜单状态
	 */
	public void resetMenu() {
		// Refreshes with refreshNode false, so activation restores menus and selection without
		// reloading panels that may hold uncommitted input.
		refreshMainTab(false);
	}

	private void restoreDividers() {
		// Re-applies the current divider location of the visible split pane after the right-hand
		// card has changed.
		if (mainTabIndex == TAB_SHEET) {
			Component c = subTabs.getSelectedComponent();
			if (c != null && c instanceof JSplitPane) {
				JSplitPane jsp = (JSplitPane) c;
				jsp.setDividerLocation(jsp.getDividerLocation());
			}
		} else {
			pseudoSplit.setDividerLocation(pseudoSplit.getDividerLocation());
		}
	}
	
	/**
	 * 另存为
	 * @return
	 */
	public boolean saveAs() {
		// The whole path is used as the basis for the default name.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		// The default name is the text between the last separator and the last dot, so
		// C:\data\sales.glmd gives sales on Windows; with no separator, or no dot after it, the
		// name is empty.
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		File saveFile = GMDql.dialogSelectFile(GV.appFrame, "glmd",
				GVDql.lastDirectory, MESSAGES.getMessage("public.save"),
				defaultName);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GVDql.lastDirectory = saveFile.getParent();
		// A chosen name without the glmd ending gets .glmd appended in the same folder, so report
		// becomes report.glmd.
		if (!sfile.toLowerCase().endsWith("glmd")) {
			saveFile = new File(saveFile.getParent(), saveFile
					.getName()
					+ ".glmd");
			sfile = saveFile.getAbsolutePath();
		}
		// When canSaveAsFile refuses the path, the sheet keeps its old name and nothing is
		// written.
		if (!GMDql.canSaveAsFile(sfile)) {
			return false;
		}
		// filePath now ends in glmd and the sheet is local, so the save call below writes the
		// local file directly instead of returning here.
		changeFileName(filePath, sfile);
		type = TYPE_LOCAL;
		return save();
	}

	/**
	 * 文件被另存为
	 * 
	 * @param oldFile
	 *            原文件名
	 * @param newFile
	 *            新的文件名
	 */
	public void changeFileName(String oldFile, String newFile) {
		// Moves the window menu entry, title, tool window entry and main title to the new name;
		// the model itself is not touched.
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		GVDql.toolWin.changeFileName(this, newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * 设置Sheet页是否已经被修改。并修改保存按钮状态
	 * @param changed boolean
	 */
	void setChanged(boolean changed) {
		// Enables command 4011 in both the menu and the toolbar exactly while there are unsaved
		// changes; the activation listener calls it with the current flag to resync the shared
		// toolbar.
		this.changed = changed;
        GVDql.appMenu.setEnable(new short[] { 4011 },
                this.changed);
        GVDql.appTool
                .setButtonEnabled((short) 4011, this.changed);
	}

	/**
	 * Generate a unique name
	 * 
	 * @param objList
	 *            同类型数据对象的列表
	 * @param type
	 * @return
	 */
	private String generateName(List<?> objList, byte type) {
		// Returns the prefix plus the smallest positive number not yet used as a name in objList:
		// with pseudo1 and pseudo2 present, type 3 gives pseudo3, and a free pseudo1 is reused
		// first. Any other type has an empty prefix and yields just the number.
		String prefix = "";
		switch (type) {
		case 1:
			prefix = GCDql.TITLE_TABLE;
			break;
		case 3:
			prefix = "pseudo";
			break;
		}
		int index = 1;
		while (ListUtils.isExistName(objList, prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	/**
	 * 选中对象并显示相应的编辑界面，编辑界面会自动刷新显示
	 * 
	 * @param node
	 *            树节点
	 */
	private void selectNodeAndShow(DqlTreeNode node) {
		selectNode(node, true);
	}

	/**
	 * 选中节点
	 * 
	 * @param node
	 * @param refreshNode
	 *            boolean 是否刷新当前节点,当前节点已经被修改，但是验证错误时，对话框关闭后，需要还原修改前的数据
	 *            false, 不刷新数据保留当前修改
	 */
	private void selectNode(DqlTreeNode node, boolean refreshNode) {
		// Selects the node in the tree of the stored main tab, makes it the current node and
		// updates the editor; a null node is ignored, so callers may pass findNode's result
		// directly.
		if (node == null) {
			return;
		}
		TreeNode[] path = node.getPath(); // 从根节点到当前节点的路径
		currentTree().setSelectionPath(new TreePath(path));
		setCurrentNode(node);
		updateNodeView(node, refreshNode);
	}
	
	/**
	 * 显示节点
	 * @param node
	 */
	private void showNode(DqlTreeNode node) {
		// Updates the editor only, leaving the tree selection and the stored current node
		// unchanged.
		updateNodeView(node, true);
	}

	/**
	 * Selected node or object to update the right window
	 * 
	 * @param node
	 * @param refreshNode boolean
	 * 
	 *            Whether to refresh the current node or current node has been
	 *            modified, but after the verification error, the dialog is
	 *            closed, you need to restore the data before the modification
	 *            false, leave the current modification without refreshing
	 */
	private void updateNodeView(DqlTreeNode node, boolean refreshNode) {
		// Resets commands for the current main tab, then picks the card for the node: a root shows
		// the list of all tables or pseudo tables, a table or field shows the table editor, and a
		// pseudo table shows the pseudo editor. With refreshNode false, table and pseudo nodes
		// only update commands and the panel keeps its input, while a root still reloads its list.
		int mainTab = mainTabs.getSelectedIndex();
		if (mainTab == TAB_SHEET) { // DQL页：可添加表，不可添加伪表
			enableMenus(new short[] { 4113, 4114 }, true);
			enableMenus(new short[] { 4111 }, false);
		} else {
			enableMenus(new short[] { 4111 }, true);
			enableMenus(new short[] { 4113, 4114 }, false);
		}
		// Node-specific commands start disabled and are enabled below per node type; a null node
		// leaves them all disabled.
		enableMenus(new short[] { 4115, 4119, 4120, 4116, 4121, 4123, 4125, 4127 }, false);
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 0: // 根节点
			if (mainTab == TAB_SHEET) {
				tableListView.setTableList(logicMetaData.getTableList());
				tableCardLayout.show(tableCardPanel, sheetListTitle);
				// On a root, command 4115 is enabled only while the list view has a selected row.
				enableMenus(new short[] { 4115 },
						(tableListView.getSelectedIndex() > -1));
			} else {
				pseudoListView.setTableList(logicMetaData.getPseudoTableList());
				pseudoCardLayout.show(pseudoCardPanel, titlePseudoList);
				enableMenus(new short[] { 4115 },
						(pseudoListView.getSelectedIndex() > -1));
			}
			break;
		case 2:
		case 1:
			boolean isField = false; // 当前节点是否是表的子字段
			int index = -1;
			// A field node is shown as its parent table, with index set to the field's position
			// for the panel; a field with no parent node is resolved to its table node by the name
			// of its Table.
			if (node.getType() == 2) { // 字段节点时，改为显示所在的表
				DqlTreeNode pNode = (DqlTreeNode) node.getParent();
				if (pNode == null) {
					Field f = (Field) node.getUserObject();
					Table t = f.getTable();
					pNode = findNode((byte) 1, t.getName());
				}
				index = pNode.getIndex(node);
				node = pNode;
				isField = true;
			}
			// Enable shortcut button
			// 1.Is a child field, do not enable the user interface to delete the node
			enableMenus(new short[] { 4115, 4119, 4120, 4116 }, !isField);
			// Enable row operations
			enableMenus(new short[] { 4121, 4123, 4125, 4127 }, true);
			if (refreshNode) {
				Table table = (Table) node.getUserObject();
				tablePanel.setTable(table, logicMetaData, index);
				tableCardLayout.show(tableCardPanel, GCDql.TITLE_TABLE);
			}
			break;
		case 3:
			enableMenus(new short[] { 4115, 4119, 4120, 4116, 4121, 4123, 4125, 4127 }, true);
			if (refreshNode) {
				PseudoTable table = (PseudoTable) node.getUserObject();
				// Set list object
				pseudoTablePanel.setPseudoTable(table, logicMetaData, 0);
				pseudoCardLayout.show(pseudoCardPanel, GCDql.TITLE_PSEUDO_TABLE);
			}
			break;
		}
		restoreDividers();
	}

	/**
	 * Unified management menu
	 */
	public static void enableMenus(short[] ids, boolean en) {
		// Updates the menu, and the toolbar buttons only when the active toolbar is a
		// ToolBarMetaData; a missing menu or toolbar is skipped.
		if (GVDql.appMenu != null) {
			GVDql.appMenu.setEnable(ids, en);
		}
		if (GVDql.appTool != null && (GVDql.appTool instanceof ToolBarMetaData)) {
			ToolBarMetaData tool = (ToolBarMetaData) GVDql.appTool;
			tool.setButtonsEnabled(ids, en);
		}
	}
	
	/**
	 * Returns the stored node of the tab given by mainTabIndex, which is null before any
	 * selection.
	 */
	private DqlTreeNode currentNode() {
		if (mainTabIndex == TAB_SHEET) {
			return selectedTableNode;			
		}
		return selectedPseudoNode;
	}

	/**
	 * 打开DqlQuery
	 */
	private void openDql() {
		// The query text is read from the dialog after setVisible returns and kept for the next
		// opening. Queries run through the dialog's own dqlQuery when the sheet type is 0 and
		// through this sheet's cloud client otherwise.
		if (!commitEdits()) {
			return;
		}
		reloadErrors();
		DialogDQLQuery ddt = new DialogDQLQuery(logicMetaData,
				dqlText) {
			private static final long serialVersionUID = 1L;

			public Object dqlQuery(String strDql, int dispRows) {
				if (SheetMetaData.this.type == 0) {
					return super.dqlQuery(strDql, dispRows);
				} else {
					ICloudClientDql cloud = SheetMetaData.this.getCloud();
					return cloud.dqlQuery(strDql, dispRows);
				}
			}
		};
		ddt.setVisible(true);
		dqlText = ddt.getDql();
	}

	/**
	 * Copy node
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean copyNode() {
		// Copies the table behind the current node, or behind its parent when a field is selected,
		// as a deep clone with a _bak name, appends it to the list and the tree and selects it. On
		// the pseudo tab only a pseudo table node (type 3) is copied, yet the sheet is marked
		// changed whenever the commit succeeds.
		DqlTreeNode oldNode = currentNode();
		if (oldNode == null) {
			return false;
		}
		if (!commitEdits()) {
			return false;
		}
		if (oldNode.getType() == 2) {
			oldNode = (DqlTreeNode) oldNode.getParent();
		}
		if (oldNode != null) {
			if (mainTabIndex == TAB_SHEET) {
				Table t = (Table) ((Table) oldNode.getUserObject()).deepClone();
				TableList tl = logicMetaData.getTableList();
				t.setName(copyName(t.getName(), tl));
				tl.add(t);
				logicMetaData.setTableList(tl);
				addTableNode(t);
			} else if (oldNode.getType() == 3) {
				PseudoTable t = (PseudoTable) ((PseudoTable) oldNode
						.getUserObject()).deepClone();
				List<PseudoTable> tl = logicMetaData.getPseudoTableList();
				t.setName(copyName(t.getName(), tl));
				tl.add(t);
				logicMetaData.setPseudoTableList(tl);
				addPseudoTableNode(t, true);
			}
			reloadErrors();
		}
		setChanged(true);
		return true;
	}

	/**
	 * 表名copy重命名
	 * @param name String
	 * @param list List<?>
	 * @return String
	 */
	private String copyName(String name, List<?> list) {
		// orders becomes orders_bak; if that is taken, orders_bak1, then orders_bak2, and so on,
		// returning the first name not found in list.
		String dupName = name + BAK_SUFFIX;
		if (ListUtils.getListItemByName(list, dupName) == null) {
			return dupName;
		}
		int index = 1;
		while (ListUtils.getListItemByName(list, dupName + index) != null) {
			index++;
		}
		return dupName + index;
	}

	/**
	 * 添加表
	 * @param type int 表类型
	 * @return boolean
	 */
	private boolean addTable(int type) {
		// Adds a table of the given type, 0 or 1 as passed by executeCmd, named by generateName,
		// at the end of the list and the tree, then recomputes errors. A missing table list is
		// created and stored first.
		if (!commitEdits()) {
			return false;
		}
		TableList tl = logicMetaData.getTableList();
		if (tl == null) {
			tl = new TableList();
			logicMetaData.setTableList(tl);
		}
		Table t = new Table(logicMetaData);
		t.setName(generateName(tl, (byte) 1));
		t.setType(type);
		tl.add(t);
		logicMetaData.setTableList(tl);
		addTableNode(t);
		reloadErrors();
		return true;
	}

	/**
	 * 添加伪表
	 * @return boolean
	 */
	@SuppressWarnings("unchecked") 
	private boolean addPseudoTable() {
		// Adds a pseudo table named by generateName at the end of the list and the pseudo tree,
		// creating the list when the model has none.
		if (!commitEdits()) {
			return false;
		}
		List<PseudoTable> tl = logicMetaData.getPseudoTableList();
		if (tl == null) {
			tl = new ArrayList<PseudoTable>();
			logicMetaData.setPseudoTableList(tl);
		}
		PseudoTable t = new PseudoTable();
		t.setName(generateName(tl, (byte) 3));
		tl.add(t);
		logicMetaData.setPseudoTableList(tl);
		addPseudoTableNode(t, true);
		return true;
	}

	/**
	 * 添加表节点
	 * @param t Table
	 */
	DqlTreeNode addTableNode(Table t) {
		// Appends the node as the root's last child, matching a table appended to the end of the
		// list, so list and tree indexes stay equal. The node is stored as current before the
		// child refresh and the selection act on it.
		DqlTreeNode node = new DqlTreeNode(t, (byte) 1);
		setCurrentNode(node);
		DqlTreeNode root = tableTree.getRoot();
		root.add(node);
		((DefaultTreeModel) tableTree.getModel()).nodeStructureChanged(root);
		refreshTableChildren(node);
		selectNodeAndShow(node);
		scrollToNode(node);
		setChanged(true);
		return node;
	}

	/**
	 * 添加伪表节点
	 * @param pt PseudoTable
	 */
	private DqlTreeNode addPseudoTableNode(PseudoTable pt, boolean showNode) {
		// Pseudo-tree version of addTableNode; with showNode false the node is added without being
		// selected or scrolled to, and refreshTableChildren adds no children for a pseudo table.
		DqlTreeNode node = new DqlTreeNode(pt, (byte) 3);
		setCurrentNode(node);
		DqlTreeNode root = pseudoTableTree.getPseudoTableRoot();
		root.add(node);
		((DefaultTreeModel) pseudoTableTree.getModel()).nodeStructureChanged(root);
		refreshTableChildren(node);
		if (showNode) {
			selectNodeAndShow(node);
			scrollToNode(node);
		}
		setChanged(true);
		return node;
	}
	
	/**
	 * 分析表结构的变化
	 * @param t Table
	 * @param oldTableName 原表名，键名可能修改，或者删除
	 */
	private boolean analyzeTable(Table t, String oldTableName) {
		// commitEdits treats a true result as a structure change that needs dimension names
		// updated; deleteNode passes a null table with the deleted table's name.
		return GMDql.analyze(logicMetaData, t, oldTableName);
	}

	/**
	 * 删除节点
	 * @return
	 */
	private boolean deleteNode() {
		// Asks for confirmation before looking at the selection. A root deletes the rows selected
		// in the list view; a table or pseudo table node deletes that one object from the list and
		// from the tree at the same index, which relies on tree order matching list order. Any
		// other node type leaves index at -1 and returns false.
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, MESSAGES
				.getMessage("sheetmetadata.querydeletetable"), MESSAGES
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		DqlTreeNode root = null;
		int newIndex = -1;
		int index = -1;
		DqlTreeNode oldNode = currentNode();
		switch (oldNode.getType()) {
		case 0: { // 批量删除节点
			if (mainTabIndex == TAB_SHEET) {
				int[] rows = tableListView.getSelectedIndexes();
				if (rows == null || rows.length == 0) {
					return false;
				}
				List<Table> tl = logicMetaData.getTableList();
				// With the selected indexes in ascending order, removing from the last one down
				// keeps the lower indexes valid: for rows 1 and 3, row 3 goes first and row 1
				// stays where it was.
				for (int i = rows.length - 1; i >= 0; i--) {
					tl.remove(rows[i]);
				}
			} else {
				int[] rows = pseudoListView.getSelectedIndexes();
				if (rows == null || rows.length == 0) {
					return false;
				}
				List<PseudoTable> tl = logicMetaData.getPseudoTableList();
				for (int i = rows.length - 1; i >= 0; i--) {
					tl.remove(rows[i]);
				}
			}
			reloadErrors();
			// After a batch delete the tree is rebuilt from the model instead of removing nodes
			// one by one.
			GMDql.check(logicMetaData);
			setChanged(true);
			if (mainTabIndex == TAB_SHEET) {
				tableTree.setConfig(logicMetaData);
			} else {
				pseudoTableTree.setConfig(logicMetaData);
			}
			selectRoot();
			return true;
		}
		case 1: { // 表树
			List<Table> tl = logicMetaData.getTableList();
			Table t;
			if (oldNode.getType() == 1) {
				t = (Table) oldNode.getUserObject();
				index = tl.indexOf(t);
			} else {
				index = tableListView.getSelectedIndex();
				t = tl.get(index);
			}
			String tableName = t.getName();
			if (index < 0) {
				return false;
			}
			tl.remove(index);
			if (tl.size() != 0) {
				// The selection moves to the previous table, or to the new first one: removing
				// index 2 selects 1, removing 0 selects 0, and an emptied list selects the root.
				newIndex = index == 0 ? 0 : index - 1;
			}
			// Runs after removal with a null table and the deleted name, so dependent metadata can
			// drop references to that table.
			analyzeTable(null, tableName);
			DefaultTreeModel treeModel = (DefaultTreeModel) currentTree().getModel();
			root = (DqlTreeNode) treeModel.getRoot();
			break;
		}
		case 3: {
			List<PseudoTable> pl = logicMetaData.getPseudoTableList();
			if (oldNode.getType() == 3) {
				PseudoTable t = (PseudoTable) oldNode.getUserObject();
				index = pl.indexOf(t);
			} else {
				index = pseudoListView.getSelectedIndex();
				PseudoTable t = pl.get(index);
			}
			if (index < 0) {
				return false;
			}
			pl.remove(index);
			if (pl.size() != 0) {
				newIndex = index == 0 ? 0 : index - 1;
			}
			root = pseudoTableTree.getPseudoTableRoot();
			break;
		}
		}
		if (index < 0) {
			return false;
		}
		root.remove(index);
		DefaultTreeModel treeModel = (DefaultTreeModel) currentTree().getModel();
		treeModel.nodeStructureChanged(root);
		selectNodeAndShow(newIndex == -1 ? root : (DqlTreeNode) root.getChildAt(newIndex));
		reloadErrors();
		setChanged(true);
		// Refresh tableListView
		if (mainTabIndex == TAB_SHEET) {
			tableListView.setTableList(logicMetaData.getTableList());
		} else {
			pseudoListView.setTableList(logicMetaData.getPseudoTableList());
		}
		return true;
	}

	/**
	 * 排序
	 * @return
	 */
	@SuppressWarnings("unchecked") 
	private boolean sortNodes(boolean asc) {
		// Sorts the current list in place with a TableComparator built from the negated asc flag,
		// rebuilds the tree from the model so its order follows the list, and selects the root.
		if (!commitEdits()) {
			return false;
		}
		List<?> tl = currentList();
		if (tl == null) {
			return false;
		}
		Collections.sort(tl, new TableComparator(!asc));
		if (mainTabIndex == TAB_SHEET) {
			tableTree.setConfig(logicMetaData);
		} else {
			pseudoTableTree.setConfig(logicMetaData);
		}
		setChanged(true);
		selectRoot();
		return true;
	}
	
	private void selectRoot() {
		if (mainTabIndex == TAB_PSEUDO) {
			selectPseudoRoot();
		} else {
			selectTableRoot();
		}
	}
	
	private void selectPseudoRoot() {
		selectNodeAndShow(pseudoTableTree.getPseudoTableRoot());
	}
	
	private void selectTableRoot() {
		DqlTreeNode root = (DqlTreeNode) tableTree.getModel().getRoot();
		selectNodeAndShow(root);
	}

	/**
	 * 节点是表的子字段
	 * @param node DqlTreeNode
	 * @return boolean
	 */
	private boolean isFieldNode(DqlTreeNode node) {
		return node.getType() == 2;
	}

	/**
	 * 当前所在界面的节点对象的列表
	 * @return List<?>
	 */
	private List<?> currentList() {
		// On the pseudo tab nothing is returned until a pseudo node has been selected, so sorting
		// does nothing there before the first selection.
		List<?> tl = null;
		if (mainTabIndex == TAB_SHEET) { // 表
			tl = logicMetaData.getTableList();
		} else { // 伪表
			if (selectedPseudoNode == null) {
				return null;
			}
			tl = logicMetaData.getPseudoTableList();
		}
		return tl;
	}

	/**
	 * 节点上下移动
	 * @param isUp boolean
	 * @return boolean
	 */
	private boolean moveNode(boolean isUp) {
		// Moves the current table or pseudo table one place in both the list and the tree, lifting
		// a field to its table; the tree index is used for the list as well.
		// DefaultMutableTreeNode.insert first detaches the node, so reinserting at index - 1 or
		// index + 1 swaps it with its neighbour: moving index 2 up swaps list items 1 and 2 and
		// reinserts the node at 1. The first node cannot move up and the last cannot move down.
		DqlTreeNode oldNode = currentNode();
		if (oldNode == null) {
			return false;
		}
		if (!commitEdits()) {
			return false;
		}
		List<?> list = currentList();
		if (isFieldNode(oldNode)) { // 字段节点时移动所在的表
			oldNode = (DqlTreeNode) oldNode.getParent();
		}
		DqlTreeNode pNode = (DqlTreeNode) oldNode.getParent();
		int index = pNode.getIndex(oldNode);
		if (isUp) { // Move up
			if (index == 0) {
				// 同一列表里的第一行不能再上移
				return false;
			}
			ListUtils.moveUp(list, index);
			pNode.insert(oldNode, index - 1);
		} else { // Move down
			int count = pNode.getChildCount();
			if (index == count - 1) {
				// 同一列表里的最后一行不能再下移
				return false;
			}
			ListUtils.moveDown(list, index);
			pNode.insert(oldNode, index + 1);
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) currentTree().getModel();
		treeModel.nodeStructureChanged(pNode);
		setChanged(true);
		TreePath path = new TreePath(oldNode.getPath());
		currentTree().setSelectionPath(path);
		scrollPath(currentTree(), path);
		showNode(oldNode);
		return true;
	}

	/**
	 * Row operations, including adding rows, deleting rows, moving up and down
	 * 
	 * @param cmd
	 *            short 命令
	 */
	private void editRow(short cmd) {
		// Forwards a row command to the panel from currentPanel; the sheet is marked changed only
		// when the panel reports success, and with no panel, as on the view subtab, nothing
		// happens.
		IPanelDql pl = currentPanel();
		if (pl == null) {
			return;
		}
		switch (cmd) {
		case GCDql.iADD_ROW: // 添加行
			if (!pl.addRow()) {
				return;
			}
			break;
		case GCDql.iREMOVE_ROW: // 删除行
			if (!pl.removeRow()) {
				return;
			}
			break;
		case GCDql.iMOVE_ROW_UP: // 上移行
			if (!pl.rowUp()) {
				return;
			}
			break;
		case GCDql.iMOVE_ROW_DOWN: // 下移行
			if (!pl.rowDown()) {
				return;
			}
			break;
		}
		setChanged(true);
	}
	
	/**
	 * The table panel counts only once a table-tree node is selected; on the pseudo tab the pseudo
	 * panel is returned even with no pseudo node selected.
	 */
	private IPanelDql currentPanel() {
		if (mainTabIndex == TAB_SHEET) {
			switch (subTabIndex) {
			case TAB_TABLE:
				if (selectedTableNode != null) {
					return tablePanel;
				}
				break;
			case TAB_LEVEL:
				return levelPanel;
			}
			return null;
		}
		return pseudoTablePanel;
	}

	/**
	 * Execute menu command, override method
	 */
	public Object executeCmd(short cmd) {
		// Every branch returns null, so the results of the individual actions are not passed on to
		// the caller.
		switch (cmd) {
		case GCDql.iSAVE:
			save();
			break;
		case GCDql.iSAVEAS:
			saveAs();
			break;
		case GCDql.iEXPORT_SPL:
			exportPseudo();
			break;
		case GCDql.iADD_PSEUDO_TABLE:
			addPseudoTable();
			break;
		case GCDql.iADD_TABLE:
			// The two add-table commands differ only in the table type, 0 or 1, given to addTable.
			addTable(0);
			break;
		case GCDql.iADD_PTABLE:
			addTable(1);
			break;
		case GCDql.iREMOVE_TABLE:
			deleteNode();
			break;
		case GCDql.iDUPLICATE:
			if (!copyNode()) {
				return null;
			}
			break;
		case GCDql.iTABLE_ASC:
			sortNodes(true);
			break;
		case GCDql.iTABLE_DESC:
			sortNodes(false);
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
			editRow(cmd);
			break;
		case GCDql.iLOAD_DB:
			importDb();
			break;
		case GCDql.iEDIT_DICT:
			newDictionary();
			break;
		case GCDql.iEDIT_VISIBLE:
			newVisibility();
			break;
		case GCDql.iMERGE_LMD:
			merge();
			break;
		case GCDql.iLOAD_TABLE:
			importPseudo();
			break;
		case GCDql.iDQL_QUERY:
			openDql();
			break;
		case GCDql.iSHOW_ERROR:
			// Toggles the error pane and records the new state in ConfigOptions.bViewError.
			if(!isErrorPaneShown()){
				showErrorPane();
				ConfigOptions.bViewError = Boolean.TRUE;
			}else{
				hideErrorPane();
				ConfigOptions.bViewError = Boolean.FALSE;
			}
			break;
		default:
			return null;
		}
		return null;
	}
	
	private boolean isErrorPaneShown(){
		// The pane counts as shown when more than 20 pixels separate the divider from the split's
		// bottom: in a 600 pixel split, a divider at 590 reads as hidden and one at 450 as shown.
		return (mainSplit.getHeight() - mainSplit.getDividerLocation() > 20);
	}
	
	private void showErrorPane(){
		// A double argument places the divider proportionally, so 0.75 leaves a quarter of the
		// height for the error panel.
		mainSplit.setDividerLocation(DIVIDER_RATIO);
	}
	
	private void hideErrorPane(){
		// 1.0 moves the divider to the bottom, collapsing the error panel.
		mainSplit.setDividerLocation(1.0);
	}

	/**
	 * 选择数据库导入表
	 */
	private void importDb() {
		// Does nothing without a data source model or with an empty one. When exactly one data
		// source is open it is used directly; with none or several the user picks one, and
		// cancelling ends the import. The chosen tables are imported by DbImportProgress, and any
		// throwable it raises is shown instead of propagated.
		if (GV.dsModel == null || GV.dsModel.isEmpty()) {
			return;
		}
		if (!commitEdits()) {
			return;
		}
		List<DataSource> activeDs = new ArrayList<DataSource>();
		for (int i = 0; i < GV.dsModel.size(); i++) {
			DataSource ds = GV.dsModel.getDataSource(i);
			if (ds != null && !ds.isClosed()) {
				activeDs.add(ds);
			}
		}
		DataSource ds;
		if (activeDs.size() == 1) {
			ds = activeDs.get(0);
		} else {
			DialogSelectDataSource dsds = new DialogSelectDataSource(
					(byte) 1);
			dsds.setVisible(true);
			if (dsds.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			ds = dsds.getDataSource();
		}
		Vector<String> existNames = new Vector<String>();
		DialogLoadDB dld = new DialogLoadDB(ds, existNames);
		dld.setVisible(true);
		if (dld.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			DialogDBProgressBar dp = new DbImportProgress(this, ds, dld
					.getSchema(), dld.getTables(), dld.isStop());
			dp.setVisible(true);
		} catch (Throwable e) {
			GMDql.showException(GV.appFrame, e);
		}
	}

	/**
	 * 删除表节点
	 * 
	 * @param root DqlTreeNode
	 * @param tableName String
	 */
	private void removeTableNode(DqlTreeNode root, String tableName) {
		// Removes only the first direct child whose object name matches; the tree model is not
		// notified, so the caller must fire nodeStructureChanged.
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			DqlTreeNode node = (DqlTreeNode) root.getChildAt(i);
			Object t = node.getUserObject();
			String name = GMDql.getObjectName(t);
			if (name != null && name.equals(tableName)) {
				root.remove(i);
				break;
			}
		}
	}

	/**
	 * get table name without conflict - redundant table names with a numbered suffix
	 * 
	 * @param name
	 *            表名
	 * @param existNames
	 *            已经存在的表名，结果应该与这些表名没有冲突
	 * @return
	 */
	private String backupName(String name, Vector<String> existNames) {
		// Returns name_bak, or name_bak2, name_bak3 and so on while the candidate is in
		// existNames; num is raised before its first use, so the first numbered candidate is 2. An
		// invalid name is returned unchanged, and matching here is exact while importPseudoTables
		// detects clashes ignoring case.
		if (!StringUtils.isValidString(name)) {
			return name;
		}
		String newName = name + BACKUP_SUFFIX;
		int num = 1;
		while (existNames.contains(newName)) {
			num++;
			newName = name + BACKUP_SUFFIX + num;
		}
		return newName;
	}
	
	/**
	 * 从伪表导入表
	 */
	private void importPseudo() {
		// Lists each pseudo table whose source object is a pseudo table, or a table with a data
		// structure, and has at least one field; the user picks tables and fields in a dialog, and
		// tables are then built from them on the DQL table subtab. With no pseudo tables a message
		// is shown and nothing happens.
		if (!commitEdits()) {
			return;
		}
		List<PseudoTable> ptl = logicMetaData.getPseudoTableList();
		int ptSize = ptl == null ? 0 : ptl.size();
		if (ptSize == 0) {
			JOptionPane.showMessageDialog(GVDql.appFrame, MESSAGES
					.getMessage("sheetmetadata.nopseudo"));
			return;
		}
		// 所有可导入的伪表的列表，源对象无法得到或没有字段的伪表被过滤掉
		Vector<String> titles = new Vector<String>();
		// Keys: pseudo table names, values: their field names
		LinkedHashMap<String, String[]> tableFieldMap = new LinkedHashMap<String, String[]>();
		// LinkedHashMap keeps the pseudo tables in list order for the dialog; a second pseudo
		// table with the same name replaces the first entry's fields but adds its title again.
		for (PseudoTable pt : ptl) {
			if (pt == null) {
				continue;
			}
			Object srcObj = pt.getSourceObject();
			if (srcObj == null) {
				continue;
			}
			String[] fields;
			if (srcObj instanceof com.quatafen.pseudo.PseudoTable) { // 伪表
				com.quatafen.pseudo.PseudoTable pseudoTable = (com.quatafen.pseudo.PseudoTable) srcObj;
				Vector<String> allFieldNames = GMDql.getPseudoFieldNames(pseudoTable);
				// Field names
				fields = allFieldNames.toArray(new String[allFieldNames.size()]);
			} else if (srcObj instanceof com.quatafen.dm.Table) { // 序表
				com.quatafen.dm.Table t = (com.quatafen.dm.Table) srcObj;
				com.quatafen.dm.DataStruct ds = t.dataStruct();
				if (ds == null) {
					continue;
				}
				fields = ds.getFieldNames();
			} else {
				continue;
			}
			if (fields == null || fields.length == 0) { // 没有字段的伪表
				continue;
			}
			String ptName = pt.getName();
			tableFieldMap.put(ptName, fields);
			titles.add(ptName);
		}
		
		// Existing table names go to the dialog and also decide name clashes in
		// importPseudoTables.
		Vector<String> existTables = new Vector<String>();
		TableList tl = logicMetaData.getTableList();
		if (tl != null) {
			for (Table t : tl) {
				if (t != null) {
					existTables.add(t.getName());
				}
			}
		}
		DialogSelectTable dtf = new DialogSelectTable(tableFieldMap, existTables, titles);
		dtf.setVisible(true);
		if (dtf.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		if (tl == null) {
			tl = new TableList();
			logicMetaData.setTableList(tl);
		}
		// The tabs are switched with preventSelect raised, so the listeners neither commit nor
		// refresh; refreshMainTab then records the new indexes and selects the node itself.
		try {
			preventSelect = true;
			mainTabs.setSelectedIndex(TAB_SHEET);
			subTabs.setSelectedIndex(TAB_TABLE);
			refreshMainTab();
		} finally {
			preventSelect = false;
		}

		DqlTreeNode node = null;
		// 表名可能被重新命名，映射字段名
		Map<String, String> titleMap = dtf.getTitleMap();
		int opt = dtf.getOpt();
		Map<String, String[]> selectedMap = dtf.getSelectedMap();
		node = importPseudoTables(existTables, opt, selectedMap, titleMap);

		// One structure change event on the root covers every table added by the import, and the
		// last added or matched table is then selected and shown.
		DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
		treeModel.nodeStructureChanged(tableTree.getRoot());
		if (node != null) {
			setChanged(true);
			TreePath path = new TreePath(node.getPath());
			tableTree.setSelectionPath(path);
			scrollPath(tableTree, path);
			showNode(node);
		}
		reloadErrors();
	}

	/**
	 * 从伪表导入到表
	 * @param existTables 已经存在的表的名称列表
	 * @param opt 导入选项：修改已有表，重命名导入的表，跳过已有表
	 * @param selectedMap 需要导入的伪表名,伪表字段名
	 * @param titleMap 修改后的表名
	 * @return
	 */
	@SuppressWarnings("unchecked") 
	private DqlTreeNode importPseudoTables(Vector<String> existTables, int opt, 
			Map<String, String[]> selectedMap, Map<String, String> titleMap) {
		// For each selected pseudo table the target name is its titleMap entry, or its own name.
		// When that name clashes with an existing one, ignoring case, opt 0 extends the existing
		// table, opt 1 imports under a backupName name that is written back to titleMap, and opt 2
		// skips it and drops its titleMap entry. New tables take the pseudo table's name as source
		// and type 0; the node of the last table handled is returned, or null.
		TableList tl = logicMetaData.getTableList();
		DqlTreeNode node = null;
		for (Iterator<String> it = selectedMap.keySet().iterator(); it.hasNext();) {
			String pseudoTableName = it.next();
			PseudoTable pt = findPseudoTable(logicMetaData, pseudoTableName);
			if (pt == null) {
				continue;
			}
			String tableName = pseudoTableName;
			String title = titleMap.get(tableName);// 表名可能被用户修改
			if (title != null) {
				tableName = title;
			}
			String[] colNames = selectedMap.get(pseudoTableName);
			Table table = null;
			String bakName = null;
			if ( existTables != null && containsIgnoreCase(existTables, tableName) ) { // 已经存在同名表
				switch (opt) {
				case 0: // 修改已有表
					table = logicMetaData.getTableByName(tableName);
					break;
				case 1: // 重命名导入的表
					bakName = backupName(tableName, existTables);
					break;
				case 2: // 跳过已有表
					titleMap.remove(pseudoTableName);
					continue;
				}
			}
			table = buildTable(table, pt, colNames, titleMap);
			if (table == null) {
				continue;
			}
			// Option 1, or any table not yet in the list, adds a new table to the list and tree.
			// An existing table was changed in place, and only its node is looked up.
			if (opt == 1 || tl.indexOf(table) < 0) {
				if (bakName != null) {
					tableName = bakName;
					titleMap.put(pseudoTableName, bakName);
				}
				table.setName(tableName);
				table.setSource(pseudoTableName);
				table.setType(0);
				tl.add(table);
				node = addTableNode(table);
			} else {
				node = findNode((byte) 1, table.getName()); // 已有表
			}
		}
		return node;
	}

	/**
	 * 忽略大小写判断表是否存在
	 * @param existTables Vector<String>
	 * @param tableName String
	 * @return boolean
	 */
	private boolean containsIgnoreCase(Vector<String> existTables,
			String tableName) {
		// A null list or name counts as absent; otherwise any name equal ignoring case is a hit,
		// so Orders clashes with orders.
		if (existTables == null || tableName == null) {
			return false;
		}
		for (String n : existTables) {
			if (tableName.equalsIgnoreCase(n)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create a table based on a pseudo table
	 * @param t Table existing table, may be null
	 * @param pt PseudoTable pseudo table
	 * @param colNames 
	 * @param titleMap Temporary table name, could be re-entered
	 * @return Table
	 */
	@SuppressWarnings("unchecked") 
	private Table buildTable(Table t, PseudoTable pt, String[] colNames,
			Map<String, String> titleMap) {
		// Reads field names and primary keys from the source object, and field types only when it
		// is a pseudo table; a missing or unsupported source, or a table without a data structure,
		// gives null. The primary key becomes the source keys that are real fields, and stays as
		// it was when none are. A Field is added for each chosen column not already in the table,
		// named and sourced by the column, while existing fields stay unchanged.
		Object srcObj = pt.getSourceObject();
		if (srcObj == null) {
			return null;
		}
		List<String> fieldNameList = new ArrayList<String>();
		List<String> pkl = new ArrayList<String>();
		String key;
		String[] fieldNames = null;
		String[] primarys = null;
		byte[] fieldTypes = null;

		if (srcObj instanceof com.quatafen.pseudo.PseudoTable) {
			com.quatafen.pseudo.PseudoTable pseudoTable = (com.quatafen.pseudo.PseudoTable) srcObj;
			fieldNames = pseudoTable.getFieldNames();
			primarys = pseudoTable.getPrimaryKey();
			fieldTypes = pseudoTable.getFieldTypes();
		} else if (srcObj instanceof com.quatafen.dm.Table) {
			com.quatafen.dm.Table table = (com.quatafen.dm.Table) srcObj;
			com.quatafen.dm.DataStruct ds = table.dataStruct();
			if (ds == null) {
				return null;
			}
			fieldNames = ds.getFieldNames();
			primarys = ds.getPrimary();
		} else {
			return null;
		}
		if (t == null) { // 新建表
			t = new Table(logicMetaData);
		}
		key = pt.getKey();
		// Any key containing the text @t sets the time key flag; this method never clears it.
		if (key != null && key.indexOf("@t") > -1) {
			t.setHasTimeKey(true);
		}
		if (fieldNames != null) {
			for (String fn : fieldNames) { // 不按colNames过滤
				fieldNameList.add(fn);
			}
		}
		if (fieldNameList != null && primarys != null) {
			for (String pk : primarys) { // 不按colNames过滤
				if (fieldNameList.contains(pk)) {
					pkl.add(pk);
				}
			}
			if (!pkl.isEmpty()) { // 没有主键时不覆盖原有主键
				t.setPK(pkl);
			}
		}
		FieldList fl = t.getFieldList();
		if (fl == null) {
			fl = new FieldList();
			t.setFieldList(fl);
		}
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				String fn = colNames[i];
				Field f = fl.getByName(fn);
				if (f == null) { // 字段不存在
					f = new Field(logicMetaData);
					f.setName(fn);
					f.setSource(fn);
					int fi = fieldNameList.indexOf(fn);
					// A type is taken from the same position in fieldTypes only when the column is
					// among the source fields and the array reaches that index; otherwise no data
					// type is set on the new field.
					if ( fieldTypes != null && fi > -1 && fieldTypes.length > fi ) {
						f.setDataType(fieldTypes[fi]);						
					}
					fl.add(f);
				}
			}
		}
		return t;
	}

	/**
	 * Get pseudo table by name
	 */
	private PseudoTable findPseudoTable(LogicMetaData lmd, String name) {
		// Exact, case-sensitive match returning the first pseudo table with that name, or null for
		// null input, a missing list or no match.
		if (lmd == null || name == null) {
			return null;
		}
		List<PseudoTable> pts = lmd.getPseudoTableList();
		if (pts == null) {
			return null;
		}
		for (PseudoTable pt : pts) {
			if (name.equals(pt.getName())) {
				return pt;
			}
		}
		return null;
	}
	
	/**
	 * 把伪表导出
	 */
	private void exportPseudo() {
		// Offers to save unsaved changes first and stops when the user cancels or the save fails.
		// The default export name is the model file's name without .glmd; for a cloud sheet (type
		// 1) everything up to the first dot is dropped before that. Each pseudo table with export
		// expressions fills one row of a five-column cell set; a file ending in spl is written by
		// AppUtil.writeSPLFile, while splx and dfx go through CellSetUtil.
		if (!confirmSave()) {
			return;
		}
		String fileName = filePath;
		if (type == 1) {
			int index = fileName.indexOf(".");
			if (index > 0) {
				fileName = fileName.substring(index + 1);
			}
		}
		File mdFile = new File(fileName);
		fileName = mdFile.getName();
		if (fileName.toLowerCase().endsWith("glmd")) {
			// Removes the dot and the four letters, so sales.glmd becomes sales.
			fileName = fileName.substring(0,
					fileName.length() - 1 - "glmd".length());
		}
		File f = GMDql.dialogSelectFile(GV.appFrame, "splx,spl,dfx",
				GVDql.lastDirectory, null, fileName);
		if (f == null) {
			return;
		}
		
		List<PseudoTable> ptl = logicMetaData.getPseudoTableList();
		int ptSize = ptl == null ? 0 : ptl.size();

		if (ptl == null || ptl.isEmpty()) {
			JOptionPane.showMessageDialog(GVDql.appFrame, MESSAGES
					.getMessage("sheetmetadata.nopseudo"));
			return;
		}
		// One row is reserved per pseudo table; a table without export expressions is skipped
		// without using a row, leaving trailing rows empty.
		PgmCellSet cellSet = new PgmCellSet(ptSize, 5);
		int row;
		int JSON_COL = 1;
		cellSet.getColCell(JSON_COL).setWidth(400); // 第一列加宽
		// 添加数据
		if (ptl != null) {
			row = 1;
			for (PseudoTable pt : ptl) {
				// getExportSpl receives the target row number, and its strings fill that row from
				// column 1 onward.
				String[] exps = pt.getExportSpl(row);
				if (exps == null) {
					continue;
				}
				for (int c = 1; c <= exps.length; c++) {
					PgmNormalCell cell = cellSet.getPgmNormalCell(row, c);
					cell.setExpString(exps[c - 1]);
				}
				row++;
			}
		}
		try {
			String filePath = f.getAbsolutePath();
			if (filePath.toLowerCase().endsWith("spl")) {
				AppUtil.writeSPLFile(filePath, cellSet);
			} else {
				CellSetUtil.writePgmCellSet(filePath, cellSet);
			}
			JOptionPane.showMessageDialog(GVDql.appFrame, 
					MESSAGES.getMessage("sheetmetadata.exportfilesucc", f.getAbsolutePath()));
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e);
		}
	}

	/**
	 * new Dictionary through the current data model
	 */
	private void newDictionary() {
		// Builds a dictionary from the committed model, opens it in a new sheet under a generated
		// name, and marks that sheet changed.
		if (!commitEdits()) { 
			return;
		}
		Dictionary dict = GMDql.createDictionary(logicMetaData);
		String fileName = GVDql.getNewName(GCDql.NEW_DICTIONARY);
		try {
			SheetDictionary sheet = new SheetDictionary( fileName, dict);
			GVDql.getDQL().openSheet( sheet, false);
			sheet.setDataChanged(true);
		} catch(Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
	}

	/**
	 * create Visibility through current data model
	 * @return Visibility
	 */
	private Visibility newVisibility() {
		// Like newDictionary, but the new sheet is also given this model; the visibility is
		// returned even when opening the sheet fails.
		if (!commitEdits()) { 
			return null;
		}
		Visibility vis = GMDql.createVisibility(logicMetaData);
		String fileName = GVDql.getNewName(GCDql.NEW_VISIBILITY);
		try {
			SheetVisibility sheet = new SheetVisibility(fileName, vis);
			GVDql.getDQL().openSheet(sheet, false);
			sheet.setLogicMetaData(logicMetaData);
			sheet.setDataChanged(true);
		} catch(Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
		return vis;
	}

	/**
	 * Scroll Bar Node
	 * @param node 树形节点
	 */
	private void scrollToNode(DqlTreeNode node) {
		// Scrolls the current tree to the node; if that throws, the tree's scroll bar is moved to
		// its maximum, matching nodes appended at the end, and a second failure is ignored.
		if (node == null) {
			return;
		}
		// 滚动条在树节点中滚动
		try {
			currentTree().scrollPathToVisible(new TreePath(node.getPath()));
		} catch (Exception ex) {
			// 失败时滚动到底部
			try {
				JScrollBar jsb;
				if (mainTabIndex == TAB_SHEET) {
					jsb = tableScroll.getVerticalScrollBar();
				} else {
					jsb = pseudoScroll.getVerticalScrollBar();
				}
				jsb.setValue(jsb.getMaximum());
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Scroll bar node
	 * @param jtree JTree
	 * @param path TreePath
	 */
	private void scrollPath(JTree jtree, TreePath path) {
		if (path != null) {
			try {
				jtree.scrollPathToVisible(path);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 有修改时提示保存文件
	 */
	private boolean confirmSave() {
		// Returns true when nothing is unsaved, when the user declines saving, or when the save
		// succeeds; cancelling or closing the dialog returns false so the caller stops.
		boolean saved = true;
		if (changed) {
			String t1 = IdeDqlMessage.get().getMessage("public.querysave",
					IdeDqlMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeDqlMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVDql.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				saved = save();
				break;
			case JOptionPane.NO_OPTION:
				saved = true;
				break;
			default:
				return false;
			}
		}
		return saved;
	}

	/**
	 * merge file into current data model
	 */
	public void merge() {
		// Merges one or more glmd files into a copy of the current model, so cancelling at any
		// file leaves the sheet's model untouched. Only after every file merges is the copy
		// adopted, errors reloaded, the trees given the new model and the table root shown.
		// mergeAll is reset for each merge, while mergeType keeps the last choice as the dialog
		// default.
		if (!commitEdits()) { // Compulsory Input Validation
			return;
		}
		File[] files = GMDql.dialogSelectFiles(GV.appFrame, "glmd");
		if (files == null || files.length == 0) {
			return;
		}
		try {
			mergeAll = false;
			LogicMetaData lmd1 = new LogicMetaData();
			// lmd1 is filled from the JSON text of the current model instead of sharing its
			// object.
			lmd1.setParamsFromJson(logicMetaData.toJsonString());
			for (int i = 0; i < files.length; i++) {
				if (!mergeFile(lmd1, files[i].getAbsolutePath())) {
					return;
				}
			}
			logicMetaData = lmd1;
			// Reload errors and check the merged data model
			reloadErrors();
			GMDql.check(logicMetaData);
			setChanged(true);
			resetTableConfigs();
			setSubTab(TAB_TABLE);
			selectTableRoot();
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
		}
	}

	/**
	 * 选择文件合并到当前数据模型中
	 * 
	 * @return boolean
	 */
	private boolean mergeFile(LogicMetaData lmd1, String path2)
			throws Exception {
		// A file that reads as null is skipped and the merge goes on; a read exception ends the
		// whole merge in merge's handler.
		LogicMetaData lmd2 = IOUtil.readLogicMetaData(path2);
		if (lmd2 == null) { // Ignore invalid files
			return true;
		}
		if (!mergeMetaData(lmd1, lmd2, path2)) {
			return false;
		}
		return true;
	}

	/**
	 * 合并LogicMetaData到lmd1
	 * 
	 * @param lmd1
	 * @param lmd2
	 * @return boolean
	 */
	@SuppressWarnings("unchecked") 
	private boolean mergeMetaData(LogicMetaData lmd1, LogicMetaData lmd2,
			String path2) {
		// When the target has no table list it takes the incoming list whole. Otherwise each
		// incoming table without a name match is appended; on a match the user chooses unless
		// mergeAll was set in an earlier dialog: type 0 replaces the existing table, type 2
		// inserts the incoming one under newTableName right after it, and any other type keeps the
		// existing table and drops the incoming one. Cancelling returns false and aborts the
		// merge.
		TableList tl1 = lmd1.getTableList();
		TableList tl2 = lmd2.getTableList();
		if (tl2 == null) {
			return true;
		}
		if (tl1 == null) {
			lmd1.setTableList(tl2);
		} else {
			int size = tl2.size();
			for (int i = 0; i < size; i++) {
				Table t2 = tl2.get(i);
				String tableName = t2.getName();
				int index = tl1.indexOf(ListUtils.getListItemByName(tl1,
						tableName));
				if (index < 0) { // When there is no same table name in the first model
					tl1.add(t2);
				} else {
					// The suggested name is computed even when no dialog is shown, because type 2
					// needs it.
					String newName = newTableName(lmd1.getTableList(),
							tableName);
					if (!mergeAll) {
						DialogMergeOption dmo = new DialogMergeOption(new String[] {
								GCDql.NEW_DQL_MD, GCDql.TITLE_TABLE }, path2, tableName, newName);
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
					case 0: // Replace the original table
						tl1.set(index, t2);
						break;
					case 2: // Add a table and name the new table
						t2.setName(newName);
						tl1.add(index + 1, t2);
						break;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Generate a new table name from the table name list
	 * 
	 * @param tl List<Table>
	 * @param tableName String
	 * @return String
	 */
	String newTableName(List<Table> tl, String tableName) {
		// orders gives orders_1, or orders_2 when orders_1 exists, and so on.
		int index = 1;
		while (ListUtils.getListItemByName(tl, tableName + "_" + index) != null) {
			index++;
		}
		return tableName + "_" + index;
	}

	/**
	 * 关闭之前的处理，true:可以关闭，false不能关闭
	 * 
	 * @return boolean
	 */
	public boolean close() {
		// Closes only when confirmSave allows it, storing the window size before dispose. The
		// error pane state is written to ConfigOptions in every case, including a refused close.
		boolean closed = confirmSave();
		if (closed){
			GMDql.setWindowDimension(this);
			dispose();
		}
		ConfigOptions.bViewError = isErrorPaneShown();
		return closed;
	}
	
	/**
	 * Changes the subtab without the listener's commit and refresh, and does nothing when
	 * subTabIndex already equals tab. It does not update subTabIndex, so callers that need the new
	 * tab's content call refreshSubTab themselves, as editNode does.
	 */
	private void setSubTab(byte tab) {
		if (subTabIndex == tab) {
			return;
		}
		try {
			preventSelect = true;
			subTabs.setSelectedIndex(tab);
		} finally {
			preventSelect = false;
		}
	}

	/**
	 * Fix the repeat of dimension table names
	 */
	private void fixDimNames() {
		// Keeps the first dimension under each name and renames later duplicates to the smallest
		// free numbered name: three dimensions named A become A, A1 and A2.
		List<Table> tl = logicMetaData.getDimList();
		if (tl == null || tl.size() <= 0) {
			return;
		}
		List<String> existDimNames = new ArrayList<String>();
		for (int i = 0; i < tl.size(); i++) {
			Table t = tl.get(i);
			if (t == null) {
				continue;
			}
			String dimName = t.getName();
			if (existDimNames.contains(dimName)) {
				t.setName(newDimName(dimName, existDimNames)); // Renamed the same table name
				existDimNames.add(t.getName());
			} else {
				existDimNames.add(dimName);
			}
		}
	}

	/**
	 * Returns dimName when free, else dimName with the smallest positive number not in existNames.
	 */
	private String newDimName(String dimName, List<String> existNames) {
		if (!existNames.contains(dimName)) {
			return dimName;
		}
		int index = 1;
		while (existNames.contains(dimName + index)) {
			index++;
		}
		return dimName + index;
	}

	private boolean commitEdits() {
		return commitEdits(true);
	}
	
	/**
	 * Validates and writes back the current tab's panel. On the table subtab an invalid panel
	 * reselects its node and subtab and returns false; a valid one is saved, errors are reloaded
	 * if it changed, and when analyzeTable reports a structure change under the old table name the
	 * automatic dimension name is updated and duplicate dimension names fixed. The level subtab
	 * validates and saves the dimension panel; the view subtab and the pseudo root commit nothing.
	 */
	private boolean commitEdits(boolean refreshNode) {
		if (mainTabIndex == TAB_SHEET) {
			switch (subTabIndex) {
			case TAB_TABLE:
				if (selectedTableNode != null) {
					TreePath path = new TreePath(selectedTableNode
							.getPath());
					switch (selectedTableNode.getType()) {
					case 2:
					case 1:
						if (!tablePanel.isValidData()) {
							tableTree.setSelectionPath(path);
							subTabs.setSelectedIndex(TAB_TABLE);
							return false;
						}
						if (!tablePanel.save()) {
							return false;
						}
						if (tablePanel.isModified) {
							reloadErrors();
						}
						// 分析表结构变化，有变化时更新维名
						if ( analyzeTable( tablePanel.getTable(), tablePanel.getOldTableName() )) {
							tablePanel.updateAutoDimName();
							fixDimNames();
						}
						break;
					}
					// Runs for any selected table-tree node, the root included;
					// refreshTableChildren ignores the null tableNode a root gives.
					if (refreshNode) {
						DqlTreeNode tableNode = null;
						if (selectedTableNode.getType() == 1) {
							tableNode = selectedTableNode;
						} else if (selectedTableNode.getType() == 2) {
							tableNode = (DqlTreeNode) selectedTableNode.getParent();
						}
						refreshTableChildren(tableNode);
					}
				}
				break;
			case TAB_LEVEL:
				if (!dimPanel.isValidData()) {
					subTabs.setSelectedIndex(TAB_LEVEL);
					return false;
				}
				dimPanel.save();
				if (dimPanel.isModified) {
					reloadErrors();
				}
			}
		} else {
			if (selectedPseudoNode == null 
					|| selectedPseudoNode.getType() == 0) {
				return true;
			}
			TreePath path = new TreePath(selectedPseudoNode.getPath());
			if (!pseudoTablePanel.isValidData()) {
				pseudoTableTree.setSelectionPath(path);
				return false;
			}
			pseudoTablePanel.save();
			if (pseudoTablePanel.isModified) {
				reloadErrors();
			}
		}
		return true;
	}

	/**
	 * 刷新字段节点的树节点与数据关联
	 * @param node 表节点或字段节点
	 */
	@SuppressWarnings("unchecked") 
	private void refreshFieldNodes(DqlTreeNode node) {
		// Rebuilds a table node's field children from its field list, lifting a field node to its
		// table first. If the selected node was a field of this table, the new node for the field
		// of the same name becomes current, so the selection survives the rebuild. The table
		// tree's model is notified whatever tab is showing.
		if (node == null) {
			return;
		}
		switch (node.getType()) {
		case 2:
		case 1:
			if (node.getType() == 2) {
				node = (DqlTreeNode) node.getParent();
			}
			String fieldName = null;
			if (selectedTableNode != null
					&& selectedTableNode.getParent() != null
					&& selectedTableNode.getParent() == node) {
				Field field = (Field) selectedTableNode.getUserObject();
				fieldName = field.getName();
			}
			Table table = (Table) node.getUserObject();
			node.removeAllChildren();
			List<Field> fl = table.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					Field field = fl.get(i);
					DqlTreeNode subNode = new DqlTreeNode(field,
							(byte) 2);
					subNode.setDispName(field.getName());
					node.add(subNode);
					if (fieldName != null && fieldName.equals(field.getName())) {
						setCurrentNode(subNode);
					}
				}
			}
			DefaultTreeModel treeModel = (DefaultTreeModel) tableTree.getModel();
			treeModel.nodeStructureChanged(node);
			break;
		}
	}
	
	/**
	 * Routes by the stored mainTabIndex, so during a tab switch it follows the old tab until
	 * refreshMainTab records the new one.
	 */
	private ITreeDql currentTree() {
		if (mainTabIndex == TAB_PSEUDO) {
			return pseudoTableTree;
		} else {
			return tableTree;
		}
	}
	
	/**
	 * Also keyed on mainTabIndex, so the node lands in the field of the tab last recorded.
	 */
	private void setCurrentNode(DqlTreeNode node) {
		if (mainTabIndex == TAB_PSEUDO) {
			selectedPseudoNode = node;
		} else {
			selectedTableNode = node;
		}
	}

	/**
	 * 刷新表节点的子节点
	 * @param tableNode
	 *            表节点
	 */
	@SuppressWarnings("unchecked") 
	private void refreshTableChildren(DqlTreeNode tableNode) {
		// Rebuilds field children only for a table node (type 1); other nodes just become current
		// and are reported as changed. A field selection is replaced by this node, and the current
		// tree's model is notified, so callers must be on the matching tab.
		if (tableNode == null) {
			return;
		}
		if (tableNode.getType() == 1) {
			Table t = (Table) tableNode.getUserObject();
			tableNode.removeAllChildren();
			List<Field> fl = t.getFieldList();
			if (fl != null) {
				for (int i = 0; i < fl.size(); i++) {
					Field f = fl.get(i);
					DqlTreeNode subNode = new DqlTreeNode(f,
							(byte) 2);
					subNode.setDispName(f.getName());
					tableNode.add(subNode);
				}
			}
		}
		setCurrentNode(tableNode);
		DefaultTreeModel treeModel = (DefaultTreeModel) currentTree().getModel();
		treeModel.nodeStructureChanged(tableNode);
	}
	
	/**
	 * Gives the current model to the table, pseudo and view trees; merge calls it after replacing
	 * logicMetaData.
	 */
	private void resetTableConfigs() {
		tableTree.setConfig(logicMetaData);
		pseudoTableTree.setConfig(logicMetaData);
		refreshViewTree();
	}
	
	/**
	 * 获取含Sheet页的面板
	 * @return JPanel
	 */
	public JPanel getContainPanel() {
		return (JPanel) getContentPane();
	}

	/**
	 * 关闭Sheet页
	 * @return boolean
	 */
	public boolean closeSheet() {
		return close();
	}

	/**
	 * 把对象保存到输出流中
	 * @param os OutputStream
	 * @param refreshRecent boolean
	 * @return boolean
	 * @throws Exception
	 */
	@Override
	public boolean saveOutStream(OutputStream os, boolean refreshRecent)
			throws Exception {
		// Writes the model as JSON to the caller's stream and marks the sheet saved once the write
		// returns.
		JsonUtils.writeJsonToStream(os, logicMetaData.toJsonString());
		if (refreshRecent) {
			GVDql.appMenu.refreshRecentFile(filePath);
		}
		setChanged(false);
		return true;
	}
	
	/**
	 * 根据选中的对象选择树中的节点，并显示节点内容
	 * @param o Object
	 */
	private void selectObject(Object o) {
		// Maps a Table, Field, PseudoField or PseudoTable to the node of its table or pseudo table
		// by name; other objects, or ones without an owning table, select nothing. Selection
		// happens in the tree of the stored main tab, so callers switch tabs first, as
		// switch2ErrorData does.
		if (o == null) {
			return;
		}
		DqlTreeNode node = null;
		if (o instanceof Table) {
			Table t = (Table) o;
			node = findNode((byte) 1, t.getName());
		} else if (o instanceof Field) {
			Field f = (Field) o;
			Table t = f.getTable();
			if (t != null) {
				node = findNode((byte) 1, t.getName());
			}
		} else if (o instanceof PseudoField) { // 伪表的字段
			PseudoField pf = (PseudoField) o;
			PseudoTable pt = pf.getPseudoTable();
			if (pt != null) {
				node = findNode((byte) 3, pt.getName());
			}
		} else if (o instanceof PseudoTable) { // 伪表
			PseudoTable pt = (PseudoTable) o;
			if (pt != null) {
				node = findNode((byte) 3, pt.getName());
			}
		}
		selectNodeAndShow(node);
	}
	
	/**
	 * View panels
	 */
	SPView viewPanel = new SPView() {
		private static final long serialVersionUID = 1L;

		public void edit(String name, byte type) {
			editNode(name, type);
		}
		
		// Only type 1 swaps are handled: both positions are looked up in the table list, swapped
		// in the table tree and the view tree, and the view config is rebuilt from the view tree.
		public void exchangeNode(byte type, String from, String to) {
			switch (type) {
			case 1:
				TableList tl = logicMetaData.getTableList();
				if (tl == null) {
					return;
				}
				int fromIndex = tl.indexOf(from);
				int toIndex = tl.indexOf(to);
				tableTree.exchangeNode(type, fromIndex, toIndex);
				viewTree.exchangeNode(type, fromIndex, toIndex);
				buildViewConfig();
				break;
			default:
				break;
			}
		}
		
		public void expandNode(View view) {
			switch (view.type) {
			case 1:
				viewTree.expandNode(view);
				break;
			default:
				break;
			}
		}
		
		public void selectViewNode(View view) {
			switch (view.type) {
			case 1:
				viewTree.selectViewNode(view);
				break;
			default:
				break;
			}
		}
		
		// Null when the model has no table list.
		public Table getTable(String name) {
			if (logicMetaData.getTableList() == null) {
				return null;
			}
			return logicMetaData.getTableList().getByName(name);
		}
		
		public void expandAll(boolean isExpand) {
			viewTree.expandAllNode(isExpand);
		}
	};
	
	/**
	 * dictionary object
	 */
	private Dictionary dictionary = null;
	
	/**
	 * visibility object
	 */
	private Visibility visibility = null;
	
	/**
	 * Checkbox tree over tables and their fields (enabled in initLayout); its node states feed
	 * buildViewConfig and updateViewConfig.
	 */
	private TableTree viewTree = new ViewTree(this);
	
	private JPanel tableTreePanel = new JPanel(new BorderLayout());
	private JPanel viewTreePanel = new JPanel(new BorderLayout());
	
	/**
	 * Rebuilds the config's views from scratch: one type 1 view per table node of the view tree,
	 * with its expansion, check state and each field's visibility (check state 1), and one type 2
	 * view per dimension, carrying only its name. An empty tree or a missing dimension list stores
	 * null for that part.
	 */
	private void buildViewConfig() {
		View[] tableViews = null;
		DefaultTreeModel treeModel = (DefaultTreeModel) viewTree.getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		DqlTreeNode tableNode, fieldNode;
		TableList dimList = logicMetaData.getDimList();
		if (size > 0) {
			tableViews = new View[size];
			for (int i = 0; i < size; i++) {
				tableNode = (DqlTreeNode) root.getChildAt(i);
				Table t = (Table) tableNode.getUserObject();
				tableViews[i] = new View(t.getName(), (byte) 1);
				tableViews[i].isExpand = tableNode.isExpand();
				tableViews[i].selectedState = tableNode.getSelectedState();
				int sc = tableNode.getChildCount();
				if (sc > 0) {
					String[] fields = new String[sc];
					boolean[] fieldsVisible = new boolean[sc];
					for (int j = 0; j < sc; j++) {
						fieldNode = (DqlTreeNode) tableNode.getChildAt(j);
						Field f = (Field) fieldNode.getUserObject();
						fields[j] = f.getName();
						fieldsVisible[j] = fieldNode.getSelectedState() == 1;
					}
					tableViews[i].fields = fields;
					tableViews[i].fieldsVisible = fieldsVisible;
				}
			}
		}
		
		View[] dimViews = null; 
		if (dimList != null) {
			size = dimList.size();
			dimViews = new View[size];
			for (int i = 0; i < size; i++) {
				Table dim = dimList.get(i);
				String dimName = dim.getName();
				dimViews[i] = new View(dimName, (byte) 2);
			}
		}
		ViewConfig vc = viewPanel.getViewConfig();
		vc.setTableViews(tableViews);
		vc.setDimViews(dimViews);
		viewPanel.setViewConfig(vc);
	}
	
	/**
	 * Type 1 opens the table subtab and shows the named table; type 2 opens the dimension-level
	 * subtab and selects the dimension there. refreshSubTab is called because setSubTab bypasses
	 * the listener.
	 */
	private void editNode(String name, byte type) {
		if (name == null) {
			return;
		}
		DqlTreeNode node = null;
		if (type == 1) { // 表
			setSubTab(TAB_TABLE);
			refreshSubTab();
			node = findNode((byte) 1, name);
			showNode(node);
		} else if (type == 2) { // dim
			Table t = logicMetaData.getDim(name);
			if (t != null) {
				node = findNode((byte) 1, t.getName());
			}
			setSubTab(TAB_LEVEL);
			refreshSubTab();
			dimPanel.selectDim(name);
		}
	}
	
	/**
	 * Gives a view and all its fields one visibility; a view with fields but no visibility array
	 * first gets a new array of that length.
	 */
	private void setViewsVisible(View[] views, boolean visible) {
		if (views == null) {
			return;
		}
		for (int i = 0; i < views.length; i++) {
			views[i].isVisible = visible;
			boolean[] fieldsVisible = views[i].fieldsVisible;
			if (fieldsVisible == null) {
				String[] fields = views[i].fields;
				if (fields != null && fields.length > 0) {
					fieldsVisible = new boolean[fields.length];
					views[i].fieldsVisible = fieldsVisible;
				}
			}
			if (fieldsVisible != null) {
				for (int j = 0; j < fieldsVisible.length; j++) {
					fieldsVisible[j] = visible;
				}
			}
		}
	}
	
	/**
	 * Updates stored view settings after a check or expansion change in the view tree. The root's
	 * check state is applied to every table and dimension view; any other node updates only its
	 * table's view from the tree. When a field marked primary is missing from the table's key list
	 * and the change was on that table or that field, the whole config is rebuilt instead.
	 */
	void updateViewConfig(DqlTreeNode node) {
		ViewConfig vc = viewPanel.getViewConfig();
		if (node.isRoot()) {
			boolean visible = node.getSelectedState() == 1;
			setViewsVisible(vc.getTableViews(), visible);
			setViewsVisible(vc.getDimViews(), visible);
		} else {
			byte nodeType = node.getType();
			DqlTreeNode tableNode;
			if (nodeType == 2) {
				tableNode = (DqlTreeNode) node.getParent();
			} else {
				tableNode = node;
			}
			Table table = (Table) tableNode.getUserObject();
			View tableView = vc.getView(table.getName(), (byte) 1);
			
			tableView.isExpand = tableNode.isExpand();
			tableView.selectedState = tableNode.getSelectedState();
			int size = tableNode.getChildCount();
			boolean dimChanged = false;
			if (size > 0) {
				String[] fields = new String[size];
				boolean[] fieldsVisible = new boolean[size];
				for (int i = 0; i < size; i++) {
					DqlTreeNode fieldNode = (DqlTreeNode) tableNode.getChildAt(i);
					Field field = (Field) fieldNode.getUserObject();
					if (field.isPrimary()) {
						List<String> pks = table.getPK();
						if (pks == null || !pks.contains(field.getName())) { // The primary key changes and needs to be rebuilt
							if (nodeType == 1 
									|| (nodeType == 2
									&& node.getUserObject() == field)) { // Operation directly on the Node
								dimChanged = true;
							}
						}
					}
					fields[i] = field.getName();
					fieldsVisible[i] = fieldNode.getSelectedState() == 1;
				}
				tableView.fields = fields;
				tableView.fieldsVisible = fieldsVisible;
			}
			if (dimChanged) {
				buildViewConfig();
				return;
			}
		}
		viewPanel.setViewConfig(vc);
	}
	
	/**
	 * Uses the first entry of the shared view config list, which initViewConfig fills with this
	 * file's entry.
	 */
	private void refreshViewTree() {
		viewTree.setConfig(logicMetaData, dictionary, visibility);
		viewTree.setViewConfig(GVDql.viewConfigs[0]);
	}
	
	/**
	 * 初始化视图配置信息
	 */
	private void initViewConfig() {
		// Keeps a shared list of five view configs, most recent file first. A file listed at index
		// 2 moves to 0, entries 0 and 1 shift to 1 and 2, and entries 3 and 4 stay; a new file
		// gets a fresh config at the front while old entries 0 to 3 move down and the fifth is
		// dropped.
		int index = GMDql.getViewConfigIndex(filePath);
		if (GVDql.viewConfigs == null) {
			GVDql.viewConfigs = new ViewConfig[5];
		}
		ViewConfig[] newVC = new ViewConfig[5];
		if (index > -1) { // Contains the configuration of this file, updated to the front
			newVC[0] = GVDql.viewConfigs[index];
			if (index > 0) {
				System.arraycopy(GVDql.viewConfigs, 0, newVC, 1, index);
			}
			if (index < newVC.length - 1) {
				System.arraycopy(GVDql.viewConfigs, index + 1, newVC, index + 1, 
						5 - index - 1);
			}
			viewTree.setViewConfig(newVC[0]);
		} else { // 新建配置信息
			newVC[0] = new ViewConfig();
			newVC[0].setFileName(filePath);
			System.arraycopy(GVDql.viewConfigs, 0, newVC, 1, 4);
		}
		GVDql.viewConfigs = newVC;
		viewPanel.setViewConfig(GVDql.viewConfigs[0]);
	}

	/**
	 * 窗体激活监听器
	 */
	class Listener extends InternalFrameAdapter {

		ISheetDql sheet;

		public Listener(SheetMetaData parent) {
			sheet = parent;
		}

		/**
		 * 设置窗体激活后的工具条状态
		 */
		public void internalFrameActivated(InternalFrameEvent e) {
			// Posts the same menu, toolbar, title and error pane refresh as
			// SheetActivationListener to the event queue.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(
							new MenuMetaData(),
							new ToolBarMetaData());
					GVDql.appMenu.addLiveMenu(sheet
							.getSheetTitle());
					((SheetMetaData) sheet).resetEnv();
					setChanged(changed);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
					if (pendingViewCheck) {
						pendingViewCheck = false;
						if (ConfigOptions.bViewError) {
							showErrorPane();
						} else {
							mainSplit.setDividerLocation(DIVIDER_RATIO);
							mainSplit.setDividerLocation(1.0);
						}
					}
				}
			});
		}

		/**
		 * 窗体关闭前，如果有修改提示用户保存修改数据
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}

	/**
	 * True only until the first activation, which applies the saved error pane preference once;
	 * later activations leave the divider where the user put it.
	 */
	private boolean pendingViewCheck = true;

	/**
	 * This class listens for window activation and updates the toolbar/menu to
	 * match the active sheet.
	 */
	class SheetActivationListener extends InternalFrameAdapter {
		ISheetDql sheet;

		public SheetActivationListener(SheetMetaData parent) {
			sheet = parent;
		}

		/**
		 * Installs the metadata menu and toolbar, marks this sheet active, adds it to the window
		 * menu and resyncs command states with its dirty flag and current node.
		 */
		public void internalFrameActivated(InternalFrameEvent e) {
			// 在事件线程中稍后更新界面
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(
							new MenuMetaData(),
							new ToolBarMetaData());
					GVDql.appMenu.addLiveMenu(sheet
							.getSheetTitle());
					((SheetMetaData) sheet).resetEnv();
					setChanged(changed);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(sheet);
					if (pendingViewCheck) {
						pendingViewCheck = false;
						if (ConfigOptions.bViewError) {
							showErrorPane();
						} else {
							// With errors hidden, the divider is first placed at the ratio and
							// then moved to the bottom, leaving the error panel collapsed.
							mainSplit.setDividerLocation(DIVIDER_RATIO);
							mainSplit.setDividerLocation(1.0);
						}
					}
				}
			});
		}

		/**
		 * The frame's own close is disabled in initLayout, so closing goes through the main
		 * frame's closeSheet.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}
	
	/**
	 * Package access to the shared message source for other classes of this package.
	 */
	static MessageManager getMessages() {
		return MESSAGES;
	}
}
