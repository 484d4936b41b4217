/*
 * Provides an editor window for a natural-language-query lexicon configuration, built as three
 * tabs: a data-structure tree with a card panel for the measure schema and table views, a word
 * tree with a card panel for each word category, and a flat list of all words. Selecting a node,
 * switching tabs and most commands first call validateCurrentPanel, which copies the open panel's
 * edits back into lexiconConfig or refuses the move when the panel holds invalid data. The trees
 * and editing panels report edits through dataChanged, which enables saving. Saving writes
 * lexiconConfig to a file or stream, and importing metadata can replace the whole config and
 * rebuild both trees.
 */
package com.quatafen.nlq.ide;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.nlq.ide.base.DataStructTree;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.ListView;
import com.quatafen.nlq.ide.base.PanelAggrWord;
import com.quatafen.nlq.ide.base.PanelConjWord;
import com.quatafen.nlq.ide.base.PanelDimWord;
import com.quatafen.nlq.ide.base.PanelIllegalWord;
import com.quatafen.nlq.ide.base.PanelMacroWord;
import com.quatafen.nlq.ide.base.PanelMeasureSchema;
import com.quatafen.nlq.ide.base.PanelRelationWord;
import com.quatafen.nlq.ide.base.PanelTableView;
import com.quatafen.nlq.ide.base.PanelUselessWord;
import com.quatafen.nlq.ide.base.PanelWordList;
import com.quatafen.nlq.ide.base.QueryTreeNode;
import com.quatafen.nlq.ide.base.WordTree;
import com.quatafen.nlq.ide.dialog.DialogSearchTest;
import com.quatafen.nlq.ide.dialog.DialogTableField;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.ConstWord;
import com.quatafen.nlq.lexicon.DimWord;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.IClusterWord;
import com.quatafen.nlq.lexicon.IllegalWord;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MacroWord;
import com.quatafen.nlq.lexicon.MeasureWord;
import com.quatafen.nlq.lexicon.MetricWord;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.TableEntityWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.UselessWord;
import com.quatafen.nlq.lexicon.VerbWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.metadata.TableList;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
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
 * This class is the lexicon config panel
 *
 */
public class SheetLexicon extends ISheetQuery {

	private static final long serialVersionUID = 1L;

	private MessageManager messages = IdeMessage.get();

	/**
	 * Serves both as the list tab's title and as the card name of the list card in each card
	 * panel, so the show calls below must use this same string.
	 */
	private final String sheetListTitle = messages.getMessage("sheet.list");

	/**
	 * Read once when the class is first loaded, so GVQuery.appFrame must already exist by then,
	 * and later frame resizes do not change these values; they size the split-pane dividers.
	 */
	public static final int SCREEN_WIDTH = GVQuery.appFrame.getWidth();
	public static final int SCREEN_HEIGHT = GVQuery.appFrame.getHeight();

	/**
	 * The model being edited; panels hold working copies that validation writes back here, and
	 * importTableFields may replace the whole object, after which both trees are given the new
	 * instance.
	 */
	private LexiconConfig lexiconConfig;

	/**
	 * May be null until metadata is supplied or imported; getDimNames then returns null instead of
	 * a list.
	 */
	private LogicMetaData logicMetaData;

	/**
	 * Mirrors the enabled state of the save command and decides whether confirmClose asks to save.
	 */
	private boolean changed = false;

	/**
	 * Remembered only when a node is selected with selectPath true; validation and getActivePanel
	 * use these to know which panel's edits to write back or act on.
	 */
	private QueryTreeNode wordSelectedNode = null;
	private QueryTreeNode dataSelectedNode = null;
	private JSplitPane dataSplitPane = new JSplitPane();
	private JSplitPane wordSplitPane = new JSplitPane();
	/**
	 * Each anonymous panel and tree below overrides dataChanged so that any edit made inside it
	 * marks the whole sheet as changed.
	 */
	private PanelTableView tableViewPanel = new PanelTableView() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private DataStructTree dataStructTree = new DataStructTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		// Validation checks the panel being left; if it fails, the click is ignored and the old
		// node stays current.
		public void selectNode(QueryTreeNode node, TreePath path) {
			if (!validateCurrentPanel())
				return;
			selectDataNode(node, true);
		}

		public void selectView(String name, byte type) {

		}

		// A new popup is built on every request, so it always reflects the node passed in.
		public JPopupMenu getPopupMenu(QueryTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}

		public void resetNode(QueryTreeNode node) {

		}
	};
	private WordTree wordTree = new WordTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);

		}

		public void selectNode(QueryTreeNode node, TreePath path) {
			if (!validateCurrentPanel())
				return;
			selectWordNode(node, true);
		}

		public void selectView(String name, byte type) {

		}

		public JPopupMenu getPopupMenu(QueryTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}

		public void resetNode(QueryTreeNode node) {

		}

	};

	private PanelWordList wordListPanel = new PanelWordList() {
		private static final long serialVersionUID = 1L;

		// Jumps from the list tab to where the word is edited: measure and table-bound words go to
		// the data tab, all others to the word tab. The tab is switched with ignoreTabChange set
		// so the change listener neither validates nor reselects, and currentTab is set by hand so
		// later validation checks the right tab.
		public void switch2Word(Word word) {
			setIgnoreTabChange(true);
			if (word instanceof MeasureWord
					|| word instanceof TableEntityWord
					|| word instanceof FieldWord || word instanceof VerbWord
					|| word instanceof ClusterWord
					|| word instanceof MetricWord) {
				tabbedPane.setSelectedIndex(TAB_DATA);
				setCurrentTab(TAB_DATA);
			} else {
				tabbedPane.setSelectedIndex(TAB_WORD);
				setCurrentTab(TAB_WORD);
			}
			setIgnoreTabChange(false);
			// Chooses the node inside the tab: table-bound words select their table, a MeasureWord
			// selects the measure schema node, and DimWord and ConstWord share the dimension
			// folder; a word of no listed type leaves the tab switched but selects nothing.
			if (word instanceof TableEntityWord || word instanceof FieldWord
					|| word instanceof VerbWord
					|| word instanceof ClusterWord
					|| word instanceof MetricWord) {
				selectWordInTables(word);
			} else if (word instanceof MeasureWord) {
				selectMeasureSchemaNode();
				measureSchemaPanel.selectWord(word);
			} else if (word instanceof DimWord || word instanceof ConstWord) {
				selectWordFolder(GCQuery.TITLE_DIM_WORD);
				dimWordPanel.selectWord(word);
			} else if (word instanceof AggrWord) {
				selectWordFolder(GCQuery.TITLE_AGGR_WORD);
				aggrWordPanel.selectWord(word);
			} else if (word instanceof RelationWord) {
				selectWordFolder(GCQuery.TITLE_RELATION_WORD);
				relationWordPanel.selectWord(word);
			} else if (word instanceof UselessWord) {
				selectWordFolder(GCQuery.TITLE_USELESS_WORD);
				uselessWordPanel.selectWord(word);
			} else if (word instanceof IllegalWord) {
				selectWordFolder(GCQuery.TITLE_ILLEGAL_WORD);
				illegalWordPanel.selectWord(word);
			} else if (word instanceof MacroWord) {
				selectWordFolder(GCQuery.TITLE_MACRO_WORD);
				macroWordPanel.selectWord(word);
			} else if (word instanceof ConjWord) {
				selectWordFolder(GCQuery.TITLE_CONJ_WORD);
				conjWordPanel.selectWord(word);
			}
		}

	};

	private ListView dataListView = new ListView() {
		private static final long serialVersionUID = 1L;

		// A TableView is located by its table name; the two title strings map to the data root's
		// children at index 0 (measure schema) and index 1 (table folder), and any other object is
		// ignored.
		public void select(Object o) {
			if (o instanceof TableView) {
				// findTableNode returns null when no table has that name, in which case
				// selectDataNode only resets the menus.
				QueryTreeNode node = findTableNode(((TableView) o)
						.getTableName());
				selectDataNode(node, true);
			} else {
				DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
						.getModel();
				QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
				QueryTreeNode node;
				if (GCQuery.TITLE_MEASURE_SCHEMA_CONFIG.equals(o)) {
					node = (QueryTreeNode) root.getChildAt(0);
				} else if (GCQuery.TITLE_TABLE_CONFIG.equals(o)) {
					node = (QueryTreeNode) root.getChildAt(1);
				} else {
					return;
				}
				selectDataNode(node, true);
			}
		}
	};
	private ListView wordFolderListView = new ListView() {
		private static final long serialVersionUID = 1L;

		// The list holds folder titles, matched against each folder node's user object.
		public void select(Object o) {

			QueryTreeNode node = findWordFolderNode((String) o);
			selectWordNode(node, true);
		}
	};

	private PanelDimWord dimWordPanel = new PanelDimWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelAggrWord aggrWordPanel = new PanelAggrWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelRelationWord relationWordPanel = new PanelRelationWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelConjWord conjWordPanel = new PanelConjWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelMeasureSchema measureSchemaPanel = new PanelMeasureSchema() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelMacroWord macroWordPanel = new PanelMacroWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelUselessWord uselessWordPanel = new PanelUselessWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};
	private PanelIllegalWord illegalWordPanel = new PanelIllegalWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	/**
	 * Cards are keyed by title strings; every name passed to show must equal one used in
	 * initLayout, or the card panel keeps showing its current card.
	 */
	private CardLayout dataCardLayout = new CardLayout();
	private JPanel dataCardPanel = new JPanel(dataCardLayout);
	private CardLayout wordCardLayout = new CardLayout();
	private JPanel wordCardPanel = new JPanel(wordCardLayout);

	private JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * These must equal the positions at which initLayout adds the tabs, because they are compared
	 * directly with getSelectedIndex.
	 */
	private final byte TAB_DATA = 0;
	private final byte TAB_WORD = 1;
	private final byte TAB_LIST = 2;

	/**
	 * The tab whose panel validateCurrentPanel checks; it is updated only after leaving a tab
	 * passes validation, or by switch2Word.
	 */
	private int currentTab = TAB_DATA;
	/**
	 * Set while code itself changes the selected tab, so the change listener skips its validation
	 * and reselection.
	 */
	private boolean ignoreTabChange = false;

	/**
	 * The search text from the last search dialog, handed to the next one so it opens with the
	 * same text.
	 */
	private String lastSearch = null;

	private boolean searchChanged = false;

	/**
	 * Starts from the configured option and then remembers the choice made in the import dialog.
	 */
	private boolean updateExisting = ConfigOptions.bLmdUpdate;

	/**
	 * Passed to the import dialog and to createLexiconConfig; it is forced to false when the user
	 * turns updating off.
	 */
	private boolean deleteNotExist = true;

	/**
	 * Constructor
	 * 
	 * @param filePath
	 *            The file path which config was load
	 * @param in
	 *            The InputStream where config would read from
	 * @throws Exception
	 */
	public SheetLexicon(String filePath, InputStream in) throws Exception {
		// Delegates with no logic metadata.
		this(filePath, in, null);
	}

	/**
	 * Constructor
	 * 
	 * @param filePath
	 *            The file path which config was load
	 * @param in
	 *            The InputStream where config would read from
	 * @param lmd
	 *            The logic metadata
	 * @throws Exception
	 */
	public SheetLexicon(String filePath, InputStream in, LogicMetaData lmd)
			throws Exception {
		// The config is read from the stream before any other construction happens, so read errors
		// propagate from the constructor.
		this(filePath, QueryUtils.readLexiconConfig(in), lmd);
	}

	/**
	 * Constructor
	 * 
	 * @param filePath
	 *            The file path which config was load
	 * @param lc
	 *            The lexicon config which would show in this panel
	 * @throws Exception
	 */
	public SheetLexicon(String filePath, LexiconConfig lc) throws Exception {
		// Delegates with no logic metadata.
		this(filePath, lc, null);
	}

	/**
	 * Constructor
	 * 
	 * @param filePath
	 *            The file path which config was load
	 * @param lc
	 *            The lexicon config which would show in this panel
	 * @param lmd
	 *            The logic metadata
	 * @throws Exception
	 */
	public SheetLexicon(String filePath, LexiconConfig lc, LogicMetaData lmd)
			throws Exception {
		// Order matters: the config must be set before initLayout hands it to both trees, and
		// refreshTrees needs the built layout because it selects each tree's root and shows its
		// list card.
		super(filePath);
		this.filePath = filePath;
		this.lexiconConfig = lc;
		this.logicMetaData = lmd;
		setTitle(this.filePath);
		initLayout();
		refreshTrees();
		tableViewPanel.setLogicMetaData(lmd);

		// "save as" is only available for sheets of type 0
		if (GVQuery.appMenu != null)
			GVQuery.appMenu.setEnable(new short[] { GCQuery.iSAVEAS }, type == TYPE_LOCAL);
	}

	/**
	 * Refreshes the menu state and lets the dimension word panel reset its own environment.
	 */
	public void resetEnv() {
		refreshMenu();
		dimWordPanel.resetEnv();
	}

	/**
	 * Builds the tabs in the order the TAB constants assume, fills both card panels and installs
	 * the tab-change listener and the frame listener.
	 */
	private void initLayout() {
		wordSplitPane.setOneTouchExpandable(true);
		wordSplitPane.setDividerSize(9);
		wordSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// The divider is placed at a fifth of the width read at class load; for example a width of
		// 1000 gives 200.
		wordSplitPane.setDividerLocation((int) (SCREEN_WIDTH * 0.2));

		dataSplitPane.setOneTouchExpandable(true);
		dataSplitPane.setDividerSize(9);
		dataSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		dataSplitPane.setDividerLocation((int) (SCREEN_WIDTH * 0.2));

		this.getContentPane().add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addTab(GCQuery.TITLE_DATA_STRUCT, dataSplitPane);
		tabbedPane.addTab(messages.getMessage("sheetlexicon.edit"),
				wordSplitPane);
		tabbedPane.addTab(sheetListTitle, wordListPanel);

		tabbedPane.addChangeListener(new ChangeListener() {
			// At this point the selected index is already the new tab, but validateCurrentPanel
			// checks currentTab, which is still the tab being left. On failure the old tab is
			// reselected with ignoreTabChange set, so that reselection does not re-enter this
			// check.
			public void stateChanged(ChangeEvent e) {
				if (ignoreTabChange)
					return;
				int index = tabbedPane.getSelectedIndex();
				switch (index) {
				case TAB_DATA:
					// stay on the current tab while its panel has invalid data
					if (!validateCurrentPanel()) {
						setIgnoreTabChange(true);
						tabbedPane.setSelectedIndex(currentTab);
						setIgnoreTabChange(false);
						return;
					}
					// Re-shows the node remembered for this tab; selectPath is false because the
					// tree selection is already correct.
					selectDataNode(dataSelectedNode, false);
					break;
				case TAB_WORD:
					if (!validateCurrentPanel()) {
						setIgnoreTabChange(true);
						tabbedPane.setSelectedIndex(currentTab);
						setIgnoreTabChange(false);
						return;
					}
					selectWordNode(wordSelectedNode, false);
					break;
				case TAB_LIST:
					if (!validateCurrentPanel()) {
						setIgnoreTabChange(true);
						tabbedPane.setSelectedIndex(currentTab);
						setIgnoreTabChange(false);
						return;
					}
					// The list is rebuilt from the config each time, after validation has written
					// the previous tab's edits back, and all table and row commands except
					// add-table are disabled.
					wordListPanel.setWordList(lexiconConfig.getWordList());
					setMenuEnable(new short[] { GCQuery.iREMOVE_TABLE, GCQuery.iMOVE_NODE_UP,
							GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
							GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, false);
					break;
				}
				setCurrentTab(index);

			}
		});

		// Word-category cards are named by the folder titles that selectWordNode passes to show,
		// plus the list card for the root.
		wordSplitPane.add(new JScrollPane(wordTree), JSplitPane.LEFT);
		wordSplitPane.add(wordCardPanel, JSplitPane.RIGHT);

		wordCardPanel
				.add(sheetListTitle, new JScrollPane(wordFolderListView));
		wordCardPanel.add(GCQuery.TITLE_DIM_WORD, dimWordPanel);
		wordCardPanel.add(GCQuery.TITLE_AGGR_WORD, aggrWordPanel);
		wordCardPanel.add(GCQuery.TITLE_RELATION_WORD, relationWordPanel);
		wordCardPanel.add(GCQuery.TITLE_USELESS_WORD, uselessWordPanel);
		wordCardPanel.add(GCQuery.TITLE_ILLEGAL_WORD, illegalWordPanel);
		wordCardPanel.add(GCQuery.TITLE_MACRO_WORD, macroWordPanel);
		wordCardPanel.add(GCQuery.TITLE_CONJ_WORD, conjWordPanel);

		dataSplitPane.add(new JScrollPane(dataStructTree), JSplitPane.LEFT);
		dataSplitPane.add(dataCardPanel, JSplitPane.RIGHT);

		dataCardPanel.add(sheetListTitle, new JScrollPane(dataListView));
		dataCardPanel.add(GCQuery.TITLE_MEASURE_SCHEMA_CONFIG,
				measureSchemaPanel);
		dataCardPanel.add(GCQuery.TITLE_FIELD_VIEW_CONFIG, tableViewPanel);
		// Closing does nothing by default, so the close request goes only through
		// Listener.internalFrameClosing.
		addInternalFrameListener(new Listener(this));
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		wordTree.setLexiconConfig(lexiconConfig);
		dataStructTree.setLexiconConfig(lexiconConfig);

	}

	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * Validation also writes the open panel's edits into lexiconConfig, so a true result means the
	 * config is complete for writing.
	 */
	private boolean canSave() {
		if (!validateCurrentPanel()) {
			return false;
		}
		return true;
	}

	public boolean save() {
		if (!canSave()) {
			return false;
		}
		// New sheets and paths not ending in "nlq" are routed through saveAs, which renames the
		// sheet and then calls save again.
		if (GMQuery.isNewGrid(filePath, GCQuery.NEW_LEXICON)
				|| !filePath.toLowerCase().endsWith("nlq")) {
			return saveAs();
		}
		try {
			File fi = new File(filePath);
			// An existing read-only file is reported and left untouched, and the sheet stays
			// marked as changed.
			if (fi.exists() && !fi.canWrite()) {
				String msg = IdeMessage.get().getMessage("public.readonly",
						fi.getName());
				JOptionPane.showMessageDialog(GVQuery.appFrame, msg);
				return false;
			}
			// With auto-backup on, any older backup is deleted and the current file renamed to it,
			// so "a.nlq" becomes "a.nlq.bak"; the results of delete and renameTo are not checked.
			if (ConfigOptions.bAutoBackup) {
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				fi.renameTo(fb);
			}
			// Once the file has been renamed it no longer exists here; otherwise the old file is
			// deleted before the new one is written, so a failed write leaves no file at this
			// path.
			if (fi.exists() && fi.isFile()) {
				fi.delete();
			}
			QueryUtils.writeLexiconConfig(filePath, lexiconConfig);
			GVQuery.appMenu.refreshRecentFile(filePath);
			setDataChanged(false);
			return true;
		} catch (Exception ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
			return false;
		}
	}

	/**
	 * Disables all table and row commands first, then enables only those the current tab and node
	 * allow, so on the list tab, or with no selection on the word tab, everything stays off.
	 */
	public void refreshMenu() {

		// 5113 add table, 5115 delete table, 5119/5120 move table,
		// 5121/5123/5125/5127 row add/delete/up/down
		this.setMenuEnable(new short[] { GCQuery.iADD_TABLE, GCQuery.iREMOVE_TABLE,
				GCQuery.iMOVE_NODE_UP, GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW,
				GCQuery.iREMOVE_ROW, GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, false);

		// On the data tab add-table is always enabled; the measure schema node adds the row
		// commands, and a table node adds the table and row commands.
		if (this.tabbedPane.getSelectedIndex() == TAB_DATA) {
			this
					.setMenuEnable(new short[] { GCQuery.iADD_TABLE }, true);
			if (dataSelectedNode != null) {
				if (dataSelectedNode.getType() == QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG) {
					this.setMenuEnable(new short[] { GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
							GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
				} else if (dataSelectedNode.getType() == QueryTreeNode.TYPE_FIELD_VIEW_CONFIG) {
					this.setMenuEnable(new short[] { GCQuery.iREMOVE_TABLE, GCQuery.iMOVE_NODE_UP,
							GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
							GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
				}
				wordSplitPane.setDividerLocation(wordSplitPane
						.getDividerLocation());
			}

		} else if (this.tabbedPane.getSelectedIndex() == TAB_WORD
				&& this.wordSelectedNode != null) {
			// The word tree's root shows only the folder list, so row commands are enabled only
			// for a category folder.
			if (!this.wordSelectedNode.isRoot()) {
				this.setMenuEnable(new short[] { GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
						GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
			}
			wordSplitPane.setDividerLocation(wordSplitPane.getDividerLocation());
		}
	}

	/**
	 * Proposes the current file name without folder or extension; for example "/data/sales.nlq"
	 * with separator "/" gives "sales", while a path with no separator, or no dot after it, gives
	 * an empty proposal.
	 */
	public boolean saveAs() {
		String defaultName = "";
		StringTokenizer st = new StringTokenizer(filePath, "");
		defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else
			defaultName = "";
		File file = GMQuery.dialogSelectFile(GVQuery.appFrame, "nlq",
				GVQuery.lastDirectory, messages.getMessage("public.save"),
				defaultName);
		// A null file means the dialog was cancelled, and nothing is changed.
		if (file == null) {
			return false;
		}
		String sfile = file.getAbsolutePath();
		GVQuery.lastDirectory = file.getParent();
		// A chosen name missing the extension gets ".nlq" appended to it:
		// "report" becomes "report.nlq".
		if (!sfile.toLowerCase().endsWith("nlq")) {
			file = new File(file.getParent(), file.getName() + ".nlq");
			sfile = file.getAbsolutePath();
		}
		if (!GMQuery.canSaveAsFile(sfile)) {
			return false;
		}
		// The sheet is renamed before save runs, so save writes to the new path; since that path
		// ends in "nlq", save writes directly unless GMQuery.isNewGrid still reports it as new.
		this.changeFileName(filePath, sfile);
		return save();
	}

	/**
	 * Change the file path to a new name
	 * 
	 * @param oldFile
	 *            The old file path
	 * @param newFile
	 *            The new file path
	 */
	public void changeFileName(String oldFile, String newFile) {
		// Swaps the window menu entry, title, tool-window entry and application title to the new
		// path, and sets filePath so later saves use it.
		GVQuery.appMenu.removeLiveMenu(oldFile);
		GVQuery.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		GVQuery.toolWin.changeFileName(this, newFile);
		GVQuery.getInstance().resetTitle();
	}

	/**
	 * Set changed state, used to make save button enable or not
	 * 
	 * @param changed
	 *            true: changed; false: not changed
	 */
	public void setDataChanged(boolean changed) {
		// Enables or disables the save command in both the menu and the tool bar to match the
		// flag.
		this.changed = changed;
		GVQuery.appMenu.setEnable(new short[] { GCQuery.iSAVE },
				this.changed);
		GVQuery.appTool.setButtonEnabled(GCQuery.iSAVE, changed);
	}

	/**
	 * Appends the lowest positive number that gives an unused name; for example, if the prefix
	 * plus 1 and plus 3 exist, the prefix plus 2 is returned.
	 */
	private String newTableName(List<TableView> list) {
		String prefix = GMQuery.trimNameBlank(GCQuery.TITLE_TABLE);
		int index = 1;
		while (containsTableName(list, prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	/**
	 * Compares with equals, so names differing only in case count as different.
	 */
	private boolean containsTableName(List<TableView> list, String name) {
		for (TableView tv : list) {
			if (name.equals(tv.getTableName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The data root keeps the measure schema node at child index 0 and the table folder at index
	 * 1; this, dataListView.select and getTableRootNode all rely on that order.
	 */
	private void selectMeasureSchemaNode() {
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		QueryTreeNode node = (QueryTreeNode) root.getChildAt(0);
		selectDataNode(node, true);
	}

	/**
	 * Takes the table name from the word according to its type; cluster words supply their edit
	 * table name through IClusterWord. The first table node with that name is selected and the
	 * word is highlighted in its panel; if none matches, nothing is selected.
	 */
	private void selectWordInTables(Word word) {
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		QueryTreeNode tableRoot = (QueryTreeNode) root.getChildAt(1);
		int size = tableRoot.getChildCount();
		for (int i = 0; i < size; i++) {
			QueryTreeNode child = (QueryTreeNode) tableRoot.getChildAt(i);
			TableView tv = (TableView) child.getUserObject();
			String tableName = tv.getTableName();
			String wordTableName = null;
			if (word instanceof TableEntityWord) {
				wordTableName = ((TableEntityWord) word).getTableName();
			} else if (word instanceof FieldWord) {
				wordTableName = ((FieldWord) word).getTableName();
			} else if (word instanceof IClusterWord) {
				wordTableName = ((IClusterWord) word).getEditTableName();
			} else if (word instanceof MetricWord) {
				wordTableName = ((MetricWord) word).getTableName();
			}
			if (tableName.equals(wordTableName)) {
				selectDataNode(child, true);
				tableViewPanel.selectWord(word);
				return;
			}
		}
	}

	/**
	 * Matches folders by getName, while findWordFolderNode matches them by user object.
	 */
	private void selectWordFolder(String name) {
		DefaultTreeModel treeModel = (DefaultTreeModel) wordTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		for (int i = 0; i < size; i++) {
			QueryTreeNode child = (QueryTreeNode) root.getChildAt(i);
			if (name.equals(child.getName())) {
				selectWordNode(child, true);
				return;
			}
		}
	}

	/**
	 * Always starts from the base menu state, add-table only, so a null node just resets the
	 * menus. When selectPath is false the tree selection and dataSelectedNode stay as they are and
	 * only the card is refreshed.
	 */
	private void selectDataNode(QueryTreeNode node, boolean selectPath) {

		this.setMenuEnable(new short[] { GCQuery.iREMOVE_TABLE, GCQuery.iMOVE_NODE_UP,
				GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
				GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, false);
		this.setMenuEnable(new short[] { GCQuery.iADD_TABLE }, true);

		if (node == null)
			return;
		if (selectPath) {
			TreeNode[] path = node.getPath();
			dataStructTree.setSelectionPath(new TreePath(path));
			dataSelectedNode = node;
		}
		switch (node.getType()) {
		case QueryTreeNode.TYPE_FOLDER:

			// A folder shows its contents as a list, supplied by getNodeData from the folder's
			// title.
			dataListView.setListData(this.getNodeData(node));
			dataCardLayout.show(dataCardPanel, sheetListTitle);
			break;
		case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG: {
			// find exist tables
			QueryTreeNode parentNode = (QueryTreeNode) node.getParent();
			List<String> existTableNames = new ArrayList<String>();
			for (int i = 0; i < parentNode.getChildCount(); i++) {
				QueryTreeNode subNode = (QueryTreeNode) parentNode
						.getChildAt(i);
				if (node != subNode) {
					TableView tv = (TableView) subNode.getUserObject();
					existTableNames.add(tv.getTableName());
				}
			}
			tableViewPanel.setTableView((TableView) node.getUserObject(),
					existTableNames, lexiconConfig);
			dataCardLayout.show(dataCardPanel, GCQuery.TITLE_FIELD_VIEW_CONFIG);
			this.setMenuEnable(new short[] { GCQuery.iREMOVE_TABLE, GCQuery.iMOVE_NODE_UP,
					GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
					GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
			break;
		}
		case QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG:
			this.setMenuEnable(new short[] { GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
					GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
			// The panel is reloaded from the config on every visit, so it shows whatever
			// validation last wrote back.
			measureSchemaPanel.setMeasureSchemaList(lexiconConfig
					.getMeasureSchemaList());
			dataCardLayout.show(dataCardPanel,
					GCQuery.TITLE_MEASURE_SCHEMA_CONFIG);
			break;

		}
		dataSplitPane.setDividerLocation(dataSplitPane.getDividerLocation());
	}

	/**
	 * Works like selectDataNode but starts with every table and row command disabled. The root
	 * folder shows the list of category titles; a category folder loads that category's list from
	 * the config into its panel, shows the card named by the folder title and enables the row
	 * commands.
	 */
	private void selectWordNode(QueryTreeNode node, boolean selectPath) {
		this.setMenuEnable(new short[] { GCQuery.iADD_TABLE, GCQuery.iREMOVE_TABLE,
				GCQuery.iMOVE_NODE_UP, GCQuery.iMOVE_NODE_DOWN, GCQuery.iADD_ROW,
				GCQuery.iREMOVE_ROW, GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, false);
		if (node == null)
			return;
		if (selectPath) {
			TreeNode[] path = node.getPath();
			wordTree.setSelectionPath(new TreePath(path));
			wordSelectedNode = node;
		}
		switch (node.getType()) {
		case QueryTreeNode.TYPE_FOLDER: {
			if (node.isRoot()) {
				wordFolderListView.setListData(this.getNodeData(node));
				wordCardLayout.show(wordCardPanel, sheetListTitle);
			} else {
				String title = node.getName();
				if (title.equals(GCQuery.TITLE_DIM_WORD)) {
					// The dimension panel also gets the current metadata and its dimension table
					// names, which are null when there is no metadata.
					dimWordPanel.setLogicMetaData(logicMetaData);
					dimWordPanel.setDimConfigList(
							lexiconConfig.getDimConfigList(), this.getDimNames());
				} else if (title.equals(GCQuery.TITLE_AGGR_WORD)) {
					aggrWordPanel.setAggrWordList(lexiconConfig
							.getAggrWordList());
				} else if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
					relationWordPanel.setRelationWordList(lexiconConfig
							.getRelationWordList());
				} else if (title.equals(GCQuery.TITLE_USELESS_WORD)) {
					uselessWordPanel.setUselessWordList(lexiconConfig
							.getUselessWordList());
				} else if (title.equals(GCQuery.TITLE_ILLEGAL_WORD)) {
					illegalWordPanel.setIllegalWordList(lexiconConfig
							.getIllegalWordList());
				} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
					macroWordPanel.setMacroWordList(lexiconConfig
							.getMacroWordList());
				} else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
					conjWordPanel.setConjWordList(lexiconConfig
							.getConjWordList());
				}
				wordCardLayout.show(wordCardPanel, title);
				this.setMenuEnable(new short[] { GCQuery.iADD_ROW, GCQuery.iREMOVE_ROW,
						GCQuery.iMOVE_ROW_UP, GCQuery.iMOVE_ROW_DOWN }, true);
			}
			break;

		}
		}
		wordSplitPane.setDividerLocation(wordSplitPane.getDividerLocation());
	}

	/**
	 * Applies to the menu when present and to the tool bar only when it is the lexicon tool bar.
	 */
	private void setMenuEnable(short[] ids, boolean en) {
		if (GVQuery.appMenu != null)
			GVQuery.appMenu.setEnable(ids, en);
		if (GVQuery.appTool != null && GVQuery.appTool instanceof ToolBarLexicon) {
			((ToolBarLexicon) GVQuery.appTool).setButtonsEnabled(ids, en);
		}
	}

	/**
	 * Returns the dimension table names in metadata order, or null when no metadata is loaded.
	 */
	private Vector<String> getDimNames() {
		if (logicMetaData == null)
			return null;
		Vector<String> names = new Vector<String>();
		if (logicMetaData != null) {
			TableList tl = logicMetaData.getDimList();
			if (tl != null) {
				for (Table t : tl) {
					names.add(t.getName());
				}
			}
		}
		return names;
	}

	/**
	 * The new table gets a unique name and is appended both to the config list and as the last
	 * child of the table folder, keeping the tree order equal to the list order that
	 * deleteTableView and moveTableView rely on.
	 */
	private boolean addTableView() {
		if (!this.validateCurrentPanel())
			return false;

		List<TableView> list = lexiconConfig.getTableViewList();
		// A config without a table list gets a new empty list, which is stored in it so the new
		// table is saved.
		if (list == null) {
			list = new ArrayList<TableView>();
			lexiconConfig.setTableViewList(list);
		}
		TableView tv = new TableView();
		String newName = newTableName(list);
		tv.setTableName(newName);
		list.add(tv);

		QueryTreeNode node = new QueryTreeNode(tv, QueryTreeNode.TYPE_FIELD_VIEW_CONFIG);
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();
		QueryTreeNode tableRoot = this.getTableRootNode();
		tableRoot.add(node);
		treeModel.nodeStructureChanged(tableRoot);

		this.selectDataNode(node, true);

		dataStructTree.scrollPathToVisible(new TreePath(node.getPath()));
		this.setDataChanged(true);
		return true;
	}

	private QueryTreeNode getTableRootNode() {
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		return (QueryTreeNode) root.getChildAt(1);
	}

	/**
	 * Acts only when a table node is selected, otherwise index stays -1 and false is returned.
	 * After confirmation the list entry and the tree child at the same index are removed, then the
	 * previous table is selected.
	 */
	private boolean deleteTableView() {
		int index = -1;
		int newIndex = -1;
		switch (dataSelectedNode.getType()) {
		case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG: {
			List<TableView> tvl = lexiconConfig.getTableViewList();

			if (dataSelectedNode.getType() == QueryTreeNode.TYPE_FIELD_VIEW_CONFIG) {
				TableView tv = (TableView) dataSelectedNode.getUserObject();
				index = tvl.indexOf(tv);
			} else
				index = dataListView.getSelectedIndex();
			if (index < 0)
				return false;
			int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
					IdeMessage.get().getMessage(
							"sheetlexicon.querydeletetable"), IdeMessage.get()
							.getMessage("public.delete"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}

			tvl.remove(index);
			// For example, deleting index 2 of 4 selects index 1, and deleting index 0 selects the
			// new first table; deleting the last remaining table leaves newIndex at -1, so the
			// table folder is selected.
			if (tvl.size() != 0)
				newIndex = (index == 0) ? 0 : index - 1;
			break;
		}

		}
		if (index < 0)
			return false;
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();
		QueryTreeNode tableRoot = this.getTableRootNode();

		tableRoot.remove(index);
		treeModel.nodeStructureChanged(tableRoot);
		this.selectDataNode((newIndex == -1) ? tableRoot
				: (QueryTreeNode) tableRoot.getChildAt(newIndex), true);
		this.setDataChanged(true);
		return true;
	}

	/**
	 * Moves the selected table one place in both the config list and the tree, keeping the two in
	 * the same order; it returns false at either end of the list.
	 */
	private boolean moveTableView(boolean isUp) {
		if (dataSelectedNode == null) {
			return false;
		}
		if (!this.validateCurrentPanel())
			return false;
		List<TableView> list = lexiconConfig.getTableViewList();
		QueryTreeNode pNode = (QueryTreeNode) dataSelectedNode.getParent();
		int index = pNode.getIndex(dataSelectedNode);
		if (isUp) {
			if (index == 0)
				return false;
			moveUp(list, index);
			// DefaultMutableTreeNode.insert first removes the node from its parent; for example,
			// with [A,B,C] moving B up gives [B,A,C], and moving it down removes B to get [A,C]
			// and then inserts at 2, giving [A,C,B].
			pNode.insert(dataSelectedNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1)
				return false;
			moveDown(list, index);
			pNode.insert(dataSelectedNode, index + 1);
		}
		DefaultTreeModel treeModel = (DefaultTreeModel) dataStructTree
				.getModel();

		// After the structure change the moved node's path is selected and scrolled into view
		// again and its panel is refreshed.
		treeModel.nodeStructureChanged(pNode);
		this.setDataChanged(true);
		TreePath path = new TreePath(dataSelectedNode.getPath());
		dataStructTree.setSelectionPath(path);
		dataStructTree.scrollPathToVisible(path);
		selectDataNode(dataSelectedNode, false);
		return true;
	}

	/**
	 * Swaps the element with its predecessor and returns its new index; for example, index 2
	 * becomes 1. Index 0 or an index past the end changes nothing and returns -1.
	 */
	private int moveUp(List list, int index) {

		if (index < list.size() && index > 0) {
			Object tmp = list.get(index);
			list.set(index, list.get(index - 1));
			list.set(index - 1, tmp);
			return index - 1;
		}
		return -1;
	}

	/**
	 * Swaps the element with its successor and returns its new index; the last index or a negative
	 * one returns -1 without change.
	 */
	public int moveDown(List list, int index) {
		if (index < list.size() - 1 && index >= 0) {
			Object tmp = list.get(index);
			list.set(index, list.get(index + 1));
			list.set(index + 1, tmp);
			return index + 1;
		}
		return -1;
	}

	/**
	 * Forwards a row command to the panel now shown; each operation returns false when it did
	 * nothing, and in that case the sheet is not marked changed.
	 */
	private void executeRowCommand(short cmd) {
		IPanelQuery pl = getActivePanel();
		if (pl == null)
			return;
		switch (cmd) {
		case GCQuery.iADD_ROW: {
			if (!pl.addRow())
				return;
			break;
		}
		case GCQuery.iREMOVE_ROW: {
			if (!pl.removeRow())
				return;
			break;
		}
		case GCQuery.iMOVE_ROW_UP: {
			if (!pl.rowUp())
				return;
			break;
		}
		case GCQuery.iMOVE_ROW_DOWN: {
			if (!pl.rowDown())
				return;
			break;
		}
		}
		setDataChanged(true);
	}

	/**
	 * Chooses the panel from the selected tab and that tab's remembered node; the list tab, a
	 * missing node and a root node have no panel.
	 */
	private IPanelQuery getActivePanel() {
		if (this.tabbedPane.getSelectedIndex() == TAB_WORD) {
			QueryTreeNode node = wordSelectedNode;
			if (node == null || node.isRoot())
				return null;
			switch (node.getType()) {
			case QueryTreeNode.TYPE_FOLDER: {
				String title = node.getName();
				if (title.equals(GCQuery.TITLE_DIM_WORD)) {
					return dimWordPanel;
				} else if (title.equals(GCQuery.TITLE_AGGR_WORD)) {
					return aggrWordPanel;
				} else if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
					return relationWordPanel;
				} else if (title.equals(GCQuery.TITLE_USELESS_WORD)) {
					return uselessWordPanel;
				} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
					return macroWordPanel;
				} else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
					return conjWordPanel;
				} else if (title.equals(GCQuery.TITLE_ILLEGAL_WORD)) {
					return illegalWordPanel;
				}
				break;
			}
			}
		} else if (this.tabbedPane.getSelectedIndex() == TAB_DATA) {
			QueryTreeNode node = dataSelectedNode;
			if (node == null || node.isRoot())
				return null;
			switch (node.getType()) {
			case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG: {
				return tableViewPanel;
			}
			case QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG: {
				return measureSchemaPanel;
			}
			}
		}
		return null;
	}

	/**
	 * Execute the menu or tool bar command
	 * 
	 * @param cmd
	 *            Command ID
	 * @return always null
	 */
	public Object executeCmd(short cmd) {
		switch (cmd) {
		case GCQuery.iADD_TABLE: {
			addTableView();
			break;
		}
		case GCQuery.iREMOVE_TABLE: {
			deleteTableView();
			break;
		}
		case GCQuery.iMOVE_NODE_UP: {
			moveTableView(true);
			break;
		}
		case GCQuery.iMOVE_NODE_DOWN: {
			moveTableView(false);
			break;
		}
		case GCQuery.iLOAD_LOCAL_METADATA: {
			break;
		}
		case GCQuery.iSAVE: {
			if (GMQuery.isEMB()) {
				JOptionPane
						.showMessageDialog(GVQuery.appFrame, IdeMessage.get()
								.getMessage("sheetlexicon.isemb"));
				return null;
			}
			this.save();
			break;
		}
		case GCQuery.iSAVEAS: {
			if (GMQuery.isEMB()) {
				JOptionPane
						.showMessageDialog(GVQuery.appFrame, IdeMessage.get()
								.getMessage("sheetlexicon.isemb"));
				return null;
			}
			this.saveAs();
			break;
		}

		case GCQuery.iLOAD_METADATA: {
			importTableFields();
			if (tableViewPanel != null) {
				tableViewPanel.resetFKIds();
			}
			break;
		}
		case GCQuery.iSEARCH_TEST: {
			searchWords();
			break;
		}
		case GCQuery.iADD_ROW:
		case GCQuery.iREMOVE_ROW:
		case GCQuery.iMOVE_ROW_UP:
		case GCQuery.iMOVE_ROW_DOWN: {
			executeRowCommand(cmd);
			break;
		}
		default:
			return null;
		}

		return null;
	}

	/**
	 * Validates first so the search sees the latest edits. Word names are read from the sheet's
	 * current config at call time, which stays correct even after an import replaces it.
	 */
	private void searchWords() {
		if (!this.validateCurrentPanel()) {
			return;
		}
		searchChanged = false;
		DialogSearchTest ds = new DialogSearchTest(lexiconConfig, lastSearch) {
			private static final long serialVersionUID = 1L;

			public List<String> getWordNames() {
				return SheetLexicon.this.lexiconConfig.getWordNames();
			}
		};
		String lexiconFile = filePath;
		// For example "x:dir/a.nlq" becomes "dir/a.nlq"; with no ':' indexOf gives -1, so the
		// whole path is kept.
		if (type == TYPE_CLOUD) { // keep only the part after the first ':'
			lexiconFile = filePath.substring(filePath.indexOf(':') + 1);
		}
		ds.setLexiconFile(lexiconFile);
		ds.setLogicMetaData(this.logicMetaData);
		ds.setVisible(true);
		// The text read back from the dialog is kept for the next search.
		lastSearch = ds.getSearch();
		if (searchChanged)
			selectWordNode(wordSelectedNode, false);
	}

	/**
	 * Reads logic metadata, lets the user pick tables and fields, and when updating is chosen,
	 * merges them into a new config that replaces the current one.
	 */
	private void importTableFields() {
		if (!this.validateCurrentPanel()) {
			return;
		}
		LogicMetaData lmd;
		try {
			lmd = GMQuery.readLogicMetaData();
		} catch (Throwable e) {
			GMQuery.showException(GVQuery.appFrame, e);
			return;
		}
		// A null result means there is nothing to import; a failure is shown and ends the import.
		if (lmd == null)
			return;
		// The sheet keeps the new metadata even if a later step fails or the dialog is cancelled.
		logicMetaData = lmd;
		try {
			lmd.prepareForSearch(GVQuery.context);
		} catch (Throwable e) {
			GMQuery.showException(GVQuery.appFrame, e);
			return;
		}
		LinkedHashMap<String, String[]> tableFieldMap = GMQuery
				.getTableFields(lmd);
		if (tableFieldMap == null) {
			tableFieldMap = new LinkedHashMap<String, String[]>();
		}

		// The dialog is given the names of tables already in the config, with an empty map when
		// the metadata yields none.
		String[] labels = new String[] { GCQuery.TITLE_TABLE,
				GCQuery.TITLE_FIELD };
		String title = IdeMessage.get().getMessage("dialogtablefield.title");
		Vector<String> existTables = new Vector<String>();
		List<TableView> tvl = lexiconConfig.getTableViewList();
		if (tvl != null) {
			for (TableView tv : tvl) {
				existTables.add(tv.getTableName());
			}
		}

		DialogTableField dtf = new DialogTableField(tableFieldMap, labels,
				title, existTables, false);
		dtf.setUpdate(updateExisting);
		dtf.setDeleteNotExist(deleteNotExist);
		dtf.setVisible(true);
		if (dtf.getOption() == JOptionPane.OK_OPTION) {
			tableFieldMap = dtf.getSelectedMap();
		} else {
			return;
		}
		int opt = dtf.getOpt();
		tableViewPanel.setLogicMetaData(lmd);
		dimWordPanel.setLogicMetaData(lmd);

		updateExisting = dtf.isUpdate();
		// With updating turned off, the panels keep the new metadata but the config is not
		// changed.
		if (!updateExisting) {
			deleteNotExist = false;
			return;
		}

		deleteNotExist = dtf.deleteNotExist();
		LexiconConfig tmp = GMQuery.createLexiconConfig(lmd, lexiconConfig,
				tableFieldMap, deleteNotExist, opt);
		// A null result keeps the old config unchanged.
		if (tmp == null)
			return;
		lexiconConfig = tmp;

		wordTree.setLexiconConfig(lexiconConfig);
		dataStructTree.setLexiconConfig(lexiconConfig);
		// Both trees get the new config and are reset to their roots, which drops the earlier
		// selections, and the sheet is marked changed.
		refreshTrees();
		setDataChanged(true);
	}

	/**
	 * The data tree is selected last, so the menu state ends as the data tab's base state.
	 */
	private void refreshTrees() {
		QueryTreeNode root = (QueryTreeNode) wordTree.getModel().getRoot();
		selectWordNode(root, true);

		root = (QueryTreeNode) dataStructTree.getModel().getRoot();
		selectDataNode(root, true);
	}

	/**
	 * Asks only when there are unsaved changes and GMQuery.isEMB is false. Yes closes only if the
	 * save succeeds, no closes without saving, and cancel or a dismissed dialog keeps the sheet
	 * open.
	 */
	private boolean confirmClose() {
		boolean close = true;
		if (changed && !GMQuery.isEMB()) {
			String t1 = IdeCommonMessage.get().getMessage("public.querysave",
					IdeCommonMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeCommonMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVQuery.appFrame, t1,
					t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				close = save();
				break;
			case JOptionPane.NO_OPTION:
				close = true;
				break;
			default:
				close = false;
			}
		}

		return close;
	}

	/**
	 * Close this panel
	 * 
	 * @return true: success; false: failured
	 */
	public boolean close() {
		// The window size is recorded before the frame is disposed.
		boolean closed = confirmClose();
		if (closed) {
			GMQuery.setWindowDimension(this);
			this.dispose();
		}
		return closed;
	}

	/**
	 * Checks the tab in currentTab, not the selected index, so during a tab change it checks the
	 * tab being left; the list tab has no editor and always passes.
	 */
	private boolean validateCurrentPanel() {
		if (currentTab == TAB_DATA)
			return this.validateDataPanel();
		else if (currentTab == TAB_WORD)
			return validateWordPanel();
		return true;
	}

	private boolean validateDataPanel() {
		if (this.dataSelectedNode == null)
			return true;
		switch (this.dataSelectedNode.getType()) {
		case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG: {
			// An invalid table panel keeps its node selected in the tree and blocks the caller. A
			// valid one saves, and when save reports true the node is redisplayed, since its data
			// may have changed.
			if (!this.tableViewPanel.isValidData()) {
				TreePath path = new TreePath(this.dataSelectedNode.getPath());
				dataStructTree.setSelectionPath(path);
				return false;
			}
			if (tableViewPanel.save()) {
				DefaultTreeModel treeModel = (DefaultTreeModel) this.dataStructTree
						.getModel();
				treeModel.nodeStructureChanged(this.dataSelectedNode);
			}
			break;
		}
		case QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG: {
			if (!this.measureSchemaPanel.isValidData()) {
				TreePath path = new TreePath(this.dataSelectedNode.getPath());
				dataStructTree.setSelectionPath(path);
				return false;
			}
			// The measure schema list is copied from the panel into the config on every successful
			// check.
			this.lexiconConfig.setMeasureSchemaList(this.measureSchemaPanel
					.getMeasureSchemaList());
			DefaultTreeModel treeModel = (DefaultTreeModel) this.dataStructTree
					.getModel();
			treeModel.nodeStructureChanged(this.dataSelectedNode);

			break;
		}
		}
		return true;
	}

	private boolean validateWordPanel() {
		if (this.wordSelectedNode == null)
			return true;
		// Each category follows the same rule: invalid data reselects the folder and blocks the
		// caller, while valid data is written into the matching config list; the root and
		// unmatched folders pass unchanged.
		TreePath path = new TreePath(this.wordSelectedNode.getPath());
		switch (this.wordSelectedNode.getType()) {
		case QueryTreeNode.TYPE_FOLDER: {
			String title = this.wordSelectedNode.getName();
			if (title.equals(GCQuery.TITLE_DIM_WORD)) {
				if (!this.dimWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setDimConfigList(this.dimWordPanel
						.getDimConfigList());
			} else if (title.equals(GCQuery.TITLE_AGGR_WORD)) {
				if (!this.aggrWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setAggrWordList(this.aggrWordPanel
						.getAggrWordList());
			} else if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
				if (!this.relationWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setRelationWordList(this.relationWordPanel
						.getRelationWordList());
			} else if (title.equals(GCQuery.TITLE_USELESS_WORD)) {
				if (!this.uselessWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setUselessWordList(this.uselessWordPanel
						.getUselessWordList());
			} else if (title.equals(GCQuery.TITLE_ILLEGAL_WORD)) {
				if (!this.illegalWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setIllegalWordList(this.illegalWordPanel
						.getIllegalWordList());
			} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
				if (!this.macroWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setMacroWordList(this.macroWordPanel
						.getMacroWordList());
			}

			else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
				if (!this.conjWordPanel.isValidData()) {

					wordTree.setSelectionPath(path);
					return false;
				}
				this.lexiconConfig.setConjWordList(this.conjWordPanel
						.getConjWordList());
			}
			break;

		}
		}
		return true;
	}

	/**
	 * Returns the first table node with exactly this name, or null; each child of the table folder
	 * is expected to hold a TableView.
	 */
	private QueryTreeNode findTableNode(String name) {
		QueryTreeNode root = getTableRootNode();
		for (int i = 0; i < root.getChildCount(); i++) {
			QueryTreeNode node = (QueryTreeNode) root.getChildAt(i);
			TableView config = (TableView) node.getUserObject();
			if (name.equals(config.getTableName())) {
				return node;
			}
		}
		return null;
	}

	private QueryTreeNode findWordFolderNode(String name) {
		QueryTreeNode root = (QueryTreeNode) wordTree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			QueryTreeNode folder = (QueryTreeNode) root.getChildAt(i);
			if (name.equals(folder.getUserObject())) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * Supplies a folder's list contents by its title: the lexicon root lists all category titles,
	 * the table folder lists the table views in config order, and the data root lists the two
	 * titles that dataListView.select maps back to children 0 and 1. Any other folder, a
	 * non-folder or a missing table list gives null.
	 */
	private Object[] getNodeData(QueryTreeNode node) {
		if (node == null || node.getType() != QueryTreeNode.TYPE_FOLDER)
			return null;
		String folder = (String) node.getUserObject();
		Object[] data = null;
		if (folder.equals(GCQuery.TITLE_LEXICON)) {
			data = GCQuery.ALL_WORD_TITLES;
		} else if (folder.equals(GCQuery.TITLE_FIELD_VIEW_CONFIG)) {
			List<TableView> list = lexiconConfig.getTableViewList();
			if (list == null)
				return null;
			data = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				TableView tv = list.get(i);
				data[i] = tv;
			}
		} else if (folder.equals(GCQuery.TITLE_DATA_STRUCT)) {
			data = new Object[] { GCQuery.TITLE_MEASURE_SCHEMA_CONFIG,
					GCQuery.TITLE_TABLE_CONFIG };
		}
		return data;
	}

	public JPanel getContainPanel() {
		return (JPanel) this.getContentPane();
	}



	/**
	 * The lexicon menu and tool bar are installed before the states are reapplied, because
	 * refreshMenu and setDataChanged act on the newly installed objects.
	 */
	public void sheetActivated() {
		GVQuery.activeSheet = this;
		GVQuery.getInstance().switchMenu(new MenuLexicon(),
				new ToolBarLexicon());
		GVQuery.appMenu.addLiveMenu(this.getSheetTitle());
		this.refreshMenu();
		this.setDataChanged(changed);
		GVQuery.getInstance().resetTitle();
		GVQuery.toolWin.refreshSheet(this);
	}

	public boolean closeSheet() {
		return this.close();
	}

	/**
	 * Validation writes the open panel's edits into the config, and the word node is reselected so
	 * its panel shows the config that is about to be written. On success the changed flag is
	 * cleared; on failure the error is shown and false is returned.
	 */
	public boolean saveOutStream(OutputStream os, boolean refreshRecent) throws Exception {
		if (!validateCurrentPanel()) {
			return false;
		}
		if (this.wordSelectedNode != null) {
			wordTree.setSelectionPath(new TreePath(wordSelectedNode.getPath()));
			this.selectWordNode(this.wordSelectedNode, false);
		}
		try {
			QueryUtils.writeLexiconConfig(os, lexiconConfig);
			if (refreshRecent)
				GVQuery.appMenu.refreshRecentFile(filePath);
			setDataChanged(false);
			return true;
		} catch (Exception ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
			return false;
		}
	}

	private void setIgnoreTabChange(boolean value) {
		this.ignoreTabChange = value;
	}

	private void setCurrentTab(int value) {
		this.currentTab = value;
	}

	// inner class
	class Listener extends InternalFrameAdapter {
		/**
		 * Handles frame events for the enclosing sheet; activation repeats the work of
		 * sheetActivated and also sets save-as according to the sheet type.
		 */
		ISheetQuery sheet;

		public Listener(SheetLexicon parent) {
			this.sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// The switch to this sheet's menu and tool bar is deferred to a later turn of the
			// Swing event queue.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVQuery.activeSheet = sheet;
					GVQuery.getInstance().switchMenu(new MenuLexicon(),
							new ToolBarLexicon());
					GVQuery.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetLexicon) sheet).refreshMenu();
					setDataChanged(changed);
					GVQuery.getInstance().resetTitle();
					GVQuery.toolWin.refreshSheet(sheet);
					if (GVQuery.appMenu != null)
						GVQuery.appMenu.setEnable(
								new short[] { GCQuery.iSAVEAS },
								type == TYPE_LOCAL);

				}
			});
		}

		/**
		 * The close request goes to the application frame, which decides whether the sheet closes.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((NLQ) GVQuery.appFrame).closeSheet(this.sheet);

		}
	}

}
