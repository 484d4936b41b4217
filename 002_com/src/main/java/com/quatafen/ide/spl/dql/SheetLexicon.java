/*
 * Edits a lexicon configuration in an internal frame: the word tree on the left picks which card
 * of the right-hand panel is shown, and each card edits one part of the LexiconConfig. Edits stay
 * in the panel until commitCurrent copies them back; node switches, table adds and moves, metadata
 * loads and saves call it first, and a false result keeps the current node and its panel. Table
 * configurations are built from a LogicMetaData, read at start from the last or default metadata
 * file and later through a dialog. Saving writes the config to a local file, with an optional .bak
 * copy, or to the cloud for a cloud sheet; dataChanged records unsaved edits and drives the Save
 * command.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.search.DimConfig;
import com.quatafen.dm.query.search.FieldView;
import com.quatafen.dm.query.search.FieldViewConfig;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.search.MeasureSchemaConfig;
import com.quatafen.dm.query.search.MeasureWord;
import com.quatafen.dm.query.search.RelationWord;
import com.quatafen.dm.query.search.TableViewConfig;
import com.quatafen.dm.query.search.UselessWord;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.base.DqlTreeNode;
import com.quatafen.ide.spl.dql.base.IPanelDql;
import com.quatafen.ide.spl.dql.base.ListView;
import com.quatafen.ide.spl.dql.base.PanelDimWord;
import com.quatafen.ide.spl.dql.base.PanelMeasureSchema;
import com.quatafen.ide.spl.dql.base.PanelNewWord;
import com.quatafen.ide.spl.dql.base.PanelRelationWord;
import com.quatafen.ide.spl.dql.base.PanelTableViewConfig;
import com.quatafen.ide.spl.dql.base.PanelUselessWord;
import com.quatafen.ide.spl.dql.base.WordTree;
import com.quatafen.ide.spl.dql.dialog.DialogLoadLexicon;
import com.quatafen.ide.spl.dql.dialog.DialogNewLexicon;
import com.quatafen.ide.spl.dql.dialog.DialogNewWordAnalyze;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Sheet of a lexicon (.glxc): the words a natural language search understands. The tree holds the
 * table configurations (one node per table), the measure schemas, the dimension words, the
 * relation words, the useless words and the new words found in query logs. The tables come from
 * the logic metadata chosen with Tools &gt; Load from metadata.
 */
public class SheetLexicon extends ISheetDql {
	private static final long serialVersionUID = 1L;

	/**
	 * Both the label of the new word folder and the name of its card in cardLayout, so the two
	 * must stay the same string.
	 */
	private static final String TITLE_NEW_WORD = IdeDqlMessage.get().getMessage("panelnewword.newwordname");

	/**
	 * Card name of the table list shown when the table folder itself is selected; it is only a key
	 * in cardLayout.
	 */
	private static final String LIST_TITLE = "TITLE_TABLE_LIST";

	/**
	 * Never null after construction, and init makes sure its table view list is not null either,
	 * so the table code can use that list without checks.
	 */
	private LexiconConfig lexiconConfig;

	/**
	 * Null until a metadata file is read; addTables then asks for one first, and getDimNames and
	 * getUnconfiguredTables return empty lists.
	 */
	private LogicMetaData logicMetaData;

	/**
	 * The metadata file the lexicon was last loaded against.
	 */
	private String lmdFile;

	/**
	 * True while there are edits not yet written out; setDataChanged keeps the Save command in
	 * step with it.
	 */
	private boolean dataChanged = false;

	/**
	 * Node whose panel is shown and whose edits are still pending. Null means there is nothing to
	 * commit, so callers set it to null before selectTreeNode to force a fresh showNode with no
	 * commit.
	 */
	private DqlTreeNode currentNode = null;

	/**
	 * Folder nodes under the root; showNode, currentPanel and commitCurrent tell the folders apart
	 * by identity with these fields.
	 */
	private DqlTreeNode tableRoot, measureRoot, dimRoot, relationRoot, uselessRoot, newWordRoot;

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	private CardLayout cardLayout = new CardLayout();

	private JPanel cardPanel = new JPanel(cardLayout);

	private JProgressBar analyzeBar = new JProgressBar();

	private WordTree tree = new WordTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectView(String name, byte type) {
		}

		public void resetNode(DqlTreeNode node) {
		}

		// Leaving a node commits its edits first; if they are invalid, the selection is put back
		// on the current node so the user stays on it.
		public void selectNode(DqlTreeNode node, TreePath path) {
			if (node == currentNode) {
				return;
			}
			if (!commitCurrent()) {
				if (currentNode != null) {
					// Re-selecting currentNode comes back through this method and stops at the
					// identity check above.
					tree.setSelectionPath(new TreePath(currentNode.getPath()));
				}
				return;
			}
			currentNode = node;
			showNode(node);
		}

		// A new PopupLexicon is built each time the popup is asked for.
		public JPopupMenu getPopupMenu(DqlTreeNode node) {
			return new PopupLexicon().getPopupMenu(node);
		}
	};

	private ListView tableListView = new ListView() {
		private static final long serialVersionUID = 1L;

		// The list shows the same TableViewConfig objects that the table nodes hold, so identity
		// finds the matching node.
		public void select(Object obj) {
			for (int i = 0; i < tableRoot.getChildCount(); i++) {
				DqlTreeNode node = (DqlTreeNode) tableRoot.getChildAt(i);
				if (node.getUserObject() == obj) {
					selectTreeNode(node);
					return;
				}
			}
		}
	};

	private PanelTableViewConfig tablePanel = new PanelTableViewConfig() {
		private static final long serialVersionUID = 1L;

		// Each editing panel reports an edit through dataChanged, which marks the sheet unsaved.
		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelMeasureSchema measurePanel = new PanelMeasureSchema() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelDimWord dimPanel = new PanelDimWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelRelationWord relationPanel = new PanelRelationWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelUselessWord uselessPanel = new PanelUselessWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelNewWord newWordPanel = new PanelNewWord() {
		private static final long serialVersionUID = 1L;

		// The new word panel does not mark the sheet changed; it only starts the analysis in this
		// sheet.
		public void analyzeNewWord() {
			SheetLexicon.this.analyzeNewWord();
		}
	};

	/**
	 * Log files and dates of the last new word analysis.
	 */
	private List<?> analyzeFiles;

	/**
	 * Kept with analyzeFiles so the analysis dialog opens again with the last files and dates.
	 */
	private String analyzeFrom, analyzeTo;

	public SheetLexicon(String filePath, LexiconConfig lc) {
		super(filePath);
		this.filePath = filePath;
		// A null config opens an empty lexicon.
		lexiconConfig = lc == null ? new LexiconConfig() : lc;
		init();
	}

	public SheetLexicon(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// A read failure throws out of the constructor; a null result gives an empty lexicon.
		lexiconConfig = IOUtil.readLexiconConfig(in);
		if (lexiconConfig == null) {
			lexiconConfig = new LexiconConfig();
		}
		init();
	}

	/**
	 * Metadata is loaded before the tree is built so the table panel already has it; the root is
	 * selected last, and since currentNode is still null nothing is committed and the blank
	 * lexicon card is shown.
	 */
	private void init() {
		setTitle(filePath);
		if (lexiconConfig.getTableViewConfigList() == null) {
			lexiconConfig.setTableViewConfigList(new ArrayList<TableViewConfig>());
		}
		loadDefaultMetaData();
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9);
		// The tree takes a fifth of the application frame width, for example 200 pixels of a 1000
		// pixel frame, so GVDql.appFrame must exist before a sheet is made.
		splitPane.setDividerLocation((int) (GVDql.appFrame.getWidth() * 0.2));
		splitPane.setLeftComponent(new JScrollPane(tree));
		splitPane.setRightComponent(cardPanel);
		cardPanel.add(new JPanel(), GCDql.TITLE_LEXICON);
		cardPanel.add(new JScrollPane(tableListView), LIST_TITLE);
		cardPanel.add(tablePanel, GCDql.TITLE_TABLE_CONFIG);
		cardPanel.add(measurePanel, GCDql.TITLE_MEASURE_SCHEMA_CONFIG);
		cardPanel.add(dimPanel, GCDql.TITLE_DIM_WORD);
		cardPanel.add(relationPanel, GCDql.TITLE_RELATION_WORD);
		cardPanel.add(uselessPanel, GCDql.TITLE_USELESS_WORD);
		JPanel newWordCard = new JPanel(new BorderLayout());
		newWordCard.add(newWordPanel, BorderLayout.CENTER);
		analyzeBar.setVisible(false);
		analyzeBar.setStringPainted(true);
		newWordCard.add(analyzeBar, BorderLayout.SOUTH);
		cardPanel.add(newWordCard, TITLE_NEW_WORD);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		buildTree();
		addInternalFrameListener(new Listener());
		// The frame is not disposed directly; closing goes through Listener.internalFrameClosing
		// to the application.
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
		selectTreeNode((DqlTreeNode) tree.getModel().getRoot());
	}

	/**
	 * Without a metadata chosen yet, the metadata opened last or the default one is used.
	 */
	private void loadDefaultMetaData() {
		// The metadata file opened last wins; the configured default, turned into an absolute
		// path, is used only when there is none.
		String file = GMDql.gmldfile;
		if (!StringUtils.isValidString(file) && StringUtils.isValidString(GVDql.defaultLmd)) {
			file = GMDql.getAbsolutePath(GVDql.defaultLmd);
		}
		// Only an existing regular file is read, and a read error is just logged, so the sheet
		// still opens without metadata.
		if (StringUtils.isValidString(file) && new File(file).isFile()) {
			try {
				setLogicMetaData(IOUtil.readLogicMetaData(file), file);
			} catch (Exception e) {
				GMDql.writeLog(e);
			}
		}
	}

	/**
	 * The metadata is checked and prepared with the global context before the table panel gets it;
	 * a null metadata is passed on to the panel as well.
	 */
	private void setLogicMetaData(LogicMetaData lmd, String file) {
		logicMetaData = lmd;
		lmdFile = file;
		if (lmd != null) {
			GMDql.check(lmd);
			lmd.prepare(GVDql.context);
		}
		tablePanel.setLogicMetaData(lmd);
	}

	/**
	 * The six folders are rebuilt in a fixed order; the folder fields are replaced, so any earlier
	 * folder node no longer matches them.
	 */
	private void buildTree() {
		DqlTreeNode root = (DqlTreeNode) tree.getModel().getRoot();
		root.removeAllChildren();
		tableRoot = new DqlTreeNode(GCDql.TITLE_TABLE_CONFIG, DqlTreeNode.TYPE_FOLDER);
		measureRoot = new DqlTreeNode(GCDql.TITLE_MEASURE_SCHEMA_CONFIG, DqlTreeNode.TYPE_FOLDER);
		dimRoot = new DqlTreeNode(GCDql.TITLE_DIM_WORD, DqlTreeNode.TYPE_FOLDER);
		relationRoot = new DqlTreeNode(GCDql.TITLE_RELATION_WORD, DqlTreeNode.TYPE_FOLDER);
		uselessRoot = new DqlTreeNode(GCDql.TITLE_USELESS_WORD, DqlTreeNode.TYPE_FOLDER);
		newWordRoot = new DqlTreeNode(TITLE_NEW_WORD, DqlTreeNode.TYPE_FOLDER);
		root.add(tableRoot);
		root.add(measureRoot);
		root.add(dimRoot);
		root.add(relationRoot);
		root.add(uselessRoot);
		root.add(newWordRoot);
		refreshTableNodes();
	}

	/**
	 * Table nodes are rebuilt in list order, so a node's index under tableRoot equals its config's
	 * index in the list, which moveTable and deleteTable rely on.
	 */
	private void refreshTableNodes() {
		tableRoot.removeAllChildren();
		List<TableViewConfig> tvcl = lexiconConfig.getTableViewConfigList();
		for (int i = 0; i < tvcl.size(); i++) {
			TableViewConfig tvc = tvcl.get(i);
			DqlTreeNode node = new DqlTreeNode(tvc, DqlTreeNode.TYPE_FIELD_VIEW_CONFIG);
			node.setDispName(tvc.getTableName());
			tableRoot.add(node);
		}
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged((DqlTreeNode) tree.getModel().getRoot());
	}

	/**
	 * When the commit fails the tree selection has still moved, but currentNode and the shown
	 * panel are left as they were.
	 */
	private void selectTreeNode(DqlTreeNode node) {
		if (node == null) {
			return;
		}
		TreePath path = new TreePath(node.getPath());
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
		if (node != currentNode) {
			if (!commitCurrent()) {
				return;
			}
			currentNode = node;
			showNode(node);
		}
	}

	/**
	 * Collects measure word names across all schemas in order; duplicates are kept and null lists
	 * are skipped.
	 */
	private Vector<String> getMeasureWordNames() {
		Vector<String> names = new Vector<String>();
		List<MeasureSchemaConfig> list = lexiconConfig.getMeasureSchemaConfigList();
		if (list != null) {
			for (MeasureSchemaConfig msc : list) {
				List<MeasureWord> mwl = msc.getMeasureWordList();
				if (mwl != null) {
					for (MeasureWord mw : mwl) {
						names.add(mw.getName());
					}
				}
			}
		}
		return names;
	}

	private Vector<String> getDimNames() {
		Vector<String> names = new Vector<String>();
		if (logicMetaData != null && logicMetaData.getDimList() != null) {
			TableList dims = logicMetaData.getDimList();
			for (int i = 0; i < dims.size(); i++) {
				names.add(dims.get(i).getName());
			}
		}
		return names;
	}

	/**
	 * The excluded config is matched by identity, not by name, so another config with the same
	 * table name is still listed.
	 */
	private List<String> getConfiguredTableNames(TableViewConfig except) {
		List<String> names = new ArrayList<String>();
		for (TableViewConfig tvc : lexiconConfig.getTableViewConfigList()) {
			if (tvc != except) {
				names.add(tvc.getTableName());
			}
		}
		return names;
	}

	/**
	 * Shows the panel of the node and enables the commands that apply to it.
	 */
	private void showNode(DqlTreeNode node) {
		// For example the table folder enables only Add table, while a table node enables Add,
		// Remove, Move up and Move down.
		boolean isTable = node.getType() == DqlTreeNode.TYPE_FIELD_VIEW_CONFIG;
		boolean inTables = isTable || node == tableRoot;
		setMenuEnabled(new short[] { GCDql.iADD_TABLE }, inTables);
		setMenuEnabled(new short[] { GCDql.iREMOVE_TABLE, GCDql.iMOVE_NODE_UP, GCDql.iMOVE_NODE_DOWN }, isTable);
		if (isTable) {
			TableViewConfig tvc = (TableViewConfig) node.getUserObject();
			tablePanel.setFieldViewConfig(tvc, getConfiguredTableNames(tvc), getMeasureWordNames(), lexiconConfig);
			cardLayout.show(cardPanel, GCDql.TITLE_TABLE_CONFIG);
		} else if (node == tableRoot) {
			tableListView.setListData(lexiconConfig.getTableViewConfigList().toArray());
			cardLayout.show(cardPanel, LIST_TITLE);
		} else if (node == measureRoot) {
			measurePanel.setMeasureSchemaConfigList(lexiconConfig.getMeasureSchemaConfigList());
			cardLayout.show(cardPanel, GCDql.TITLE_MEASURE_SCHEMA_CONFIG);
		} else if (node == dimRoot) {
			dimPanel.setDimConfigList(lexiconConfig.getDimConfigList(), getDimNames());
			cardLayout.show(cardPanel, GCDql.TITLE_DIM_WORD);
		} else if (node == relationRoot) {
			relationPanel.setRelationWordList(lexiconConfig.getRelationWordList());
			cardLayout.show(cardPanel, GCDql.TITLE_RELATION_WORD);
		} else if (node == uselessRoot) {
			uselessPanel.setUselessWordList(lexiconConfig.getUselessWordList());
			cardLayout.show(cardPanel, GCDql.TITLE_USELESS_WORD);
		} else if (node == newWordRoot) {
			cardLayout.show(cardPanel, TITLE_NEW_WORD);
		} else {
			cardLayout.show(cardPanel, GCDql.TITLE_LEXICON);
		}
		// currentPanel reads currentNode, so both callers set currentNode before calling showNode.
		setMenuEnabled(new short[] { GCDql.iADD_ROW, GCDql.iREMOVE_ROW, GCDql.iMOVE_ROW_UP, GCDql.iMOVE_ROW_DOWN }, currentPanel() != null);
	}

	/**
	 * The root, the table folder and the new word folder have no row editor and return null, which
	 * disables the row commands.
	 */
	private IPanelDql currentPanel() {
		if (currentNode == null) {
			return null;
		}
		if (currentNode.getType() == DqlTreeNode.TYPE_FIELD_VIEW_CONFIG) {
			return tablePanel;
		} else if (currentNode == measureRoot) {
			return measurePanel;
		} else if (currentNode == dimRoot) {
			return dimPanel;
		} else if (currentNode == relationRoot) {
			return relationPanel;
		} else if (currentNode == uselessRoot) {
			return uselessPanel;
		}
		return null;
	}

	/**
	 * Writes the edits of the panel shown into the lexicon; false when they are invalid.
	 */
	private boolean commitCurrent() {
		// With nothing shown there is nothing to commit.
		if (currentNode == null) {
			return true;
		}
		if (currentNode.getType() == DqlTreeNode.TYPE_FIELD_VIEW_CONFIG) {
			// The table panel writes into its own TableViewConfig, so only the node label is
			// refreshed; the other panels hand back lists that replace the ones in the lexicon.
			if (!tablePanel.isValidData() || !tablePanel.save()) {
				return false;
			}
			TableViewConfig tvc = (TableViewConfig) currentNode.getUserObject();
			currentNode.setDispName(tvc.getTableName());
			((DefaultTreeModel) tree.getModel()).nodeChanged(currentNode);
		} else if (currentNode == measureRoot) {
			if (!measurePanel.isValidData()) {
				return false;
			}
			lexiconConfig.setMeasureSchemaConfigList(measurePanel.getMeasureSchemaConfigList());
		} else if (currentNode == dimRoot) {
			if (!dimPanel.isValidData()) {
				return false;
			}
			lexiconConfig.setDimConfigList(dimPanel.getDimConfigList());
		} else if (currentNode == relationRoot) {
			if (!relationPanel.isValidData()) {
				return false;
			}
			List<RelationWord> list = relationPanel.getRelationWordList();
			lexiconConfig.setRelationWordList(list);
		} else if (currentNode == uselessRoot) {
			if (!uselessPanel.isValidData()) {
				return false;
			}
			List<UselessWord> list = uselessPanel.getUselessWordList();
			lexiconConfig.setUselessWordList(list);
		}
		return true;
	}

	/**
	 * A table configuration for a table of the metadata: one field view for each field.
	 */
	private TableViewConfig newTableViewConfig(Table t) {
		// For example a table with fields id and name gives two field view configs whose id and
		// expression are id and name, with the search data type derived from each field type.
		TableViewConfig tvc = new TableViewConfig();
		tvc.setTableName(t.getName());
		List<FieldViewConfig> fvcl = new ArrayList<FieldViewConfig>();
		FieldList fl = t.getFieldList();
		if (fl != null) {
			for (int i = 0; i < fl.size(); i++) {
				Field f = fl.get(i);
				FieldView fv = new FieldView();
				fv.setId(f.getName());
				fv.setTableName(t.getName());
				fv.setExpString(f.getName());
				fv.setDataType(LexiconConfig.getDqlSearchDataType(f.getDataType()));
				FieldViewConfig fvc = new FieldViewConfig();
				fvc.setFieldView(fv);
				fvcl.add(fvc);
			}
		}
		tvc.setFieldViewConfigList(fvcl);
		return tvc;
	}

	/**
	 * Tables of the metadata the lexicon has no configuration for.
	 */
	private Vector<String> getUnconfiguredTables() {
		Vector<String> names = new Vector<String>();
		if (logicMetaData == null || logicMetaData.getTableList() == null) {
			return names;
		}
		List<String> configured = getConfiguredTableNames(null);
		TableList tl = logicMetaData.getTableList();
		for (int i = 0; i < tl.size(); i++) {
			// Configured tables are matched by name, so a configuration whose name is not in the
			// metadata adds nothing and hides nothing.
			if (!configured.contains(tl.get(i).getName())) {
				names.add(tl.get(i).getName());
			}
		}
		return names;
	}

	private void addTables() {
		if (!commitCurrent()) {
			return;
		}
		// Without metadata the load dialog is shown with adding turned off, because the user picks
		// tables in the next dialog.
		if (logicMetaData == null && !loadMetaData(false)) {
			return;
		}
		DialogNewLexicon dnl = new DialogNewLexicon(getUnconfiguredTables());
		dnl.setVisible(true);
		if (dnl.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		DqlTreeNode last = null;
		for (String name : dnl.getTableNames()) {
			Table t = logicMetaData.getTableByName(name);
			// A chosen name the metadata does not have is skipped.
			if (t == null) {
				continue;
			}
			TableViewConfig tvc = newTableViewConfig(t);
			lexiconConfig.getTableViewConfigList().add(tvc);
			last = new DqlTreeNode(tvc, DqlTreeNode.TYPE_FIELD_VIEW_CONFIG);
			last.setDispName(tvc.getTableName());
			tableRoot.add(last);
		}
		if (last != null) {
			((DefaultTreeModel) tree.getModel()).nodeStructureChanged(tableRoot);
			setDataChanged(true);
			// Clearing currentNode makes selectTreeNode show the last added table without
			// committing again.
			currentNode = null;
			selectTreeNode(last);
		}
	}

	/**
	 * Pending edits of the table being deleted are not committed; they go with it.
	 */
	private void deleteTable() {
		if (currentNode == null || currentNode.getType() != DqlTreeNode.TYPE_FIELD_VIEW_CONFIG) {
			return;
		}
		int option = JOptionPane.showConfirmDialog(GVDql.appFrame,
				IdeDqlMessage.get().getMessage("panelfieldviewconfig.querydelete"),
				IdeDqlMessage.get().getMessage("public.delete"), JOptionPane.YES_NO_OPTION);
		if (option != JOptionPane.YES_OPTION) {
			return;
		}
		TableViewConfig tvc = (TableViewConfig) currentNode.getUserObject();
		// The index is taken before removal to pick a neighbour: deleting the third of three
		// tables leaves two, and min(2, 1) selects the new last one.
		int index = tableRoot.getIndex(currentNode);
		lexiconConfig.getTableViewConfigList().remove(tvc);
		tableRoot.remove(currentNode);
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(tableRoot);
		currentNode = null;
		setDataChanged(true);
		if (tableRoot.getChildCount() > 0) {
			selectTreeNode((DqlTreeNode) tableRoot.getChildAt(Math.min(index, tableRoot.getChildCount() - 1)));
		} else {
			selectTreeNode(tableRoot);
		}
	}

	private void moveTable(boolean up) {
		if (currentNode == null || currentNode.getType() != DqlTreeNode.TYPE_FIELD_VIEW_CONFIG) {
			return;
		}
		if (!commitCurrent()) {
			return;
		}
		List<TableViewConfig> tvcl = lexiconConfig.getTableViewConfigList();
		int index = tableRoot.getIndex(currentNode);
		// For example moving up from index 0 gives -1 and nothing happens; moving down from the
		// last index does the same.
		int to = up ? index - 1 : index + 1;
		if (to < 0 || to >= tvcl.size()) {
			return;
		}
		TableViewConfig tvc = tvcl.remove(index);
		tvcl.add(to, tvc);
		// currentNode stays the moved node, so only the selection path is reset and no commit or
		// showNode is needed.
		DqlTreeNode node = currentNode;
		tableRoot.remove(index);
		tableRoot.insert(node, to);
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(tableRoot);
		tree.setSelectionPath(new TreePath(node.getPath()));
		setDataChanged(true);
	}

	/**
	 * Chooses the metadata the lexicon is edited against.
	 * 
	 * @param addTables
	 *            whether the dialog offers to add the tables the lexicon lacks
	 */
	private boolean loadMetaData(boolean addTables) {
		if (!commitCurrent()) {
			return false;
		}
		// The dialog starts at the file loaded last, or else at the metadata file opened last.
		DialogLoadLexicon dll = new DialogLoadLexicon(lmdFile != null ? lmdFile : GMDql.gmldfile);
		dll.setVisible(true);
		if (dll.getOption() != JOptionPane.OK_OPTION) {
			return false;
		}
		try {
			setLogicMetaData(IOUtil.readLogicMetaData(dll.getFilePath()), dll.getFilePath());
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e);
			return false;
		}
		// Tables are added only when both the caller and the dialog option ask for it, and the
		// sheet is marked changed only if one was added.
		if (addTables && dll.isAddTables()) {
			Vector<String> names = getUnconfiguredTables();
			for (String name : names) {
				lexiconConfig.getTableViewConfigList().add(newTableViewConfig(logicMetaData.getTableByName(name)));
			}
			if (!names.isEmpty()) {
				setDataChanged(true);
			}
		}
		// Clearing currentNode lets the table folder be shown fresh with the rebuilt nodes,
		// without another commit.
		currentNode = null;
		refreshTableNodes();
		selectTreeNode(tableRoot);
		return true;
	}

	private void analyzeNewWord() {
		DialogNewWordAnalyze dnwa = new DialogNewWordAnalyze(analyzeBar) {
			private static final long serialVersionUID = 1L;

			public void showNewWords(final Map counts) {
				// The result is posted to the event dispatch thread, so the dialog may report it
				// from any thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						newWordPanel.setWordList(counts);
						analyzeBar.setVisible(false);
					}
				});
			}

			public void setBarVisible(boolean visible) {
				analyzeBar.setVisible(visible);
			}

			public void saveConfig(List files, String fromDate, String toDate) {
				// Stored here so the next dialog can be filled in by setConfig.
				analyzeFiles = files;
				analyzeFrom = fromDate;
				analyzeTo = toDate;
			}
		};
		if (analyzeFiles != null) {
			dnwa.setConfig(analyzeFiles, analyzeFrom, analyzeTo);
		}
		dnwa.setVisible(true);
	}

	/**
	 * Every command returns null; a command this sheet does not know also returns null without
	 * doing anything.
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
			addTables();
			break;
		case GCDql.iREMOVE_TABLE:
			deleteTable();
			break;
		case GCDql.iMOVE_NODE_UP:
			moveTable(true);
			break;
		case GCDql.iMOVE_NODE_DOWN:
			moveTable(false);
			break;
		case GCDql.iADD_ROW:
		case GCDql.iREMOVE_ROW:
		case GCDql.iMOVE_ROW_UP:
		case GCDql.iMOVE_ROW_DOWN:
			editRow(cmd);
			break;
		case GCDql.iLOAD_METADATA:
			loadMetaData(true);
			break;
		default:
			return null;
		}
		return null;
	}

	private void editRow(short cmd) {
		IPanelDql pl = currentPanel();
		if (pl == null) {
			return;
		}
		boolean done;
		switch (cmd) {
		case GCDql.iADD_ROW:
			done = pl.addRow();
			break;
		case GCDql.iREMOVE_ROW:
			done = pl.removeRow();
			break;
		case GCDql.iMOVE_ROW_UP:
			done = pl.rowUp();
			break;
		// executeCmd routes only the four row commands here, so the default branch is the move
		// down command.
		default:
			done = pl.rowDown();
		}
		if (done) {
			setDataChanged(true);
		}
	}

	/**
	 * The menu bar and the toolbar are both updated, and either may be missing.
	 */
	private void setMenuEnabled(short[] ids, boolean en) {
		if (GVDql.appMenu != null) {
			GVDql.appMenu.setEnable(ids, en);
		}
		if (GVDql.appTool != null) {
			GVDql.appTool.setButtonsEnabled(ids, en);
		}
	}

	public void setDataChanged(boolean changed) {
		dataChanged = changed;
		setMenuEnabled(new short[] { GCDql.iSAVE }, changed);
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	public void resetEnv() {
	}

	public String getSheetTitle() {
		return filePath;
	}

	public boolean save() {
		if (!commitCurrent()) {
			return false;
		}
		// A new untitled lexicon or a path without the lexicon extension is saved through saveAs.
		if (GMDql.isNewGrid(filePath, GCDql.NEW_LEXICON) || !filePath.toLowerCase().endsWith(GCDql.FILE_LEXICON)) {
			return saveAs();
		}
		if (type == TYPE_CLOUD) {
			// The cloud name is the text after the first colon with backslashes turned into
			// slashes and a leading slash dropped, for example x:\dir\a.glxc gives dir/a.glxc.
			String fileName = filePath.substring(filePath.indexOf(':') + 1).replaceAll("\\\\", "/");
			if (fileName.startsWith("/")) {
				fileName = fileName.substring(1);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				IOUtil.writeLexiconConfig(out, lexiconConfig);
				ICloudClientDql cloud = getCloud();
				if (cloud == null) {
					return false;
				}
				cloud.save(fileName, out.toByteArray(), (byte) 1);
				setDataChanged(false);
				return true;
			} catch (Exception e) {
				GMDql.showException(GV.appFrame, e);
				return false;
			}
		}
		try {
			File f = new File(filePath);
			// A read-only file is reported and left untouched.
			if (f.exists() && !f.canWrite()) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						IdeDqlMessage.get().getMessage("public.readonly", f.getName()));
				return false;
			}
			// An older .bak is deleted and the current file renamed to it before the new content
			// is written.
			if (ConfigOptions.bAutoBackup.booleanValue() && f.exists()) {
				File fb = new File(filePath + ".bak");
				fb.delete();
				f.renameTo(fb);
			}
			IOUtil.writeLexiconConfig(filePath, lexiconConfig);
			// The saved file moves to the top of the recent file list.
			GVDql.appMenu.refreshRecentFile(filePath);
			setDataChanged(false);
		} catch (Exception ex) {
			GMDql.showException(GV.appFrame, ex);
			return false;
		}
		return true;
	}

	public boolean saveAs() {
		// With no delimiter characters the whole path is the single token; an empty path falls
		// back to filePath. With a backslash separator, C:\data\sales.glxc gives sales as the
		// proposed name.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = st.hasMoreTokens() ? st.nextToken() : filePath;
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		defaultName = (dot > slash) ? defaultName.substring(slash + 1, dot) : defaultName.substring(slash + 1);
		File saveFile = GMDql.dialogSelectFile(GV.appFrame, GCDql.FILE_LEXICON, GVDql.lastDirectory,
				IdeDqlMessage.get().getMessage("public.save"), defaultName);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		GVDql.lastDirectory = saveFile.getParent();
		if (!sfile.toLowerCase().endsWith(GCDql.FILE_LEXICON)) {
			sfile = sfile + "." + GCDql.FILE_LEXICON;
		}
		if (!GMDql.canSaveAsFile(sfile)) {
			return false;
		}
		// Removing and adding the live item renames it and also marks it as the active sheet.
		GVDql.appMenu.removeLiveMenu(filePath);
		GVDql.appMenu.addLiveMenu(sfile);
		filePath = sfile;
		setTitle(sfile);
		GVDql.toolWin.changeFileName(this, sfile);
		// A saved-as sheet is local from now on, so the save below writes the new file and does
		// not go to the cloud.
		type = TYPE_LOCAL;
		boolean saved = save();
		GVDql.getDQL().resetTitle();
		return saved;
	}

	/**
	 * Writes the lexicon to the given stream; only with isAppend is the file moved to the top of
	 * the recent files.
	 */
	public boolean saveOutStream(OutputStream out, boolean isAppend) throws Exception {
		if (!commitCurrent()) {
			return false;
		}
		IOUtil.writeLexiconConfig(out, lexiconConfig);
		if (isAppend) {
			GVDql.appMenu.refreshRecentFile(filePath);
		}
		setDataChanged(false);
		return true;
	}

	public boolean close() {
		if (dataChanged) {
			String t1 = IdeDqlMessage.get().getMessage("public.querysave", IdeDqlMessage.get().getMessage("public.file"),
					filePath);
			int option = JOptionPane.showConfirmDialog(GVDql.appFrame, t1, IdeDqlMessage.get().getMessage("public.save"),
					JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes saves and closes only if the save works; No discards the edits; Cancel or
			// closing the prompt keeps the sheet open.
			if (option == JOptionPane.YES_OPTION) {
				if (!save()) {
					return false;
				}
			} else if (option != JOptionPane.NO_OPTION) {
				return false;
			}
		}
		// The window size is stored before the frame is disposed.
		GMDql.setWindowDimension(this);
		dispose();
		return true;
	}

	public LexiconConfig getLexiconConfig() {
		// The commit result is ignored, so invalid edits stay in the panel and the lexicon
		// returned lacks them.
		commitCurrent();
		return lexiconConfig;
	}

	class Listener extends InternalFrameAdapter {
		public void internalFrameActivated(InternalFrameEvent e) {
			// Runs after the activation event so the menu and toolbar are swapped once the frame
			// is active.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = SheetLexicon.this;
					// A new menu bar and toolbar are built on every activation, so the command
					// states are set again below.
					GVDql.getDQL().switchMenu(new MenuLexicon(), new ToolBarLexicon());
					GVDql.appMenu.addLiveMenu(getSheetTitle());
					if (currentNode != null) {
						showNode(currentNode);
					}
					// Reapplying the flag sets the Save command of the new menu to match this
					// sheet.
					setDataChanged(dataChanged);
					GVDql.getDQL().resetTitle();
					GVDql.toolWin.refreshSheet(SheetLexicon.this);
				}
			});
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(SheetLexicon.this);
		}
	}
}
