package com.quatafen.nlp.editor;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.swing.JTableEx;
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
import com.quatafen.nlp.config.MethodWord;
import com.quatafen.nlp.config.NotWord;
import com.quatafen.nlp.config.OperatorWord;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.RelationWord;
import com.quatafen.nlp.config.SequenceType;
import com.quatafen.nlp.config.TableFieldWord;
import com.quatafen.nlp.config.TableType;
import com.quatafen.nlp.config.ValueWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.base.QueryTreeNode;
import com.quatafen.nlp.editor.dialog.DialogOptions;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Shared functions of the NLP lexicon editor: the commands of its menus and tool bars, names,
 * icons and the default lexicon.
 */
public class GMQuery extends GM {
	private static MessageManager mm = IdeMessage.get();

	/**
	 * Runs a command of the editor's menus, tool bars or popups. File, window and option commands
	 * are handled here; the others go to the active sheet.
	 */
	public static void executeCmd(short cmdId) {
		try {
			NLPEditor editor = GVQuery.getInstance();
			switch (cmdId) {
			case GCQuery.iNEW:
				editor.openSheetFile("." + GCQuery.FILE_LEXICON);
				return;
			case GCQuery.iOPEN: {
				File f = dialogSelectFile(GVQuery.appFrame, GCQuery.FILE_LEXICON);
				if (f != null) {
					editor.openSheetFile(f.getAbsolutePath());
				}
				return;
			}
			case GCQuery.iCLOSE:
				if (GVQuery.activeSheet != null) {
					editor.closeSheet(GVQuery.activeSheet);
				}
				return;
			case GCQuery.iCLOSE_ALL:
				editor.closeAll();
				return;
			case GCQuery.iQUIT:
				editor.quit();
				return;
			case GCQuery.iOPTIONS: {
				DialogOptions dop = new DialogOptions();
				dop.setVisible(true);
				if (dop.getOption() == JOptionPane.OK_OPTION) {
					editor.refreshOptions();
				}
				return;
			}
			case GCQuery.iSHOW_WINLIST:
				editor.switchWinList();
				return;
			case 205:
			case 210:
			case 215:
			case 220:
				GVQuery.appFrame.arrangeSheet(cmdId);
				return;
			}
			if (GVQuery.activeSheet != null) {
				GVQuery.activeSheet.executeCmd(cmdId);
			}
		} catch (Throwable t) {
			showException(GVQuery.appFrame, t);
		}
	}

	/**
	 * Extensions of the files the editor opens, comma separated.
	 */
	public static String getFileExts() {
		return GCQuery.FILE_LEXICON;
	}

	/**
	 * Suffix of the language dependent resources, such as the splash image.
	 */
	public static String getLanguageSuffix() {
		return isChineseLanguage() ? "_zh" : "_en";
	}

	/**
	 * The logo of the editor: the file named in the system config, else the built-in one.
	 */
	public static ImageIcon getLogoImage(boolean isSmall) {
		if (StringUtils.isValidString(GVQuery.logo)) {
			File f = new File(getAbsolutePath(GVQuery.logo));
			if (f.exists()) {
				return new ImageIcon(f.getAbsolutePath());
			}
		}
		return getImageIcon(GCQuery.IMAGES_PATH + GCQuery.DEFAULT_LOGO);
	}

	/**
	 * Icon of a menu item or tool button.
	 */
	public static ImageIcon getMenuImageIcon(String menuId) {
		return MenuFactory.getImageIcon(menuId);
	}

	/**
	 * A top menu or a sub menu with the given text.
	 */
	public static JMenu getMenu(String menuText, char mneKey, boolean isMainMenu) {
		JMenu menu = new JMenu(menuText);
		if (!isMainMenu) {
			menu.setIcon(getMenuImageIcon("blank"));
		}
		menu.setMnemonic(mneKey);
		return menu;
	}

	/**
	 * The menu item of the menu bar, at any depth, whose name is the given name.
	 */
	public static JMenuItem getMenuByName(JMenuBar menuBar, String name) {
		if (menuBar == null || name == null) {
			return null;
		}
		return findMenuItem(menuBar, name);
	}

	private static JMenuItem findMenuItem(MenuElement parent, String name) {
		MenuElement[] elements = parent.getSubElements();
		for (int i = 0; i < elements.length; i++) {
			MenuElement e = elements[i];
			if (e instanceof JMenuItem && name.equals(((JMenuItem) e).getName())) {
				return (JMenuItem) e;
			}
			JMenuItem mi = findMenuItem(e, name);
			if (mi != null) {
				return mi;
			}
		}
		return null;
	}

	/**
	 * Small buttons of the panels: 1 add, 2 delete, 3 up, 4 down, 5 copy, 6 paste.
	 */
	public static JButton getIconButton(byte type) {
		String icon, tip;
		switch (type) {
		case 1:
			icon = "b_add.gif";
			tip = "button.add";
			break;
		case 2:
			icon = "b_delete.gif";
			tip = "button.delete";
			break;
		case 3:
			icon = "b_up.gif";
			tip = "button.up";
			break;
		case 4:
			icon = "b_down.gif";
			tip = "button.down";
			break;
		case 5:
			icon = "b_copy.gif";
			tip = "button.copy";
			break;
		case 6:
			icon = "b_paste.gif";
			tip = "button.paste";
			break;
		default:
			icon = "m_blank.gif";
			tip = null;
		}
		JButton b = new JButton(getImageIcon(GCQuery.IMAGES_PATH + icon));
		if (tip != null) {
			b.setToolTipText(mm.getMessage(tip));
		}
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setPreferredSize(new java.awt.Dimension(22, 22));
		return b;
	}

	/**
	 * Icon of a node of the editor's trees, by node type of QueryTreeNode: folders, functions
	 * (drawn like tables), methods (drawn like views) and the type nodes.
	 */
	public static Icon getDispIcon(byte type, Object data, boolean isRoot) {
		String icon;
		if (isRoot) {
			icon = "treeroot.gif";
		} else {
			switch (type) {
			case QueryTreeNode.TYPE_FUNCTION:
				icon = "treetable.gif";
				break;
			case QueryTreeNode.TYPE_METHOD:
				icon = "treeview.gif";
				break;
			case QueryTreeNode.TYPE_ENUM_TYPE:
			case QueryTreeNode.TYPE_TABLE_TYPE:
			case QueryTreeNode.TYPE_SEQUENCE_TYPE:
				icon = "treefield.gif";
				break;
			default:
				icon = "treefolder.gif";
			}
		}
		return getImageIcon(GCQuery.IMAGES_PATH + icon);
	}

	/**
	 * Name of an object shown in the editor's trees and lists.
	 */
	public static String getObjectName(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Function) {
			return ((Function) obj).getId();
		} else if (obj instanceof Method) {
			return ((Method) obj).getId();
		} else if (obj instanceof Word) {
			return ((Word) obj).getName();
		} else if (obj instanceof EnumType) {
			return ((EnumType) obj).getId();
		} else if (obj instanceof TableType) {
			return ((TableType) obj).getId();
		} else if (obj instanceof SequenceType) {
			return ((SequenceType) obj).getId();
		}
		return obj.toString();
	}

	/**
	 * The kind of a word, as the word list shows it.
	 */
	public static String getWordTypeName(Word w) {
		if (w instanceof FunctionWord) {
			return GCQuery.TITLE_FUNCTION_WORD;
		} else if (w instanceof ParamWord) {
			return GCQuery.TITLE_PARAM_WORD;
		} else if (w instanceof MethodWord) {
			return GCQuery.TITLE_METHOD_WORD;
		} else if (w instanceof ConstWord) {
			return GCQuery.TITLE_CONST_WORD;
		} else if (w instanceof RelationWord) {
			return GCQuery.TITLE_RELATION_WORD;
		} else if (w instanceof ConjWord) {
			return GCQuery.TITLE_CONJ_WORD;
		} else if (w instanceof DefaultValueWord) {
			return GCQuery.TITLE_DEFAULT_VALUE_WORD;
		} else if (w instanceof NotWord) {
			return GCQuery.TITLE_NOT_WORD;
		} else if (w instanceof OperatorWord) {
			return GCQuery.TITLE_OPERATOR_WORD;
		} else if (w instanceof MacroWord) {
			return GCQuery.TITLE_MACRO_WORD;
		} else if (w instanceof TableFieldWord) {
			return GCQuery.TITLE_TABLE_FIELD_WORD;
		} else if (w instanceof ValueWord) {
			return GCQuery.TITLE_VALUE_WORD;
		}
		return null;
	}

	/**
	 * Sheets created by the New command are named prefix + number until they are saved.
	 */
	public static boolean isNewGrid(String filePath, String prefix) {
		if (filePath == null || prefix == null || !filePath.startsWith(prefix)) {
			return false;
		}
		if (new File(filePath).exists()) {
			return false;
		}
		String no = filePath.substring(prefix.length());
		if (no.length() == 0) {
			return false;
		}
		for (int i = 0; i < no.length(); i++) {
			if (!Character.isDigit(no.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Text of a name cell, trimmed when the option asks for it.
	 */
	public static String trimName(Object name) {
		if (name == null) {
			return null;
		}
		String s = name.toString();
		if (ConfigOptions.bTrimName.booleanValue()) {
			return s.trim();
		}
		return s;
	}

	/**
	 * A title without blanks, to prefix generated names.
	 */
	public static String trimNameBlank(String title) {
		if (title == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			if (!Character.isWhitespace(c)) {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * prefix + the smallest number from 1 that no row of the column holds yet.
	 */
	public static String getTableUniqueName(JTableEx table, int col, String prefix) {
		table.acceptText();
		HashSet<Object> names = new HashSet<Object>();
		for (int i = 0; i < table.getRowCount(); i++) {
			names.add(table.data.getValueAt(i, col));
		}
		int index = 1;
		while (names.contains(prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	public static void scrollTableRowToVisible(JTable table, int row) {
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		Rectangle rect = table.getCellRect(row, 0, true);
		table.scrollRectToVisible(rect);
	}

	/**
	 * Common look of the editor's tables.
	 */
	public static void initTable(JTableEx table) {
		table.setRowHeight(20);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSurrendersFocusOnKeystroke(true);
	}

	/**
	 * Edits the text of a cell in a larger window.
	 * 
	 * @return whether the text was changed
	 */
	public static boolean dialogEditTableText(Component owner, JTableEx table, int row, int col) {
		table.acceptText();
		Object val = table.data.getValueAt(row, col);
		Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
		DialogInputText dit;
		if (w instanceof Dialog) {
			dit = new DialogInputText((Dialog) w, true);
		} else {
			dit = new DialogInputText((Frame) w, true);
		}
		dit.setText(val == null ? "" : val.toString());
		dit.setVisible(true);
		if (dit.getOption() != JOptionPane.OK_OPTION) {
			return false;
		}
		String text = dit.getText();
		if (text == null ? val == null : text.equals(val)) {
			return false;
		}
		table.data.setValueAt(text, row, col);
		return true;
	}

	/**
	 * Null when the name is valid, else the message to show. A name may hold several words
	 * separated by Word.WORD_SEP; none of them may be empty.
	 */
	public static String checkWordName(String name, String title) {
		if (!StringUtils.isValidString(name)) {
			return mm.getMessage("public.emptywordname", title);
		}
		String[] words = name.split(Word.WORD_SEP, -1);
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() == 0) {
				return mm.getMessage("public.invalidwordname", title, name);
			}
		}
		return null;
	}

	/**
	 * Position styles of relation words: between the values, left of them, right of them.
	 */
	public static Vector<Integer> getRelationCodePositionStyles() {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(Word.PS_MIDDLE));
		v.add(new Integer(Word.PS_LEFT));
		v.add(new Integer(Word.PS_RIGHT));
		return v;
	}

	public static Vector<String> getRelationDispPositionStyles() {
		Vector<String> v = new Vector<String>();
		v.add(GCQuery.PS_MIDDLE);
		v.add(GCQuery.PS_LEFT);
		v.add(GCQuery.PS_RIGHT);
		return v;
	}

	/**
	 * Ids of the built-in value types; callers add the self-defined ones.
	 */
	public static Vector<String> getValueTypes() {
		Vector<String> v = new Vector<String>();
		v.add(LexiconConfig.ID_NUMBER_TYPE);
		v.add(LexiconConfig.ID_STRING_TYPE);
		v.add(LexiconConfig.ID_DATE_TYPE);
		v.add(LexiconConfig.ID_BOOLEAN_TYPE);
		v.add(LexiconConfig.ID_IDENT_TYPE);
		v.add(LexiconConfig.ID_EXP_TYPE);
		v.add(LexiconConfig.ID_CONDITION_TYPE);
		return v;
	}

	/**
	 * Locales of the options dialog: 0 Chinese, 4 English.
	 */
	public static Vector<Byte> getCodeLocale() {
		Vector<Byte> v = new Vector<Byte>();
		v.add(new Byte((byte) 0));
		v.add(new Byte((byte) 4));
		return v;
	}

	public static Vector<String> getDispLocale() {
		Vector<String> v = new Vector<String>();
		v.add(Locale.SIMPLIFIED_CHINESE.getDisplayName());
		v.add(Locale.ENGLISH.getDisplayName());
		return v;
	}

	/**
	 * 0 for Windows, 1 for other systems.
	 */
	public static int getOperationSytem() {
		String os = System.getProperty("os.name");
		if (os != null && os.toLowerCase().startsWith("windows")) {
			return 0;
		}
		return 1;
	}

	/**
	 * A new lexicon starts from the default lexicon of the system config, if any.
	 */
	public static LexiconConfig getDefaultLexiconConfig() throws Exception {
		if (StringUtils.isValidString(GVQuery.defaultNlc)) {
			File f = new File(getAbsolutePath(GVQuery.defaultNlc));
			if (f.exists()) {
				return ConfigUtils.readLexiconConfig(f.getAbsolutePath());
			}
		}
		return new LexiconConfig();
	}

	/**
	 * Stores the bounds of a closing sheet when the option keeps window sizes.
	 */
	public static void setWindowDimension(JInternalFrame sheet) {
		if (ConfigOptions.bWindowSize.booleanValue()) {
			GM.saveWindowSize(sheet);
		}
	}

	/**
	 * Restores the saved bounds of a sheet when the option keeps window sizes.
	 */
	public static boolean loadWindowSize(JInternalFrame sheet) {
		if (!ConfigOptions.bWindowSize.booleanValue()) {
			return false;
		}
		return GM.loadWindowSize(sheet);
	}
}
