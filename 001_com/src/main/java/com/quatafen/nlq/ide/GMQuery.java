package com.quatafen.nlq.ide;

import com.quatafen.common.DBConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.DialogDataSource;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.nlq.ide.base.QueryTreeNode;
import com.quatafen.nlq.ide.dialog.DialogAbout;
import com.quatafen.nlq.ide.dialog.DialogOptions;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MetricWord;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.lexicon.TableEntityWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * Shared functions of the lexicon editor: the commands of its menus and tool bars, names, icons,
 * the active connection and the lexicon built from logic metadata.
 */
public class GMQuery extends GM {
	private static MessageManager mm = IdeMessage.get();

	/**
	 * Runs a command of the editor's menus, tool bars or popups. File, window, option and help
	 * commands are handled here; the others go to the active sheet.
	 */
	public static void executeCmd(short cmdId) {
		try {
			NLQ nlq = GVQuery.getInstance();
			switch (cmdId) {
			case GCQuery.iNEW:
				nlq.openSheetFile("." + GCQuery.FILE_LEXICON);
				return;
			case GCQuery.iOPEN: {
				File f = dialogSelectFile(GVQuery.appFrame, GCQuery.FILE_LEXICON);
				if (f != null) {
					nlq.openSheetFile(f.getAbsolutePath());
				}
				return;
			}
			case GCQuery.iCLOSE:
				if (GVQuery.activeSheet != null) {
					nlq.closeSheet(GVQuery.activeSheet);
				}
				return;
			case GCQuery.iCLOSE_ALL:
				nlq.closeAll();
				return;
			case GCQuery.iQUIT:
				nlq.quit();
				return;
			case GCQuery.iCREATE_LEXICON: {
				JInternalFrame sheet = nlq.openSheetFile("." + GCQuery.FILE_LEXICON);
				if (sheet instanceof ISheetQuery) {
					((ISheetQuery) sheet).executeCmd(GCQuery.iLOAD_METADATA);
				}
				return;
			}
			case GCQuery.iOPTIONS: {
				DialogOptions dop = new DialogOptions();
				dop.setVisible(true);
				if (dop.getOption() == JOptionPane.OK_OPTION) {
					nlq.refreshOptions();
				}
				return;
			}
			case GCQuery.iDATA_SOURCE:
				dialogDataSource(GVQuery.appFrame);
				return;
			case GCQuery.iSHOW_WINLIST:
				nlq.switchWinList();
				return;
			case 205:
			case 210:
			case 215:
			case 220:
				GVQuery.appFrame.arrangeSheet(cmdId);
				return;
			case GCQuery.iABOUT:
				new DialogAbout().setVisible(true);
				return;
			case GCQuery.iMEMORYTIDY:
				if (GVQuery.dialogMemory == null) {
					GVQuery.dialogMemory = new DialogMemory();
				}
				GVQuery.dialogMemory.setVisible(true);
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
	 * Whether the file is a lexicon file of the editor.
	 */
	public static boolean isQueryFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return false;
		}
		return fileName.toLowerCase().endsWith("." + GCQuery.FILE_LEXICON);
	}

	/**
	 * Suffix of the language dependent resources, such as the menu config and the splash image.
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
	 * Icon of a menu item or tool button: m_ plus the text after the first dot of its id.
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
	 * Small buttons of the panels: 1 add, 2 delete, 3 up, 4 down, 5 copy, 6 paste, 14 batch add.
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
		case 14:
			icon = "b_batchadd.gif";
			tip = "button.batchadd";
			break;
		default:
			icon = "blank.gif";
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
	 * Icon of a node of the editor's trees, by node type of QueryTreeNode.
	 */
	public static Icon getDispIcon(byte type, Object data, boolean isRoot) {
		String icon;
		if (isRoot) {
			icon = "tree_root.gif";
		} else {
			switch (type) {
			case QueryTreeNode.TYPE_TABLE:
				icon = "tree_table.gif";
				break;
			case QueryTreeNode.TYPE_FIELD:
				icon = "tree_field.gif";
				break;
			case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG:
			case QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG:
				icon = "tree_word.gif";
				break;
			default:
				icon = "tree_folder.gif";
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
		} else if (obj instanceof TableView) {
			return ((TableView) obj).getTableName();
		} else if (obj instanceof FieldView) {
			return ((FieldView) obj).getName();
		} else if (obj instanceof Word) {
			return ((Word) obj).getName();
		} else if (obj instanceof Table) {
			return ((Table) obj).getName();
		} else if (obj instanceof Field) {
			return ((Field) obj).getName();
		}
		return obj.toString();
	}

	public static String getWordTypeName(Word w) {
		return w == null ? null : w.getWordType();
	}

	/**
	 * The table of a word: the table view it is bound to, else the table name it carries.
	 */
	public static String getWordTableName(Word w) {
		if (w == null) {
			return null;
		}
		if (w.getTableView() != null) {
			return w.getTableView().getTableName();
		}
		if (w instanceof FieldWord) {
			return ((FieldWord) w).getTableName();
		} else if (w instanceof TableEntityWord) {
			return ((TableEntityWord) w).getTableName();
		} else if (w instanceof MetricWord) {
			return ((MetricWord) w).getTableName();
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
	 * The lexicon editor runs embedded when its sheets are shown by another main frame; the
	 * lexicon is then saved by that program, not by the editor.
	 */
	public static boolean isEMB() {
		return !(GVQuery.appFrame instanceof NLQ);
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
	 * Null when the name is a valid word name, else the message to show.
	 */
	public static String checkWordName(String name, String title) {
		if (!StringUtils.isValidString(name)) {
			return mm.getMessage("public.emptywordname", title);
		}
		if (!isValidWordName(name)) {
			return mm.getMessage("public.invalidwordname", title, name);
		}
		return null;
	}

	/**
	 * A word name has no blanks, quotes or separators that a search would split it at.
	 */
	public static boolean isValidWordName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isWhitespace(c) || c == '"' || c == '\'' || c == '(' || c == ')') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Position styles of aggregate words: before the field, after it, either side.
	 */
	public static Vector<Integer> getAggrCodePositionStyles() {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(Word.PS_LEFT));
		v.add(new Integer(Word.PS_RIGHT));
		v.add(new Integer(Word.PS_NONE));
		return v;
	}

	public static Vector<String> getAggrDispPositionStyles() {
		Vector<String> v = new Vector<String>();
		v.add(GCQuery.PS_LEFT);
		v.add(GCQuery.PS_RIGHT);
		v.add(GCQuery.PS_NONE);
		return v;
	}

	/**
	 * Position styles of relation words: left, right, independent.
	 */
	public static Vector<Integer> getRelationCodePositionStyles() {
		return getAggrCodePositionStyles();
	}

	public static Vector<String> getRelationDispPositionStyles() {
		return getAggrDispPositionStyles();
	}

	/**
	 * Data types a word applies to in a search, as LexiconConfig.getDqlSearchDataType gives them.
	 */
	public static Vector<Integer> getCodeSearchDataTypes() {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(0));
		v.add(new Integer(1));
		v.add(new Integer(8));
		v.add(new Integer(11));
		v.add(new Integer(12));
		return v;
	}

	public static Vector<String> getDispSearchDataTypes() {
		Vector<String> v = new Vector<String>();
		v.add(mm.getMessage("gmquery.searchtype.default"));
		v.add(mm.getMessage("gmquery.searchtype.number"));
		v.add(mm.getMessage("gmquery.searchtype.date"));
		v.add(mm.getMessage("gmquery.searchtype.string"));
		v.add(mm.getMessage("gmquery.searchtype.bool"));
		return v;
	}

	/**
	 * Aggregate names an aggregate word can carry.
	 */
	public static Vector<String> getDispAggrWordTypes() {
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < LexiconConfig.AGGR_FUNCS.length; i++) {
			v.add(LexiconConfig.AGGR_FUNCS[i]);
		}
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

	public static void writeLog(Object o) {
		if (o instanceof Throwable) {
			Logger.error((Throwable) o);
		} else {
			Logger.error(o == null ? null : o.toString());
		}
	}

	/**
	 * Stores the options, with the recent connection just used.
	 */
	public static void writeConfig(boolean setLogLevel) {
		try {
			ConfigOptions.save(setLogLevel);
		} catch (Throwable t) {
			showException(GVQuery.appFrame, t);
		}
	}

	/**
	 * Opens the data source dialog and keeps the active connection when it is still listed and
	 * open; otherwise the first data source connected in the dialog becomes the active one.
	 */
	public static void dialogDataSource(Component parent) {
		DialogDataSource dds = new DialogDataSource(GVQuery.dsModel);
		dds.setVisible(true);
		if (GVQuery.dsActive != null && GVQuery.dsModel.getDataSource(GVQuery.dsActive.getName()) == null) {
			GVQuery.dsActive = null;
		}
		if (GVQuery.dsActive == null || GVQuery.dsActive.isClosed()) {
			GVQuery.dsActive = null;
			for (int i = 0; i < GVQuery.dsModel.getSize(); i++) {
				DataSource ds = GVQuery.dsModel.getDataSource(i);
				if (!ds.isClosed()) {
					GVQuery.dsActive = ds;
					GVQuery.appMenu.refreshRecentConn(ds.getName());
					break;
				}
			}
		}
	}

	/**
	 * Whether a connection is open; otherwise tells the user to connect first.
	 */
	public static boolean checkConnection(Component parent) {
		if (GVQuery.dsActive == null || GVQuery.dsActive.isClosed()) {
			JOptionPane.showMessageDialog(parent, mm.getMessage("gmquery.noconnection"),
					mm.getMessage("public.note"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * The JDBC connection of the active data source, null when none is open.
	 */
	public static Connection getActiveConnection() throws Exception {
		if (GVQuery.dsActive == null || GVQuery.dsActive.isClosed()) {
			return null;
		}
		return (Connection) GVQuery.dsActive.getDBSession().getSession();
	}

	public static DBConfig getActiveDBConfig() {
		if (GVQuery.dsActive == null) {
			return null;
		}
		return GVQuery.dsActive.getDBConfig();
	}

	/**
	 * Reads the logic metadata of the active connection; null when there is no connection.
	 */
	public static LogicMetaData readLogicMetaData() throws Exception {
		if (!checkConnection(GVQuery.appFrame)) {
			return null;
		}
		return QueryUtils.readLogicMetaData(getActiveConnection());
	}

	/**
	 * The tables of the metadata with their field names, in metadata order.
	 */
	public static LinkedHashMap<String, String[]> getTableFields(LogicMetaData lmd) {
		if (lmd == null || lmd.getTableList() == null) {
			return null;
		}
		LinkedHashMap<String, String[]> map = new LinkedHashMap<String, String[]>();
		for (Table table : lmd.getTableList()) {
			List<Field> fields = table.getFieldList();
			String[] names = new String[fields.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = fields.get(i).getName();
			}
			map.put(table.getName(), names);
		}
		return map;
	}

	/**
	 * Builds the lexicon config from the chosen tables and fields of the metadata. Each chosen
	 * table gets a table view and each chosen field a field view; a view that already stands is
	 * kept with GCQuery.OPT_IGNORE and rebuilt with GCQuery.OPT_REPLACE. With deleteNotExist the
	 * views of tables and fields that the metadata no longer has are dropped. The given config is
	 * left unchanged; null when the build fails.
	 */
	public static LexiconConfig createLexiconConfig(LogicMetaData lmd, LexiconConfig lexiconConfig,
			Map<String, String[]> tableFieldMap, boolean deleteNotExist, int opt) {
		try {
			LexiconConfig lc = (LexiconConfig) lexiconConfig.deepClone();
			List<TableView> tvl = lc.getTableViewList();
			if (tvl == null) {
				tvl = new ArrayList<TableView>();
				lc.setTableViewList(tvl);
			}
			if (deleteNotExist) {
				Iterator<TableView> it = tvl.iterator();
				while (it.hasNext()) {
					TableView tv = it.next();
					Table table = lmd.getTableByName(tv.getTableName());
					if (table == null) {
						it.remove();
						continue;
					}
					List<FieldView> fvl = tv.getFieldViewList();
					if (fvl != null) {
						Iterator<FieldView> fit = fvl.iterator();
						while (fit.hasNext()) {
							FieldView fv = fit.next();
							String exp = fv.getExpString();
							if (exp != null && exp.equals(fv.getName()) && table.getFieldByName(exp) == null) {
								fit.remove();
							}
						}
					}
				}
			}
			for (Map.Entry<String, String[]> entry : tableFieldMap.entrySet()) {
				String[] fieldNames = entry.getValue();
				if (fieldNames == null) {
					continue;
				}
				Table table = lmd.getTableByName(entry.getKey());
				if (table == null) {
					continue;
				}
				TableView tv = null;
				for (TableView view : tvl) {
					if (view.isEquals(table.getName())) {
						tv = view;
						break;
					}
				}
				if (tv == null) {
					tv = new TableView();
					tv.setTableName(table.getName());
					tv.setFieldViewList(new ArrayList<FieldView>());
					tvl.add(tv);
				}
				List<FieldView> fvl = tv.getFieldViewList();
				if (fvl == null) {
					fvl = new ArrayList<FieldView>();
					tv.setFieldViewList(fvl);
				}
				for (int i = 0; i < fieldNames.length; i++) {
					Field field = table.getFieldByName(fieldNames[i]);
					if (field == null) {
						continue;
					}
					int index = -1;
					for (int f = 0; f < fvl.size(); f++) {
						if (fvl.get(f).isEquals(field.getName())) {
							index = f;
							break;
						}
					}
					if (index >= 0 && opt == GCQuery.OPT_IGNORE) {
						continue;
					}
					FieldView fv = new FieldView();
					fv.setTableViewName(table.getName());
					fv.setName(field.getName());
					fv.setExpString(field.getName());
					fv.setDataType(LexiconConfig.getDqlSearchDataType(field.getDataType()));
					fv.setFieldWordNames(field.getName());
					if (index >= 0) {
						fvl.set(index, fv);
					} else {
						fvl.add(fv);
					}
				}
			}
			return lc;
		} catch (Throwable t) {
			showException(GVQuery.appFrame, t);
			return null;
		}
	}

	/**
	 * A new lexicon starts from the default lexicon of the system config, if any.
	 */
	public static LexiconConfig getDefaultLexiconConfig() throws Exception {
		if (StringUtils.isValidString(GVQuery.defaultNlq)) {
			File f = new File(getAbsolutePath(GVQuery.defaultNlq));
			if (f.exists()) {
				return QueryUtils.readLexiconConfig(f.getAbsolutePath());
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
