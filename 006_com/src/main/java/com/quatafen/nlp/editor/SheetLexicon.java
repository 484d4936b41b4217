/*
 * Hosts the editor window for one lexicon configuration, split into three tabs: a function tree, a
 * word tree and a flat word list. Selecting a tree node loads the matching part of the shared
 * LexiconConfig into one editing panel, shown as a card on the right. Before the selection or tab
 * moves away, saveOldNode validates that panel and copies its data back into the config; if the
 * data is invalid, the move is refused. Every panel edit and tree change calls setDataChanged,
 * which drives the save command and the prompt on close. Saving writes the whole config to the
 * file path or to a stream.
 */
package com.quatafen.nlp.editor;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.nlp.ConfigUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.ConjWord;
import com.quatafen.nlp.config.ConstWord;
import com.quatafen.nlp.config.DefaultValueWord;
import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.MacroWord;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.NotWord;
import com.quatafen.nlp.config.OperatorWord;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.RelationWord;
import com.quatafen.nlp.config.SequenceType;
import com.quatafen.nlp.config.TableType;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.base.FunctionTree;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlp.editor.base.ListView;
import com.quatafen.nlp.editor.base.PanelConjWord;
import com.quatafen.nlp.editor.base.PanelDefaultValueWord;
import com.quatafen.nlp.editor.base.PanelEnumType;
import com.quatafen.nlp.editor.base.PanelFunction;
import com.quatafen.nlp.editor.base.PanelMacroWord;
import com.quatafen.nlp.editor.base.PanelMethod;
import com.quatafen.nlp.editor.base.PanelNotWord;
import com.quatafen.nlp.editor.base.PanelOperatorWord;
import com.quatafen.nlp.editor.base.PanelRelationWord;
import com.quatafen.nlp.editor.base.PanelSequenceType;
import com.quatafen.nlp.editor.base.PanelTableType;
import com.quatafen.nlp.editor.base.PanelWordList;
import com.quatafen.nlp.editor.base.QueryTreeNode;
import com.quatafen.nlp.editor.base.WordTree;
import com.quatafen.nlp.editor.dialog.DialogSearchTest;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SheetLexicon extends ISheetQuery {
	private static final long serialVersionUID = 1L;

	/**
	 * Instance fields are initialized in textual order, so mm must stay above TITLE_LIST, which
	 * reads a message through it.
	 */
	private MessageManager mm = IdeMessage.get();
	private final String TITLE_LIST = mm.getMessage("sheet.list");

	/**
	 * These are read once, when the class is initialized, so GVQuery.appFrame must already exist
	 * by the time this class is first used.
	 */
	public static final int SCREEN_WIDTH = GVQuery.appFrame.getWidth();
	public static final int SCREEN_HEIGHT = GVQuery.appFrame.getHeight();

	private LexiconConfig lc;
	/**
	 * Dirty flag, set by every panel's dataChanged hook and cleared only after a successful write;
	 * isSaved checks it before closing.
	 */
	private boolean isDataChanged = false;
	
	/**
	 * Parses the lexicon from the stream, then delegates to the path-based constructor; a parse
	 * failure propagates as an exception and no window is built.
	 */
	public SheetLexicon(String filePath, InputStream in) throws Exception {
		this(filePath, ConfigUtils.readLexiconConfig(in));
	}
	
	/**
	 * lc must be assigned before init(), because init hands it to both trees. The panel and tree
	 * fields are already constructed by then, since field initializers run right after super().
	 * selectRoot() then sets oldWordNode and oldFieldNode so that later saves have a node to work
	 * from.
	 */
	public SheetLexicon(String filePath, LexiconConfig lc) throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.lc = lc;
		setTitle(filePath);
		init();
		selectRoot();

		if (GVQuery.appMenu != null) {
			GVQuery.appMenu.setEnable(new short[] { 5013 }, type == 0);
		}
	}

	/**
	 * Resetting the environment only re-applies the menu state for the current tab and selection.
	 */
	public void resetEnv() {
		refreshMenu();
	}

	/**
	 * The node whose panel is currently shown in each tree; saveOldNode writes that panel back
	 * into lc before either tree moves. selectWordTreeNode and selectFuncTreeNode update them only
	 * when selectPath is true.
	 */
	private QueryTreeNode oldWordNode = null;
	private QueryTreeNode oldFieldNode = null;

	private JSplitPane jSPFieldView = new JSplitPane();
	private JSplitPane jSPEdit = new JSplitPane();
	/**
	 * Each editing panel overrides dataChanged so that any edit inside it marks the whole sheet
	 * dirty.
	 */
	private PanelFunction panelFunction = new PanelFunction() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}
	};

	private PanelMethod panelMethod = new PanelMethod() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};

	/**
	 * Both trees share the same behavior: a click first commits the panel being left, and if that
	 * panel's data is invalid the click is ignored. resetNode and selectView are left empty.
	 */
	private FunctionTree funcTree = new FunctionTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectNode(QueryTreeNode treeNode, TreePath path) {
			if (!saveOldNode()) {
				return;
			}
			selectFuncTreeNode(treeNode, true);
		}

		public JPopupMenu getPopupMenu(QueryTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}

		public void resetNode(QueryTreeNode treeNode) {
		}

		public void selectView(String viewName, byte viewType) {
		}

	};

	private WordTree wordTree = new WordTree() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

		public void selectNode(QueryTreeNode treeNode, TreePath path) {
			if (!saveOldNode()) {
				return;
			}
			selectWordTreeNode(treeNode, true);
		}

		public JPopupMenu getPopupMenu(QueryTreeNode node) {
			PopupLexicon pop = new PopupLexicon();
			return pop.getPopupMenu(node);
		}

		public void resetNode(QueryTreeNode treeNode) {
		}

		public void selectView(String viewName, byte viewType) {
		}
	};

	/**
	 * The list tab jumps to a word clicked in the flat list by switching to the tab and folder
	 * that edit that word's kind.
	 */
	private PanelWordList panelWordList = new PanelWordList() {
		private static final long serialVersionUID = 1L;

		public void switch2Word(Word word) {
			// preventChange stops the tab listener from running for this programmatic switch, so
			// lastTab is set by hand here. Leaving the list tab needs no save, because saveOldNode
			// has nothing to commit for TAB_LIST.
			preventChange = true;
			if (word instanceof FunctionWord || word instanceof ParamWord
					|| word instanceof ConstWord) {
				tabMain.setSelectedIndex(0);
				lastTab = TAB_FUNC;
			} else {
				tabMain.setSelectedIndex(1);
				lastTab = TAB_EDIT;
			}
			preventChange = false;
			
			// FunctionWord and ParamWord are edited inside their function's panel, and ConstWord
			// inside the enum type panel. The other kinds map to the word-tree folder of the same
			// title, whose panel then selects the word.
			if (word instanceof FunctionWord || word instanceof ParamWord) {
				selectFunctionNode(word);
			} else if (word instanceof ConstWord) {
				selectEnumNode(word);

			} else if (word instanceof RelationWord) {
				selectWordFolder(GCQuery.TITLE_RELATION_WORD);
				panelRelation.selectWord(word);
			} else if (word instanceof MacroWord) {
				selectWordFolder(GCQuery.TITLE_MACRO_WORD);
				panelMacro.selectWord(word);
			} else if (word instanceof ConjWord) {
				selectWordFolder(GCQuery.TITLE_CONJ_WORD);
				panelConj.selectWord(word);
			} else if (word instanceof DefaultValueWord) {
				selectWordFolder("缺省词");
				panelDefaultValue.selectWord(word);
			} else if (word instanceof NotWord) {
				selectWordFolder("布尔非词");
				panelNot.selectWord(word);
			} else if (word instanceof OperatorWord) {
				selectWordFolder("操作符");
				panelOperator.selectWord(word);
			}
		}
	};

	/**
	 * Function and Method entries resolve to their tree node by id. Strings resolve to fixed
	 * positions in the function tree: root child 0 is the type folder, whose children 0, 1 and 2
	 * are enum, "序表类型" and "序列类型"; root child 1 is the function folder; root child 2 is the "函数"
	 * folder.
	 */
	private ListView listViewFunc = new ListView() {
		private static final long serialVersionUID = 1L;

		public void select(Object selected) {
			if (selected instanceof Function) {
				QueryTreeNode node = getFunctionNode(((Function) selected).getId());
				selectFuncTreeNode(node, true);
			} else if (selected instanceof Method) {
				QueryTreeNode node = getMethodNode(((Method) selected).getId());
				selectFuncTreeNode(node, true);
			} else {
				DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
				QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
				QueryTreeNode typeNode = (QueryTreeNode) root.getChildAt(0);
				QueryTreeNode node;
				if (GCQuery.TITLE_ENUM_TYPE.equals(selected)) {
					node = (QueryTreeNode) typeNode.getChildAt(0);
				} else if ("序表类型".equals(selected)) {
					node = (QueryTreeNode) typeNode.getChildAt(1);
				} else if ("序列类型".equals(selected)) {
					node = (QueryTreeNode) typeNode.getChildAt(2);
				} else if (GCQuery.TITLE_TYPE.equals(selected)) {
					node = typeNode;
				} else if (GCQuery.TITLE_FUNCTION.equals(selected)) {
					node = (QueryTreeNode) root.getChildAt(1);
				} else if ("函数".equals(selected)) {
					node = (QueryTreeNode) root.getChildAt(2);
				} else {
					// Any other string selects nothing.
					return;
				}
				selectFuncTreeNode(node, true);
			}
		}

	};

	/**
	 * Entries in the word list are folder names; a name that matches no folder passes null on, and
	 * selectWordTreeNode then only disables the menus.
	 */
	private ListView listViewWord = new ListView() {
		private static final long serialVersionUID = 1L;

		public void select(Object selected) {
			QueryTreeNode node = getWordFolderNode((String) selected);
			selectWordTreeNode(node, true);
		}
	};

	private PanelRelationWord panelRelation = new PanelRelationWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelConjWord panelConj = new PanelConjWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelDefaultValueWord panelDefaultValue = new PanelDefaultValueWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelNotWord panelNot = new PanelNotWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelOperatorWord panelOperator = new PanelOperatorWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelTableType panelTable = new PanelTableType() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelSequenceType panelSequence = new PanelSequenceType() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelEnumType panelEnum = new PanelEnumType() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};
	private PanelMacroWord panelMacro = new PanelMacroWord() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			setDataChanged(true);
		}

	};

	/**
	 * Each right-hand panel is a CardLayout whose card names equal the folder titles used by the
	 * trees, so show(title) can pick the editor directly from a node's name.
	 */
	private CardLayout cardFuncRight = new CardLayout();
	private JPanel panelFuncRight = new JPanel(cardFuncRight);
	private CardLayout cardWordRight = new CardLayout();
	private JPanel panelWordRight = new JPanel(cardWordRight);
	private JTabbedPane tabMain = new JTabbedPane();
	
	/**
	 * These values must match the order of the addTab calls in init, because they are compared
	 * with getSelectedIndex.
	 */
	private final byte TAB_FUNC = 0;
	private final byte TAB_EDIT = 1;
	private final byte TAB_LIST = 2;
	
	/**
	 * The tab whose panel holds the data currently being edited. saveOldNode chooses what to
	 * commit from this tab, not from the newly selected one, and it is updated only after a switch
	 * succeeds.
	 */
	private int lastTab = TAB_FUNC;
	private void init() {
		

		jSPEdit.setOneTouchExpandable(true);
		jSPEdit.setDividerSize(9);
		jSPEdit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		// Both split panes start with the tree taking a fifth of the application frame's width.
		jSPEdit.setDividerLocation((int) (SCREEN_WIDTH * 0.2));

		jSPFieldView.setOneTouchExpandable(true);
		jSPFieldView.setDividerSize(9);
		jSPFieldView.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		jSPFieldView.setDividerLocation((int) (SCREEN_WIDTH * 0.2));
		
		getContentPane().add(tabMain,BorderLayout.CENTER);
		tabMain.addTab("功能和函数", jSPFieldView);
		tabMain.addTab(mm.getMessage("sheetlexicon.edit"), jSPEdit);
		tabMain.addTab(TITLE_LIST, panelWordList);
		
		// Switching tabs first commits the tab being left. On failure the selection is put back to
		// lastTab, with preventChange set so that this listener does not run again for the revert.
		tabMain.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (preventChange) return;
				int index = tabMain.getSelectedIndex();
				switch(index) {
				case TAB_FUNC:
					if (!saveOldNode()) {
						preventChange = true;
						tabMain.setSelectedIndex(lastTab);
						preventChange = false;
						return;
					} else {
						// selectPath is false so the tree selection and oldFieldNode stay as they
						// were; only the panel and menus are refreshed.
						selectFuncTreeNode(oldFieldNode, false);
					}
					break;
				case TAB_EDIT:
					if (!saveOldNode()) {
						preventChange = true;
						tabMain.setSelectedIndex(lastTab);
						preventChange = false;
						return;
					} else {
						selectWordTreeNode(oldWordNode, false);
					}
					break;
				case TAB_LIST:
					if (!saveOldNode()) {
						preventChange = true;
						tabMain.setSelectedIndex(lastTab);
						preventChange = false;
						return;
					} else {
						// The list is rebuilt from lc each time the tab is shown, so it reflects
						// edits just committed from the other tabs. Node and row commands have no
						// target here, so they are disabled.
						panelWordList.setWordList(lc.getWordList(true));
						enableMenus(new short[] { 5115, 5119, 5120, 5121,
								5123, 5125, 5127 }, false);
					}
					break;
				}
				lastTab = index;
			}
		});

		jSPEdit.add(new JScrollPane(wordTree), JSplitPane.LEFT);
		jSPEdit.add(panelWordRight, JSplitPane.RIGHT);
		// The card names here must equal the titles checked in selectWordTreeNode, getActivePanel
		// and saveOldNodeWord, or show() will find no card.
		panelWordRight.add(TITLE_LIST, new JScrollPane(listViewWord));
		panelWordRight.add(GCQuery.TITLE_RELATION_WORD, panelRelation);
		panelWordRight.add(GCQuery.TITLE_MACRO_WORD, panelMacro);
		panelWordRight.add(GCQuery.TITLE_CONJ_WORD, panelConj);
		panelWordRight.add("缺省词", panelDefaultValue);
		panelWordRight.add("布尔非词", panelNot);
		panelWordRight.add("操作符", panelOperator);

		jSPFieldView.add(new JScrollPane(funcTree), JSplitPane.LEFT);
		jSPFieldView.add(panelFuncRight, JSplitPane.RIGHT);
		panelFuncRight.add(TITLE_LIST, new JScrollPane(listViewFunc));
		panelFuncRight.add("序表类型", panelTable);
		panelFuncRight.add("序列类型", panelSequence);
		panelFuncRight.add(GCQuery.TITLE_ENUM_TYPE, panelEnum);
		panelFuncRight.add(GCQuery.TITLE_FUNCTION, panelFunction);
		panelFuncRight.add("函数", panelMethod);

		// With DO_NOTHING_ON_CLOSE, the window closes only through Listener.internalFrameClosing,
		// which lets the editor ask about unsaved data first.
		addInternalFrameListener(new Listener(this));
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		wordTree.setLexiconConfig(lc);
		funcTree.setLexiconConfig(lc);

	}

	/**
	 * True while code changes tabMain's selection itself; the change listener returns at once when
	 * it is set.
	 */
	private boolean preventChange = false;

	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * Saving only requires that the panel being edited validates and is committed into lc.
	 */
	private boolean checkSave() {
		if (!saveOldNode()) {
			return false;
		}

		return true;
	}

	/**
	 * Writes lc to filePath. A new, unnamed lexicon, or a path whose lower-case form does not end
	 * in "nlp", is sent to saveAs, which renames the sheet and calls back into this method.
	 * Returns false when validation fails, the file is read-only, the user cancels, or writing
	 * throws.
	 */
	public boolean save() {
		if (!checkSave()) {
			return false;
		}

		if (GMQuery.isNewGrid(filePath, GCQuery.NEW_LEXICON) || !filePath.toLowerCase().endsWith("nlp")) {
			return saveAs();
		}
		
		try {
			File fi = new File(filePath);
			// A file that exists but cannot be written is reported and left untouched, before any
			// backup or delete happens.
			if (fi.exists() && !fi.canWrite()) {
				String msg = IdeMessage.get().getMessage("public.readonly", fi.getName());
				JOptionPane.showMessageDialog(GVQuery.appFrame, msg);
				return false;
			}
			// With auto-backup on, any previous backup is deleted and the current file is renamed
			// to it. For example, words.nlp becomes words.nlp.bak. This means the original file is
			// gone before the new one is written.
			if (ConfigOptions.bAutoBackup) {
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				fi.renameTo(fb);
			}
			
			// When no backup was made, the old file is deleted here so the write starts from a
			// fresh file.
			if (fi.exists() && fi.isFile()) {
				fi.delete();
			}
			
			ConfigUtils.writeLexiconConfig(filePath, lc);
			GVQuery.appMenu.refreshRecentFile(filePath);
			// The dirty flag is cleared only after the write returns without throwing.
			setDataChanged(false);
			return true;
		} catch (Exception ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
			return false;
		}
	}

	/**
	 * Starts with every node and row command disabled, then enables only the ones that fit the
	 * selected tab and the node last selected in it. Function and method nodes (types 2 and 3) get
	 * the full set, including move and delete.
	 */
	public void refreshMenu() {
		enableMenus(new short[] { 5113, 5115, 5119, 5120, 5121, 5123, 5125,
				5127 }, false);

		if (tabMain.getSelectedIndex() == TAB_FUNC) {
			enableMenus(new short[] { 5113 }, true);
			if (oldFieldNode != null) {
				// Types 1, 6 and 7 are the enum, table and sequence type nodes
				if (oldFieldNode.getType() == 1
						|| oldFieldNode.getType() == 6
						|| oldFieldNode.getType() == 7) {
					enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
				} else if (oldFieldNode.getType() == 2
						|| oldFieldNode.getType() == 3) {
					enableMenus(
							new short[] { 5113, 5115, 5119, 5120, 5121, 5123,
									5125, 5127 },
							true);
				}
				jSPEdit.setDividerLocation(jSPEdit.getDividerLocation());
			}
		} else if (tabMain.getSelectedIndex() == TAB_EDIT) {
			if (oldWordNode != null) {
				if (!oldWordNode.isRoot()) {
					enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
				}
				jSPEdit.setDividerLocation(jSPEdit.getDividerLocation());
			}
		}
	}

	public boolean saveAs() {
		// The default name is the path cut between the last separator and the last dot. For
		// example, /a/b/words.nlp gives "words". A path without a separator or dot gives an empty
		// name.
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

		// Passing a null result up lets callers such as isSaved treat a cancelled dialog as "not
		// saved".
		File saveFile = GMQuery.dialogSelectFile(GVQuery.appFrame,
				"nlp", GVQuery.lastDirectory, mm.getMessage("public.save"),
				defaultName);
		if (saveFile == null) {
			return false;
		}

		String sfile = saveFile.getAbsolutePath();

		// The chosen folder is remembered for the next file dialog, even if the save is later
		// refused.
		GVQuery.lastDirectory = saveFile.getParent();

		// The extension is added when missing; for example, /x/out becomes /x/out.nlp.
		if (!sfile.toLowerCase().endsWith("nlp")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName()
					+ ".nlp");
			sfile = saveFile.getAbsolutePath();
		}

		if (!GMQuery.canSaveAsFile(sfile)) {
			return false;
		}

		// The sheet is renamed before writing, so the save() below sees an "nlp" path and writes
		// it instead of prompting again.
		changeFileName(filePath, sfile);
		
		return save();
	}

	/**
	 * Keeps the live-window menu, the frame title and the tool window in step with the sheet's new
	 * path.
	 */
	public void changeFileName(String oldFile, String newFile) {
		GVQuery.appMenu.removeLiveMenu(oldFile);
		GVQuery.appMenu.addLiveMenu(newFile);
		this.filePath = newFile;
		setTitle(newFile);
		GVQuery.toolWin.changeFileName(this, newFile);
		GVQuery.getInstance().resetTitle();
	}

	/**
	 * Also sets the enabled state of command 5011 in the menu and toolbar, so it always matches
	 * the dirty flag. Callers re-invoke this with the current value after switching menus, to push
	 * the state onto the new controls.
	 */
	public void setDataChanged(boolean dataChanged) {
		isDataChanged = dataChanged;
		GVQuery.appMenu.setEnable(new short[] { 5011 }, isDataChanged);
		GVQuery.appTool.setButtonEnabled((short) 5011, isDataChanged);
	}

	/**
	 * Finds the smallest free number after the trimmed folder title. For example, if ids title1
	 * and title3 exist, the result is title2. The loop always ends, because the list is finite.
	 */
	private String getNewFunctionName(List<Function> list) {
		String name = GCQuery.TITLE_FUNCTION;
		String title = GMQuery.trimNameBlank(name);
		int index = 1;
		while (existFunctionName(list, title + index)) {
			index++;
		}

		return title + index;
	}

	private String getNewMethodName(List<Method> list) {
		String name = "函数";
		String title = GMQuery.trimNameBlank(name);
		int index = 1;
		while (existMethodName(list, title + index)) {
			index++;
		}

		return title + index;
	}

	/**
	 * Exact, case-sensitive match on id; an empty list never matches.
	 */
	private boolean existFunctionName(List<Function> list, String name) {
		for (Function func : list) {
			if (name.equals(func.getId())) {
				return true;
			}
		}
		return false;
	}

	private boolean existMethodName(List<Method> list, String name) {
		for (Method method : list) {
			if (name.equals(method.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both word kinds are matched by name against the id of each Function under the function
	 * folder. The first match is selected and the word is highlighted in panelFunction. If nothing
	 * matches, the selection does not change.
	 */
	private void selectFunctionNode(Word word) {
		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		QueryTreeNode funcRoot = (QueryTreeNode) root.getChildAt(1);
		int size = funcRoot.getChildCount();
		for (int i = 0; i < size; i++) {
			QueryTreeNode child = (QueryTreeNode) funcRoot.getChildAt(i);
			Function func = (Function) child.getUserObject();
			String id = func.getId();
			if (word instanceof FunctionWord) {
				FunctionWord fw = (FunctionWord) word;
				if (fw.getName().equals(id)) {
					selectFuncTreeNode(child, true);
					panelFunction.selectWord(word);
					return;
				}
			} else if (word instanceof ParamWord) {
				ParamWord pw = (ParamWord) word;
				if (pw.getName().equals(id)) {
					selectFuncTreeNode(child, true);
					panelFunction.selectWord(word);
					return;
				}
			}
		}
	}

	/**
	 * Constant words have no node of their own, so this always opens the enum type folder and lets
	 * panelEnum find the word.
	 */
	private void selectEnumNode(Word word) {
		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		QueryTreeNode typeRoot = (QueryTreeNode) root.getChildAt(0);
		QueryTreeNode enumRoot = (QueryTreeNode) typeRoot.getChildAt(0);
		selectFuncTreeNode(enumRoot, true);
		panelEnum.selectWord(word);
	}

	/**
	 * Matches folders by node name, one level under the word-tree root; if no folder has that
	 * name, nothing happens.
	 */
	private void selectWordFolder(String name) {
		DefaultTreeModel treeModel = (DefaultTreeModel) wordTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		int size = root.getChildCount();
		for (int i = 0; i < size; i++) {
			QueryTreeNode child = (QueryTreeNode) root.getChildAt(i);
			if (name.equals(child.getName())) {
				selectWordTreeNode(child, true);
				return;
			}
		}
	}


	/**
	 * Shows the editor for a function-tree node and sets the menus to match. selectPath true also
	 * moves the tree selection and makes the node the current oldFieldNode. false is used to
	 * redisplay the node that is already current, without touching the selection. A null node
	 * leaves every node command disabled.
	 */
	private void selectFuncTreeNode(QueryTreeNode node, boolean selectPath) {
		enableMenus(new short[] { 5115, 5119, 5120, 5121, 5123, 5125, 5127 },
				false);

		if (node == null) {
			enableMenus(new short[] { 5113 }, false);
			return;
		}
		// Command 5113 needs a node below the root that is neither the type folder nor a type node
		// (1, 6 or 7). In practice this means the function folder, the "函数" folder, or a function
		// or method.
		if (node.getLevel() > 0
				&& !GCQuery.TITLE_TYPE.equals(node.getUserObject())
				&& node.getType() != 1
				&& node.getType() != 6
				&& node.getType() != 7) {
			enableMenus(new short[] { 5113 }, true);
		} else {
			enableMenus(new short[] { 5113 }, false);
		}

		if (selectPath) {
			TreeNode[] path = node.getPath();
			funcTree.setSelectionPath(new TreePath(path));
			oldFieldNode = node;
		}

		// 0 and 5: folders, 1: enum types, 2: function, 3: method, 6: table types, 7: sequence types
		switch (node.getType()) {
		case 0:
		case 5:
			listViewFunc.setListData(getNodeObjects(node));
			cardFuncRight.show(panelFuncRight, TITLE_LIST);
			break;
		case 1:
			enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
			panelEnum.setEnumTypeList(lc.getEnumTypeList());
			cardFuncRight.show(panelFuncRight, GCQuery.TITLE_ENUM_TYPE);
			break;
		case 6:
			enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
			panelTable.setTableTypeList(lc.getTableTypeList(), getTypeIDs());
			cardFuncRight.show(panelFuncRight, "序表类型");
			break;
		case 7:
			enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
			panelSequence.setSequenceTypeList(lc.getSequenceTypeList(),
					getTypeIDs());
			cardFuncRight.show(panelFuncRight, "序列类型");
			break;
		case 2:
		case 3:
			// The ids of the node's siblings, excluding itself, go to the panel. This lets a
			// rename be checked against the other entries without the node colliding with its own
			// current id.
			QueryTreeNode parentNode = (QueryTreeNode) node.getParent();
			Function func;
			Method method;
			List<String> existFuncNames = new ArrayList<String>();
			List<String> existMethodNames = new ArrayList<String>();
			for (int i = 0; i < parentNode.getChildCount(); i++) {
				QueryTreeNode subNode = (QueryTreeNode) parentNode.getChildAt(i);
				if (node != subNode) {
					if (node.getType() == 2) {
						func = (Function) subNode.getUserObject();
						existFuncNames.add(func.getId());
					} else {
						method = (Method) subNode.getUserObject();
						existMethodNames.add(method.getId());
					}
				}
			}

			if (node.getType() == 2) {
				panelFunction.setFunction((Function) node.getUserObject(),
						existFuncNames, getTypeIDs());
				cardFuncRight.show(panelFuncRight, GCQuery.TITLE_FUNCTION);
			} else {
				panelMethod.setMethod((Method) node.getUserObject(),
						existMethodNames, getTypeIDs());
				cardFuncRight.show(panelFuncRight, "函数");
			}

			enableMenus(new short[] { 5115, 5119, 5120, 5121, 5123, 5125,
					5127 }, true);
			break;
		}
		// Re-applies the current divider location; the divider does not move.
		jSPFieldView.setDividerLocation(jSPFieldView.getDividerLocation());
	}

	/**
	 * Collects every declared type id in order: sequence types, then table types, then enum types.
	 * A null list is skipped, and with no types the result is an empty vector.
	 */
	private Vector<String> getTypeIDs() {
		Vector<String> typeIds = new Vector<String>();
		List<SequenceType> sequenceTypes = lc.getSequenceTypeList();
		if (sequenceTypes != null) {
			for (SequenceType st : sequenceTypes) {
				typeIds.add(st.getId());
			}
		}

		List<TableType> tableTypes = lc.getTableTypeList();
		if (tableTypes != null) {
			for (TableType tt : tableTypes) {
				typeIds.add(tt.getId());
			}
		}

		List<EnumType> emumTypes = lc.getEnumTypeList();
		if (emumTypes != null) {
			for (EnumType et : emumTypes) {
				typeIds.add(et.getId());
			}
		}

		return typeIds;
	}

	/**
	 * Word-tree counterpart of selectFuncTreeNode. Only type-0 nodes get a panel: the root shows
	 * the folder list, and any other folder loads its word list from lc into the panel whose card
	 * has the same title. Other node types only clear the menus.
	 */
	private void selectWordTreeNode(QueryTreeNode node, boolean selectPath) {
		enableMenus(new short[] { 5113, 5115, 5119, 5120, 5121, 5123, 5125,
				5127 }, false);
		if (node == null) {
			return;
		}

		if (selectPath) {
			TreeNode[] path = node.getPath();
			wordTree.setSelectionPath(new TreePath(path));
			oldWordNode = node;
		}

		switch (node.getType()) {
		case 0:
			if (node.isRoot()) {
				listViewWord.setListData(getNodeObjects(node));
				cardWordRight.show(panelWordRight, TITLE_LIST);
			} else {
				String title = node.getName();
				if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
					panelRelation
							.setRelationWordList(lc.getRelationWordList());
				} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
					panelMacro.setMacroWordList(lc.getMacroWordList());
				} else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
					panelConj.setConjWordList(lc.getConjWordList());
				} else if (title.equals("缺省词")) {
					panelDefaultValue.setList(lc.getDefaultValueWordList());
				} else if (title.equals("布尔非词")) {
					panelNot.setList(lc.getNotWordList());
				} else if (title.equals("操作符")) {
					panelOperator.setList(lc.getOperatorWordList());
				}
				// CardLayout.show does nothing for a title with no card, so a folder without a
				// panel keeps the previous card visible.
				cardWordRight.show(panelWordRight, title);
				enableMenus(new short[] { 5121, 5123, 5125, 5127 }, true);
			}
			break;
		default:
			break;
		}
		jSPEdit.setDividerLocation(jSPEdit.getDividerLocation());
	}

	/**
	 * Either target may be absent. The toolbar is updated only when the current one is a
	 * ToolBarLexicon, because only that class has setButtonsEnabled.
	 */
	private void enableMenus(short[] ids, boolean en) {
		if (GVQuery.appMenu != null) {
			GVQuery.appMenu.setEnable(ids, en);
		}
		if (GVQuery.appTool != null && GVQuery.appTool instanceof ToolBarLexicon) {
			((ToolBarLexicon)GVQuery.appTool).setButtonsEnabled(ids, en);
		}
	}

	/**
	 * Adds a function when a function or the function folder is selected, and a method when a
	 * method or the "函数" folder is selected. The current panel must validate first; anything else
	 * returns false.
	 */
	private boolean addNode() {
		if (oldFieldNode == null) {
			return false;
		}
		if (!saveOldNode()) {
			return false;
		}

		if (oldFieldNode.getType() == 2
				|| GCQuery.TITLE_FUNCTION.equals(oldFieldNode.getName())) {
			return addFunc();
		} else if (oldFieldNode.getType() == 3
				|| "函数".equals(oldFieldNode.getName())) {
			return addMethod();
		}

		return false;
	}

	/**
	 * The function folder's children must mirror lc's function list index for index. deleteFunc
	 * and moveFuncNode use one index for both.
	 */
	private boolean addFunc() {
		List<Function> list = lc.getFunctionList();
		if (list == null) {
			list = new ArrayList<Function>();
			lc.setFunctionList(list);
		}

		Function func = new Function();
		String newName = getNewFunctionName(list);
		func.setId(newName);

		// The new entry is appended first, then moved so that it sits right after the selected
		// function in both the list and the tree.
		list.add(func);
		QueryTreeNode node = new QueryTreeNode(func, (byte) 2);

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode funcRoot = getFunctionRoot();
		// Assumes the tree has a selection, which holds because addNode requires oldFieldNode, and
		// selecting that node set the path.
		DefaultMutableTreeNode current = (DefaultMutableTreeNode) funcTree.getSelectionPath().getLastPathComponent();
		if (current != funcRoot) {
			current = current.getNextSibling();
			if (current != null) {
				int childIndex = current.getParent().getIndex(current);
				funcRoot.insert(node, childIndex);
				// Example: with functions [A, B, C] and A selected, the next sibling B is at index
				// 1. The node is inserted there, and the list's last element (the new function)
				// moves to index 1, giving [A, new, B, C]. With C selected there is no next
				// sibling, so the node is simply appended.
				list.add(childIndex, list.remove(list.size() - 1));
			} else {
				funcRoot.add(node);
			}
		} else {
			funcRoot.add(node);
		}

		treeModel.nodeStructureChanged(funcRoot);
		selectFuncTreeNode(node, true);
		funcTree.scrollPathToVisible(new TreePath(node.getPath()));
		
		setDataChanged(true);

		return true;
	}

	/**
	 * Same steps as addFunc, applied to the method list and the "函数" folder; the method folder's
	 * children likewise mirror lc's method list index for index.
	 */
	private boolean addMethod() {
		List<Method> list = lc.getMethodList();
		if (list == null) {
			list = new ArrayList<Method>();
			lc.setMethodList(list);
		}

		Method method = new Method();
		String newName = getNewMethodName(list);
		method.setId(newName);

		list.add(method);
		QueryTreeNode node = new QueryTreeNode(method, (byte) 3);

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode methodRoot = getMethodRoot();
		DefaultMutableTreeNode current = (DefaultMutableTreeNode) funcTree.getSelectionPath().getLastPathComponent();
		if (current != methodRoot) {
			current = current.getNextSibling();
			if (current != null) {
				int childIndex = current.getParent().getIndex(current);
				methodRoot.insert(node, childIndex);
				list.add(childIndex, list.remove(list.size() - 1));
			} else {
				methodRoot.add(node);
			}
		} else {
			methodRoot.add(node);
		}

		treeModel.nodeStructureChanged(methodRoot);
		selectFuncTreeNode(node, true);
		funcTree.scrollPathToVisible(new TreePath(node.getPath()));
		
		setDataChanged(true);

		return true;
	}

	/**
	 * Only a selected function or method can be deleted; folders and type nodes return false.
	 */
	private boolean deleteNode() {

		if (oldFieldNode == null) {
			return false;
		}
		if (oldFieldNode.getType() == 2) {
			return deleteFunc();
		} else if (oldFieldNode.getType() == 3) {
			return deleteMethod();
		}

		return false;
	}

	/**
	 * Finds the function's index in lc's list and asks for confirmation. It then removes the
	 * function from both the list and the folder at that same index, and selects a neighbor.
	 */
	private boolean deleteFunc() {
		int index = -1;
		int newIndex = -1;
		switch (oldFieldNode.getType()) {
		case 2:
			List<Function> fl = lc.getFunctionList();
			if (oldFieldNode.getType() == 2) {
				Function func = (Function) oldFieldNode.getUserObject();
				index = fl.indexOf(func);
			} else {
				index = listViewFunc.getSelectedIndex();
			}
			if (index < 0) {
				return false;
			}

			int option = JOptionPane
					.showOptionDialog(GVQuery.appFrame, IdeMessage.get()
							.getMessage("sheetlexicon.querydeletetable"),
							IdeMessage.get().getMessage("public.delete"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}
			fl.remove(index);
			if (fl.size() != 0) {
				// Selects the previous entry, or the new first entry when the first one was
				// removed. Example: removing index 2 of 4 selects index 1, and removing index 0 of
				// 3 selects the new index 0. If the list becomes empty, newIndex stays -1 and the
				// folder itself is selected.
				newIndex = index == 0 ? 0 : index - 1;
			}
			break;
		}

		if (index < 0) {
			return false;
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode funcRoot = getFunctionRoot();
		// The tree node is removed by the list index, which is correct only while the folder
		// children and the list stay aligned.
		funcRoot.remove(index);
		treeModel.nodeStructureChanged(funcRoot);
		selectFuncTreeNode(newIndex == -1 ? funcRoot : (QueryTreeNode) funcRoot.getChildAt(newIndex), true);
		
		setDataChanged(true);
		return true;
	}

	/**
	 * Same steps as deleteFunc, for the method list and the "函数" folder.
	 */
	private boolean deleteMethod() {
		if (oldFieldNode == null) {
			return false;
		}

		int index = -1;
		int newIndex = -1;
		switch (oldFieldNode.getType()) {
		case 3:
			List<Method> list = lc.getMethodList();
			if (oldFieldNode.getType() == 3) {
				Method method = (Method) oldFieldNode.getUserObject();
				index = list.indexOf(method);
			} else {
				index = listViewFunc.getSelectedIndex();
			}
			if (index < 0) {
				return false;
			}

			int option = JOptionPane
					.showOptionDialog(GVQuery.appFrame, IdeMessage.get()
							.getMessage("sheetlexicon.querydeletetable"),
							IdeMessage.get().getMessage("public.delete"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (option != JOptionPane.YES_OPTION) {
				return false;
			}
			list.remove(index);
			if (list.size() != 0) {
				newIndex = index == 0 ? 0 : index - 1;
			}
			break;
		}

		if (index < 0) {
			return false;
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode methodRoot = getMethodRoot();
		methodRoot.remove(index);
		treeModel.nodeStructureChanged(methodRoot);
		selectFuncTreeNode(newIndex == -1 ? methodRoot : (QueryTreeNode) methodRoot.getChildAt(newIndex), true);
		
		setDataChanged(true);
		return true;
	}

	/**
	 * Moving works only on functions and methods, each within its own folder.
	 */
	private boolean moveNode(boolean isUp) {
		if (oldFieldNode == null) {
			return false;
		}

		if (oldFieldNode.getType() == 2) {
			return moveFuncNode(isUp);
		} else if (oldFieldNode.getType() == 3) {
			return moveMethodNode(isUp);
		}

		return false;

	}

	/**
	 * Commits the current panel first, then swaps the function with its neighbor in lc's list and
	 * in the tree. Moving up from index 0 or down from the last index returns false and changes
	 * nothing.
	 */
	private boolean moveFuncNode(boolean isUp) {
		if (!saveOldNode())
			return false;
		List<Function> list = lc.getFunctionList();
		QueryTreeNode pNode = (QueryTreeNode) oldFieldNode.getParent();
		int index = pNode.getIndex(oldFieldNode);
		if (isUp) {
			if (index == 0) {
				return false;
			}
			moveUp(list, index);
			// DefaultMutableTreeNode.insert detaches the node before inserting it. Example: for
			// [A, B, C] with B at 1, removing B and inserting at 0 gives [B, A, C].
			pNode.insert(oldFieldNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1) {
				return false;
			}
			moveDown(list, index);
			// Example: for [A, B, C] with A at 0, detaching gives [B, C], and inserting at 1 gives
			// [B, A, C], which matches the list swap.
			pNode.insert(oldFieldNode, index + 1);
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		// After the structure change the selection is set again explicitly, and the panel is
		// refreshed with selectPath false because oldFieldNode is already this node.
		treeModel.nodeStructureChanged(pNode);
		setDataChanged(true);
		TreePath path = new TreePath(oldFieldNode.getPath());
		funcTree.setSelectionPath(path);
		funcTree.scrollPathToVisible(path);
		selectFuncTreeNode(oldFieldNode, false);
		return true;
	}

	/**
	 * Same steps as moveFuncNode, applied to methods.
	 */
	private boolean moveMethodNode(boolean isUp) {
		if (!saveOldNode())
			return false;
		List<Method> list = lc.getMethodList();
		QueryTreeNode pNode = (QueryTreeNode) oldFieldNode.getParent();
		int index = pNode.getIndex(oldFieldNode);
		if (isUp) {
			if (index == 0) {
				return false;
			}
			moveUp(list, index);
			pNode.insert(oldFieldNode, index - 1);
		} else {
			int count = pNode.getChildCount();
			if (index == count - 1) {
				return false;
			}
			moveDown(list, index);
			pNode.insert(oldFieldNode, index + 1);
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		treeModel.nodeStructureChanged(pNode);
		setDataChanged(true);
		TreePath path = new TreePath(oldFieldNode.getPath());
		funcTree.setSelectionPath(path);
		funcTree.scrollPathToVisible(path);
		selectFuncTreeNode(oldFieldNode, false);
		return true;
	}

	/**
	 * The function folder is fixed at root child 1, and the "函数" method folder below at child 2.
	 */
	private QueryTreeNode getFunctionRoot() {
		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		return (QueryTreeNode) root.getChildAt(1);
	}
	
	private QueryTreeNode getMethodRoot() {
		DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		return (QueryTreeNode) root.getChildAt(2);
	}
	
	/**
	 * Swaps the element with its predecessor and returns the new index, or -1 when index is 0 or
	 * out of range. For example, moveUp([A, B, C], 2) gives [A, C, B] and returns 1.
	 */
	private int moveUp(List list, int index) {
		if (index >= list.size() || index <= 0)
			return -1;
		Object tmp = list.get(index);
		list.set(index, list.get(index - 1));
		list.set(index - 1, tmp);
		return index - 1;
	}

	/**
	 * Swaps the element with its successor and returns the new index, or -1 when index is negative
	 * or already last. For example, moveDown([A, B, C], 0) gives [B, A, C] and returns 1.
	 */
	public int moveDown(List list, int index) {
		if (index >= list.size() - 1 || index < 0)
			return -1;
		Object tmp = list.get(index);
		list.set(index, list.get(index + 1));
		list.set(index + 1, tmp);
		return index + 1;
	}
	
	/**
	 * Sends a row command to the panel being edited. The sheet is marked dirty only when the panel
	 * reports that it performed the action; with no active panel nothing happens.
	 */
	private void rowCommand(short cmd) {
		IPanelQuery pl = getActivePanel();
		if (pl == null) return;
		
		switch(cmd) {
		case GCQuery.iADD_ROW:
			if (!pl.addRow()) {
				return;
			}
			break;
		case GCQuery.iREMOVE_ROW:
			if (!pl.removeRow()) {
				return;
			}
			break;
		case GCQuery.iMOVE_ROW_UP:
			if (!pl.rowUp()) {
				return;
			}
			break;
		case GCQuery.iMOVE_ROW_DOWN:
			if (!pl.rowDown()) {
				return;
			}
			break;
		}
		
		setDataChanged(true);
	}
	
	/**
	 * Returns the editor for the current tab's node: a word panel chosen by folder title, or a
	 * function-tree panel chosen by node type. The result is null on the list tab, at either root,
	 * and for folders that have no table editor.
	 */
	private IPanelQuery getActivePanel() {
		if (tabMain.getSelectedIndex() == TAB_EDIT) {
			QueryTreeNode node = oldWordNode;
			if (node == null || node.isRoot()) return null;
			
			switch(node.getType()) {
			case 0:
				String title = node.getName();
				if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
					return panelRelation;
				} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
					return panelMacro;
				} else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
					return panelConj;
				} else if (title.equals("缺省词")) {
					return panelDefaultValue;
				} else if (title.equals("布尔非词")) {
					return panelNot;
				} else if (title.equals("操作符")) {
					return panelOperator;
				}
				break;
			default:
				break;
			}
		} else if (tabMain.getSelectedIndex() == TAB_FUNC) {
			QueryTreeNode node = oldFieldNode;
			if (node == null || node.isRoot()) return null;
			
			switch(node.getType()) {
			case 1:
				return panelEnum;
			case 6:
				return panelTable;
			case 7:
				return panelSequence;
			case 2:
				return panelFunction;
			case 3:
				return panelMethod;
			}
		}
		
		return null;
	}
	/**
	 * Dispatches menu and toolbar commands; every branch returns null, and results are reported
	 * through dialogs and menu state instead.
	 */
	public Object executeCmd(short cmd) {

		switch (cmd) {
		case GCQuery.iSAVE:
			this.save();
			break;
		case GCQuery.iSAVEAS:
			this.saveAs();
			break;
	
		case GCQuery.iADD_TABLE:
			this.addNode();
			break;
		case GCQuery.iREMOVE_TABLE:
			this.deleteNode();
			break;
		case GCQuery.iMOVE_NODE_UP:
			this.moveNode(true);
			break;
		case GCQuery.iMOVE_NODE_DOWN:
			this.moveNode(false);
			break;
		case GCQuery.iADD_ROW:
		case GCQuery.iREMOVE_ROW:
		case GCQuery.iMOVE_ROW_UP:
		case GCQuery.iMOVE_ROW_DOWN:
			rowCommand(cmd);
			break;
			
		case GCQuery.iSEARCH_TEST:
			searchTest();
			break;
		default:
			return null;
		}

		return null;
	}

	/**
	 * Keeps the last query text, so the next search-test dialog opens with it.
	 */
	private String lastSearch = null;
	private boolean isWordChanged = false;

	/**
	 * The dialog works on lc itself, so the current panel is committed first so the test sees its
	 * latest edits.
	 */
	private void searchTest() {
		if (!saveOldNode()) {
			return;
		}

		isWordChanged = false;
		try {
			DialogSearchTest ds = new DialogSearchTest(lc, lastSearch);
			ds.setVisible(true);
			lastSearch = ds.getSearch();
			if (isWordChanged) {
				selectWordTreeNode(oldWordNode, false);
			}
		} catch (Exception ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
		}
	}

	/**
	 * Initial selection for both trees, which also makes both roots the current nodes.
	 */
	private void selectRoot() {
		QueryTreeNode root = (QueryTreeNode) wordTree.getModel().getRoot();
		selectWordTreeNode(root, true);
		root = (QueryTreeNode) funcTree.getModel().getRoot();
		selectFuncTreeNode(root, true);
	}
	
	/**
	 * Returns true when closing may go ahead: there are no unsaved changes, the user chose not to
	 * save, or the save succeeded. Cancel, or dismissing the dialog (which falls to default),
	 * keeps the sheet open.
	 */
	private boolean isSaved() {
		boolean close = true;
		if (isDataChanged) {
			String t1 = IdeCommonMessage.get().getMessage("public.querysave",
					IdeCommonMessage.get().getMessage("public.file"), filePath);

			String t2 = IdeCommonMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVQuery.appFrame, t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				close = save();
				break;
			case JOptionPane.NO_OPTION:
				close = true;
				break;
			case JOptionPane.CANCEL_OPTION:
			default:
				close = false;
			}
		}
		return close;
	}
	
	/**
	 * The window size is stored before dispose, and only when closing was allowed.
	 */
	public boolean close() {
		boolean closed = isSaved();
		if (closed) {
			GMQuery.setWindowDimension(this);
			dispose();
		}
		return closed;
	}

	/**
	 * Refreshes the global menu and toolbar each time this frame is activated, and passes close
	 * requests to the editor.
	 */
	class Listener extends InternalFrameAdapter {
		ISheetQuery sheet;

		public Listener(SheetLexicon parent) {
			sheet = parent;
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// Deferred with invokeLater so it runs after the activation event finishes. switchMenu
			// installs a new menu and toolbar, so the menu state and dirty state are pushed onto
			// them afterwards.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVQuery.activeSheet = sheet;
					GVQuery.getInstance().switchMenu(new MenuLexicon(), new ToolBarLexicon());
					GVQuery.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetLexicon) sheet).refreshMenu();
					setDataChanged(isDataChanged);
					GVQuery.getInstance().resetTitle();
					GVQuery.toolWin.refreshSheet(sheet);
					if (GVQuery.appMenu != null) {
						GVQuery.appMenu.setEnable(
								new short[] { 5013 }, type == 0);
					}
				}
			});
		}

		/**
		 * The editor decides whether and how to close; it can reach close(), which asks about
		 * unsaved data.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			((NLPEditor) GVQuery.appFrame).closeSheet(sheet);
		}
	}

	/**
	 * Validates and commits the panel of the tab in lastTab. Callers abandon their navigation or
	 * save when this returns false. The list tab has nothing to commit.
	 */
	private boolean saveOldNode() {
		if (lastTab == TAB_FUNC) {
			return saveOldNodeField();
		} else if (lastTab == TAB_EDIT) {
			return saveOldNodeWord();
		}

		return true;
	}

	/**
	 * For type nodes the panel's whole list replaces the one in lc. Functions and methods are
	 * committed through the panel's own save, and the node is refreshed only when that save
	 * returns true. Folders (types 0 and 5) have no editor and always pass.
	 */
	private boolean saveOldNodeField() {
		if (oldFieldNode == null)
			return true;
		switch (oldFieldNode.getType()) {
		case 1:
			if (panelEnum.isValidData()) {
				lc.setEnumTypeList(panelEnum.getEnumTypeList());
				DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
				treeModel.nodeStructureChanged(oldFieldNode);
			} else {
				// On invalid data the selection is moved back onto the node, so the tree keeps
				// showing the panel that needs fixing.
				TreePath path = new TreePath(oldFieldNode.getPath());
				funcTree.setSelectionPath(path);
				return false;
			}
			break;
		case 2:
			if (panelFunction.isValidData()) {
				if (panelFunction.save()) {
					DefaultTreeModel treeModel = (DefaultTreeModel) funcTree
							.getModel();
					treeModel.nodeStructureChanged(oldFieldNode);
				}
			} else {
				TreePath path = new TreePath(oldFieldNode.getPath());
				funcTree.setSelectionPath(path);
				return false;
			}
			break;
		case 3:
			if (panelMethod.isValidData()) {
				if (panelMethod.save()) {
					DefaultTreeModel treeModel = (DefaultTreeModel) funcTree
							.getModel();
					treeModel.nodeStructureChanged(oldFieldNode);
				}
			} else {
				TreePath path = new TreePath(oldFieldNode.getPath());
				funcTree.setSelectionPath(path);
				return false;
			}
			break;
		case 6:
			if (panelTable.isValidData()) {
				lc.setTableTypeList(panelTable.getTableTypeList());
				DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
				treeModel.nodeStructureChanged(oldFieldNode);
			} else {
				TreePath path = new TreePath(oldFieldNode.getPath());
				funcTree.setSelectionPath(path);
				return false;
			}
			break;
		case 7:
			if (panelSequence.isValidData()) {
				lc.setSequenceTypeList(panelSequence.getSequenceTypeList());
				DefaultTreeModel treeModel = (DefaultTreeModel) funcTree.getModel();
				treeModel.nodeStructureChanged(oldFieldNode);
			} else {
				TreePath path = new TreePath(oldFieldNode.getPath());
				funcTree.setSelectionPath(path);
				return false;
			}
			break;
		}

		return true;
	}

	/**
	 * Copies the open word folder's panel list back into lc, matched by folder title. Invalid data
	 * puts the tree selection back on the folder and returns false. The root, and folders without
	 * a matching title, always pass.
	 */
	private boolean saveOldNodeWord() {
		if (oldWordNode == null)
			return true;
		TreePath path = new TreePath(oldWordNode.getPath());
		switch (oldWordNode.getType()) {
		case 0:
			String title = oldWordNode.getName();
			if (title.equals(GCQuery.TITLE_RELATION_WORD)) {
				if (panelRelation.isValidData()) {
					lc.setRelationWordList(panelRelation.getRelationWordList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			} else if (title.equals(GCQuery.TITLE_MACRO_WORD)) {
				if (panelMacro.isValidData()) {
					lc.setMacroWordList(panelMacro.getMacroWordList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			} else if (title.equals(GCQuery.TITLE_CONJ_WORD)) {
				if (panelConj.isValidData()) {
					lc.setConjWordList(panelConj.getConjWordList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			} else if (title.equals("缺省词")) {
				if (panelDefaultValue.isValidData()) {
					lc.setDefaultValueWordList(panelDefaultValue.getList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			} else if (title.equals("布尔非词")) {
				if (panelNot.isValidData()) {
					lc.setNotWordList(panelNot.getList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			} else if (title.equals("操作符")) {
				if (panelOperator.isValidData()) {
					lc.setOperatorWordList(panelOperator.getList());
				} else {
					wordTree.setSelectionPath(path);
					return false;
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Finds the function folder child whose id equals name, or null if there is none. Every child
	 * is cast to Function.
	 */
	private QueryTreeNode getFunctionNode(String name) {
		QueryTreeNode root = getFunctionRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			QueryTreeNode node = (QueryTreeNode) root.getChildAt(i);
			Function config = (Function) node.getUserObject();
			if (name.equals(config.getId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Same lookup as getFunctionNode, over the "函数" folder's Method children.
	 */
	private QueryTreeNode getMethodNode(String name) {
		QueryTreeNode root = getMethodRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			QueryTreeNode node = (QueryTreeNode) root.getChildAt(i);
			Method config = (Method) node.getUserObject();
			if (name.equals(config.getId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Matches a word-tree folder by its user object, not by getName as selectWordFolder does.
	 */
	private QueryTreeNode getWordFolderNode(String name) {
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
	 * Builds the entries listed for a folder node: Function or Method objects for the two function
	 * folders, and fixed title strings for the lexicon root, the "功能和函数" root and the type folder.
	 * Returns null for non-folder nodes, for folders with a null list, and for any other folder.
	 */
	private Object[] getNodeObjects(QueryTreeNode node) {
		if (node == null || node.getType() != 0) {
			return null;
		}
		String folder = (String) node.getUserObject();
		Function func;
		Method method;
		Object[] data = null;
		if (folder.equals(GCQuery.TITLE_LEXICON)) {
			data = GCQuery.ALL_WORD_TITLES;
		} else if (folder.equals(GCQuery.TITLE_FUNCTION)) {
			List<Function> list = lc.getFunctionList();
			if (list == null) {
				return null;
			}
			data = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				func = list.get(i);
				data[i] = func;
			}
		} else if (folder.equals("函数")) {
			List<Method> list = lc.getMethodList();
			if (list == null) {
				return null;
			}
			data = new Object[list.size()];
			for (int i = 0; i < list.size(); i++) {
				method = list.get(i);
				data[i] = method;
			}
		} else if (folder.equals("功能和函数")) {
			data = new Object[] { GCQuery.TITLE_TYPE, GCQuery.TITLE_FUNCTION,
					"函数" };
		} else if (folder.equals(GCQuery.TITLE_TYPE)) {
			data = new Object[] { GCQuery.TITLE_ENUM_TYPE, "序表类型", "序列类型" };
		}
		return data;
	}
	
	/**
	 * The cast requires the content pane to be a JPanel.
	 */
	public JPanel getContainPanel() {
		
		return (JPanel) getContentPane();
	}
	
	/**
	 * Same steps as the Listener's activation, but run at once and without the command 5013
	 * update.
	 */
	public void sheetActivated() {
		GVQuery.activeSheet = this;
		GVQuery.getInstance().switchMenu(new MenuLexicon(), new ToolBarLexicon());
		GVQuery.appMenu.addLiveMenu(getSheetTitle());
		refreshMenu();
		setDataChanged(isDataChanged);
		GVQuery.getInstance().resetTitle();
		GVQuery.toolWin.refreshSheet(this);
	}
	
	public boolean closeSheet() {
		return close();
	}
	
	/**
	 * Commits the current panel, then re-shows the current word folder so its panel reloads from
	 * lc, and writes lc to the stream. The dirty flag is cleared and the recent-file list is
	 * optionally refreshed only after a successful write. Write errors are shown to the user and
	 * return false instead of being thrown.
	 */
	public boolean saveOutStream(OutputStream os, boolean refreshRecent) throws Exception {
		if (!saveOldNode()) {
			return false;
		}

		if (oldWordNode != null) {
			wordTree.setSelectionPath(new TreePath(oldWordNode.getPath()));
			selectWordTreeNode(oldWordNode, false);
		}
		try {
			ConfigUtils.writeLexiconConfig(os, lc);
			if (refreshRecent) {
				GVQuery.appMenu.refreshRecentFile(filePath);
			}
			setDataChanged(false);
			return true;
		} catch (Exception ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
			return false;
		}
	}
}
