package com.quatafen.ide.spl.dql;

import com.quatafen.common.Logger;
import com.quatafen.common.Matrix;
import com.quatafen.common.RQException;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.AggrWord;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.search.Word;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogDataSource;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.dialog.DialogCloudLogin;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dialog.DialogAboutSE;
import com.quatafen.ide.spl.dql.base.ViewConfig;
import com.quatafen.ide.spl.dql.dialog.DialogDQLConfig;
import com.quatafen.ide.spl.dql.dialog.DialogNew;
import com.quatafen.ide.spl.dql.dialog.DialogOptions;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.pseudo.Pseudo;
import com.quatafen.pseudo.PseudoColumn;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingConstants;

/**
 * Shared functions of the DQL designer: commands of its menus, names, icons and the helpers that
 * build dictionaries and visibilities from logic metadata.
 */
public class GMDql extends GM {
	private static MessageManager mm = IdeDqlMessage.get();

	/**
	 * The .glmd file opened last.
	 */
	public static String gmldfile = null;

	/**
	 * Runs a command of the designer's menus, tool bars or popups. File, window, option and help
	 * commands are handled here; the others go to the active sheet.
	 */
	public static void executeCmd(short cmdId) throws Exception {
		DQL dql = GVDql.getDQL();
		switch (cmdId) {
		case GCDql.iNEW: {
			DialogNew dn = new DialogNew();
			dn.setVisible(true);
			if (dn.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			dql.openSheetFile("." + getFileExt(dn.getNewType()));
			return;
		}
		case GCDql.iOPEN: {
			File[] files = dialogSelectFiles(GV.appFrame, getFileExts());
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				dql.openSheetFile(files[i].getAbsolutePath());
			}
			return;
		}
		case GCDql.iCLOSE:
			if (GVDql.activeSheet != null) {
				dql.closeSheet(GVDql.activeSheet);
			}
			return;
		case GCDql.iCLOSE_ALL:
			dql.closeAll();
			return;
		case GCDql.iQUIT:
			dql.quit();
			return;
		case GCDql.iOPTIONS: {
			DialogOptions dop = new DialogOptions();
			dop.setVisible(true);
			if (dop.getOption() == JOptionPane.OK_OPTION) {
				dql.refreshOptions();
			}
			return;
		}
		case GCDql.iDATA_SOURCE: {
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			return;
		}
		case GCDql.iSHOW_WINLIST:
			dql.switchWinList();
			return;
		case 205:
		case 210:
		case 215:
		case 220:
			dql.arrangeSheet(cmdId);
			return;
		case GCDql.iABOUT: {
			DialogAboutSE da = new DialogAboutSE(GV.appFrame, dql.getProductName(), false);
			da.setCheckUpdateVisible(false);
			da.setVisible(true);
			return;
		}
		case 2401: // 登录云服务
			dialogCloudLogin();
			return;
		case GCDql.iAIO_SET_CONFIG: {
			DialogDQLConfig ddc = new DialogDQLConfig();
			ddc.setVisible(true);
			return;
		}
		case GCDql.iMEMORYTIDY:
			if (GVDql.dialogMemory == null) {
				GVDql.dialogMemory = new DialogMemory();
			}
			GVDql.dialogMemory.setVisible(true);
			return;
		}
		if (GVDql.activeSheet != null) {
			GVDql.activeSheet.executeCmd(cmdId);
		}
	}

	/**
	 * Logs in to an AIO cloud; a client that logs in joins the file tree.
	 */
	private static void dialogCloudLogin() throws Exception {
		final com.quatafen.ide.common.ConfigFile cf;
		try {
			cf = com.quatafen.ide.common.ConfigFile.getConfigFile();
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		}
		DialogCloudLogin dcl = new DialogCloudLogin(GV.appFrame, getLogoImage(true), getLogoImage(false), cf.xmlFile()) {
			private static final long serialVersionUID = 1L;

			public String getRootName() {
				return com.quatafen.ide.common.ConfigFile.PATH_ROOT;
			}

			public void setConfigNode(String node) {
				cf.setConfigNode(node);
			}

			public String getConfigNode() {
				return cf.getConfigNode();
			}

			public String getAttrValue(String name) {
				return cf.getAttrValue(name);
			}

			public void setAttrValue(String name, Object obj) {
				cf.setAttrValue(name, obj);
			}

			public void saveConfig() {
				try {
					cf.save();
				} catch (Throwable e) {
					writeLog(e);
				}
			}

			public void addCloud(ICloudClientIDE cc) {
				if (!(cc instanceof ICloudClientDql)) {
					throw new RQException(mm.getMessage("gmdql.notdqlcloud", cc.getName()));
				}
				GVDql.fileTree.addCloud((ICloudClientDql) cc);
			}

			public Vector<String> getCloudNames() {
				return FileTree.getCloudNames();
			}

			public void outputMessage(Object msg) {
				writeLog(msg);
			}
		};
		dcl.setVisible(true);
	}

	/**
	 * The extension of a file type of GCDql: TYPE_DQL_MD to TYPE_DATA_M.
	 */
	public static String getFileExt(byte type) {
		switch (type) {
		case GCDql.TYPE_DICTIONARY:
			return GCDql.FILE_DICTIONARY;
		case GCDql.TYPE_VISIBILITY:
			return GCDql.FILE_VISIBILITY;
		case GCDql.TYPE_LEXICON:
			return GCDql.FILE_LEXICON;
		case GCDql.TYPE_DATA_M:
			return GCDql.FILE_DATA_M;
		default:
			return GCDql.FILE_DQL_MD;
		}
	}

	/**
	 * Extensions of the files the designer opens, comma separated; the optional kinds follow their
	 * switches in GVDql.
	 */
	public static String getFileExts() {
		StringBuffer buf = new StringBuffer();
		buf.append(GCDql.FILE_DQL_MD).append(',').append(GCDql.FILE_DICTIONARY);
		if (GVDql.isVisiblityEnabled) {
			buf.append(',').append(GCDql.FILE_VISIBILITY);
		}
		if (GVDql.isLexiconEnabled) {
			buf.append(',').append(GCDql.FILE_LEXICON);
		}
		if (GVDql.isDataMaintenanceEnabled) {
			buf.append(',').append(GCDql.FILE_DATA_M);
		}
		return buf.toString();
	}

	/**
	 * Whether the file has one of the designer's extensions.
	 */
	public static boolean isDqlFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return false;
		}
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = fileName.substring(dot + 1).toLowerCase();
		StringTokenizer st = new StringTokenizer(getFileExts(), ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Suffix of the language dependent resources, such as the splash image and the system config.
	 */
	public static String getLanguageSuffix() {
		return isChineseLanguage() ? "_zh" : "_en";
	}

	public static void setOptionLocale() {
		GMSpl.setOptionLocale();
	}

	/**
	 * The logo of the designer: the file named in the system config, else the built-in one.
	 */
	public static ImageIcon getLogoImage(boolean isSmall) {
		if (StringUtils.isValidString(GVDql.logo)) {
			File f = new File(getAbsolutePath(GVDql.logo));
			if (f.exists()) {
				return new ImageIcon(f.getAbsolutePath());
			}
		}
		return getImageIcon(GCDql.IMAGES_PATH + GCDql.DEFAULT_LOGO);
	}

	/**
	 * Icon of a menu item or tool button: m_ plus the text after the first dot of its id.
	 */
	public static ImageIcon getMenuImageIcon(String menuId) {
		int dot = menuId.indexOf('.');
		String iconText = dot > 0 ? menuId.substring(dot + 1) : menuId;
		return getImageIcon(GCDql.IMAGES_PATH + "m_" + iconText.toLowerCase() + ".gif");
	}

	/**
	 * Small buttons of the panels: 1 add, 2 delete, 3 up, 4 down, 5 copy, 6 paste, 10 analyze, 14
	 * batch add.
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
		case 10:
			icon = "b_analyze.gif";
			tip = "button.analyze";
			break;
		case 14:
			icon = "b_batchadd.gif";
			tip = "button.batchadd";
			break;
		default:
			icon = "blank.gif";
			tip = null;
		}
		JButton b = new JButton(getImageIcon(GCDql.IMAGES_PATH + icon));
		if (tip != null) {
			b.setToolTipText(mm.getMessage(tip));
		}
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setPreferredSize(new java.awt.Dimension(22, 22));
		return b;
	}

	/**
	 * File name of the icon of a sheet, in the images folder.
	 */
	public static String getSheetIcon(ISheetDql sheet) {
		if (sheet instanceof SheetMetaData) {
			return "file_glmd.gif";
		} else if (sheet instanceof SheetDictionary) {
			return "file_gdct.gif";
		} else if (sheet instanceof SheetVisibility) {
			return "file_gvsb.gif";
		} else if (sheet instanceof SheetLexicon) {
			return "file_glxc.gif";
		}
		return "file_json.gif";
	}

	/**
	 * Icon of a node of the designer's trees, by node type: 0 folder, 1 table, 2 field, 3 pseudo
	 * table, 4 field view config, 5 measure schema config.
	 */
	public static Icon getDispIcon(byte type, Object data, boolean isRoot) {
		String icon;
		if (isRoot) {
			icon = "tree_root.gif";
		} else {
			switch (type) {
			case 1:
				icon = "tree_table.gif";
				break;
			case 2:
				if (data instanceof Field && ((Field) data).isPrimary()) {
					icon = "tree_pk.gif";
				} else {
					icon = "tree_field.gif";
				}
				break;
			case 3:
				icon = "tree_pseudo.gif";
				break;
			case 4:
			case 5:
				icon = "tree_word.gif";
				break;
			default:
				icon = "tree_folder.gif";
			}
		}
		return getImageIcon(GCDql.IMAGES_PATH + icon);
	}

	/**
	 * Name of an object shown in the designer's trees and lists.
	 */
	public static String getObjectName(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Table) {
			return ((Table) obj).getName();
		} else if (obj instanceof Field) {
			return ((Field) obj).getName();
		} else if (obj instanceof PseudoTable) {
			return ((PseudoTable) obj).getName();
		} else if (obj instanceof PseudoColumn) {
			return ((PseudoColumn) obj).getName();
		} else if (obj instanceof TableItem) {
			return ((TableItem) obj).getName();
		} else if (obj instanceof DataItem) {
			return ((DataItem) obj).getName();
		} else if (obj instanceof TableVisibility) {
			return ((TableVisibility) obj).getName();
		} else if (obj instanceof Word) {
			return ((Word) obj).getName();
		}
		return obj.toString();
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
		if (no.charAt(0) == '-') {
			no = no.substring(1);
		}
		for (int i = 0; i < no.length(); i++) {
			if (!Character.isDigit(no.charAt(i))) {
				return false;
			}
		}
		return no.length() > 0;
	}

	/**
	 * Names are trimmed when the option asks for it.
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
		java.util.HashSet<Object> names = new java.util.HashSet<Object>();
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
	 * Common look of the designer's tables.
	 */
	public static void initTable(JTableEx table) {
		// The first column of the designer's tables shows the row number.
		if (table.getColumnCount() > 0) {
			table.setIndexCol(0);
		}
		table.setRowHeight(20);
		table.getTableHeader().setReorderingAllowed(false);
		table.setSurrendersFocusOnKeystroke(true);
	}

	public static boolean dialogEditTableText(JTableEx table, int row, int col) {
		return dialogEditTableText(GV.appFrame, table, row, col);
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
	 * Members separated by commas; a number or true/false becomes that value, anything else a
	 * string.
	 */
	public static Sequence string2Sequence(String str) {
		if (!StringUtils.isValidString(str)) {
			return null;
		}
		Sequence seq = new Sequence();
		StringTokenizer st = new StringTokenizer(str, ",");
		while (st.hasMoreTokens()) {
			String item = st.nextToken().trim();
			seq.add(parseValue(item));
		}
		return seq;
	}

	private static Object parseValue(String item) {
		if (item.length() > 1 && item.startsWith("\"") && item.endsWith("\"")) {
			return item.substring(1, item.length() - 1);
		}
		if (item.equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (item.equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		try {
			return Integer.valueOf(item);
		} catch (NumberFormatException e) {
		}
		try {
			return Long.valueOf(item);
		} catch (NumberFormatException e) {
		}
		try {
			return Double.valueOf(item);
		} catch (NumberFormatException e) {
		}
		return item;
	}

	public static String sequence2String(Sequence seq) {
		if (seq == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i <= seq.length(); i++) {
			if (i > 1) {
				buf.append(',');
			}
			Object o = seq.get(i);
			buf.append(o == null ? "" : o.toString());
		}
		return buf.toString();
	}

	/**
	 * Clipboard text as rows of tab separated columns.
	 */
	public static Matrix getStringMatrix(String str) {
		return string2Matrix(str, false);
	}

	/**
	 * Puts the lists of loaded metadata in place, so that the sheets can edit it.
	 */
	public static void check(LogicMetaData lmd) {
		if (lmd == null) {
			return;
		}
		if (lmd.getTableList() == null) {
			lmd.setTableList(new TableList());
		}
		if (lmd.getPseudoTableList() == null) {
			lmd.setPseudoTableList(new ArrayList<PseudoTable>());
		}
		TableList tl = lmd.getTableList();
		for (int i = 0; i < tl.size(); i++) {
			Table t = tl.get(i);
			if (t.getFieldList() == null) {
				t.setFieldList(new FieldList());
			}
			if (t.getForeignKeyList() == null) {
				t.setForeignKeyList(new ForeignKeyList());
			}
			if (t.getPK() == null) {
				t.setPK(new ArrayList<String>());
			}
		}
	}

	/**
	 * After a table was renamed or deleted, lets the foreign keys of the other tables follow.
	 * 
	 * @param t
	 *            the table, null when it was deleted
	 * @param oldTableName
	 *            its name before, empty while the name is retyped
	 * @return whether anything changed
	 */
	public static boolean analyze(LogicMetaData lmd, Table t, String oldTableName) {
		if (lmd == null || oldTableName == null) {
			return false;
		}
		String newName = t == null ? null : t.getName();
		if (oldTableName.equals(newName)) {
			return false;
		}
		boolean changed = false;
		TableList tl = lmd.getTableList();
		if (tl == null) {
			return false;
		}
		for (int i = 0; i < tl.size(); i++) {
			Table other = tl.get(i);
			ForeignKeyList fkl = other.getForeignKeyList();
			if (fkl == null) {
				continue;
			}
			for (int j = fkl.size() - 1; j >= 0; j--) {
				ForeignKey fk = fkl.get(j);
				if (!oldTableName.equals(fk.getRefTableName())) {
					continue;
				}
				if (newName == null) {
					fkl.remove(j);
				} else {
					fk.setRefTableName(newName);
				}
				changed = true;
			}
		}
		return changed;
	}

	public static Vector<String> getTableNames(LogicMetaData lmd) {
		Vector<String> names = new Vector<String>();
		if (lmd == null || lmd.getTableList() == null) {
			return names;
		}
		TableList tl = lmd.getTableList();
		for (int i = 0; i < tl.size(); i++) {
			names.add(tl.get(i).getName());
		}
		return names;
	}

	/**
	 * A dictionary naming every table and field of the metadata by itself.
	 */
	public static Dictionary createDictionary(LogicMetaData lmd) {
		Dictionary dict = new Dictionary();
		dict.setTableItemList(new ArrayList<TableItem>());
		return createDictionary(lmd, dict, false);
	}

	/**
	 * Adds the tables and fields of the metadata that the dictionary lacks; with deleteNotExist,
	 * items of tables and fields the metadata no longer has are removed.
	 * 
	 * @return a new dictionary, the given one is left unchanged
	 */
	public static Dictionary createDictionary(LogicMetaData lmd, Dictionary dictionary, boolean deleteNotExist) {
		if (lmd == null) {
			return null;
		}
		Dictionary dict = dictionary == null ? new Dictionary() : (Dictionary) dictionary.deepClone();
		List<TableItem> til = dict.getTableItemList();
		if (til == null) {
			til = new ArrayList<TableItem>();
			dict.setTableItemList(til);
		}
		TableList tl = lmd.getTableList();
		List<String> tableNames = new ArrayList<String>();
		if (tl != null) {
			for (int i = 0; i < tl.size(); i++) {
				Table t = tl.get(i);
				tableNames.add(t.getName());
				TableItem ti = getTableItemByTableName(til, t.getName());
				if (ti == null) {
					ti = new TableItem();
					ti.setName(t.getName());
					ti.setObjectName(t.getName());
					til.add(ti);
				}
				List<DataItem> dil = ti.getDataItemList();
				if (dil == null) {
					dil = new ArrayList<DataItem>();
					ti.setDataItemList(dil);
				}
				List<String> fieldNames = new ArrayList<String>();
				FieldList fl = t.getFieldList();
				if (fl != null) {
					for (int j = 0; j < fl.size(); j++) {
						Field f = fl.get(j);
						fieldNames.add(f.getName());
						if (getDataItemByDataName(dil, f.getName()) == null) {
							DataItem di = new DataItem();
							di.setName(f.getName());
							di.setObjectName(f.getName());
							dil.add(di);
						}
					}
				}
				if (deleteNotExist) {
					for (int j = dil.size() - 1; j >= 0; j--) {
						if (!fieldNames.contains(dil.get(j).getObjectName())) {
							dil.remove(j);
						}
					}
				}
			}
		}
		if (deleteNotExist) {
			for (int i = til.size() - 1; i >= 0; i--) {
				if (!tableNames.contains(til.get(i).getObjectName())) {
					til.remove(i);
				}
			}
		}
		return dict;
	}

	/**
	 * A visibility that shows every table of the metadata.
	 */
	public static Visibility createVisibility(LogicMetaData lmd) {
		Visibility vis = new Visibility();
		vis.setTableVisibilityList(new ArrayList<TableVisibility>());
		return createVisibility(lmd, vis, false);
	}

	/**
	 * Adds a visible entry for each table of the metadata that the visibility lacks; with
	 * deleteNotExist, entries of missing tables and invisible fields the table no longer has are
	 * removed.
	 * 
	 * @return a new visibility, the given one is left unchanged
	 */
	public static Visibility createVisibility(LogicMetaData lmd, Visibility visibility, boolean deleteNotExist) {
		if (lmd == null) {
			return null;
		}
		Visibility vis = visibility == null ? new Visibility() : (Visibility) visibility.deepClone();
		List<TableVisibility> tvl = vis.getTableVisibilityList();
		if (tvl == null) {
			tvl = new ArrayList<TableVisibility>();
			vis.setTableVisibilityList(tvl);
		}
		TableList tl = lmd.getTableList();
		List<String> tableNames = new ArrayList<String>();
		if (tl != null) {
			for (int i = 0; i < tl.size(); i++) {
				Table t = tl.get(i);
				tableNames.add(t.getName());
				TableVisibility tv = vis.getTableVisibility(t.getName());
				if (tv == null) {
					tv = new TableVisibility();
					tv.setName(t.getName());
					tv.setVisibile((byte) 1);
					tv.setInvisibleFieldList(new ArrayList<String>());
					tvl.add(tv);
				} else if (deleteNotExist && tv.getInvisibleFieldList() != null) {
					List<String> ifl = tv.getInvisibleFieldList();
					for (int j = ifl.size() - 1; j >= 0; j--) {
						if (t.getFieldByName(ifl.get(j)) == null) {
							ifl.remove(j);
						}
					}
				}
			}
		}
		if (deleteNotExist) {
			for (int i = tvl.size() - 1; i >= 0; i--) {
				if (!tableNames.contains(tvl.get(i).getName())) {
					tvl.remove(i);
				}
			}
		}
		return vis;
	}

	/**
	 * The data item names of each table item, by table item name.
	 */
	public static Map<String, Vector<String>> getDictFieldsMap(Dictionary dictionary) {
		Map<String, Vector<String>> map = new LinkedHashMap<String, Vector<String>>();
		if (dictionary == null || dictionary.getTableItemList() == null) {
			return map;
		}
		List<TableItem> til = dictionary.getTableItemList();
		for (int i = 0; i < til.size(); i++) {
			TableItem ti = til.get(i);
			Vector<String> names = new Vector<String>();
			List<DataItem> dil = ti.getDataItemList();
			if (dil != null) {
				for (int j = 0; j < dil.size(); j++) {
					names.add(dil.get(j).getName());
				}
			}
			map.put(ti.getName(), names);
		}
		return map;
	}

	/**
	 * The table item of the table of that name.
	 */
	public static TableItem getTableItemByTableName(List<TableItem> til, String tableName) {
		if (til == null || tableName == null) {
			return null;
		}
		for (int i = 0; i < til.size(); i++) {
			TableItem ti = til.get(i);
			if (tableName.equals(ti.getObjectName())) {
				return ti;
			}
		}
		return null;
	}

	/**
	 * The data item of the field of that name.
	 */
	public static DataItem getDataItemByDataName(List<DataItem> dil, String fieldName) {
		if (dil == null || fieldName == null) {
			return null;
		}
		for (int i = 0; i < dil.size(); i++) {
			DataItem di = dil.get(i);
			if (fieldName.equals(di.getObjectName())) {
				return di;
			}
		}
		return null;
	}

	/**
	 * Field names of a pseudo table source object.
	 */
	public static Vector<String> getPseudoFieldNames(Pseudo pseudo) {
		Object o = pseudo;
		if (o instanceof com.quatafen.pseudo.PseudoTable) {
			return getPseudoFieldNames((com.quatafen.pseudo.PseudoTable) o);
		}
		return new Vector<String>();
	}

	public static Vector<String> getPseudoFieldNames(com.quatafen.pseudo.PseudoTable pt) {
		Vector<String> names = new Vector<String>();
		if (pt == null || pt.getPd() == null) {
			return names;
		}
		List<PseudoColumn> columns = pt.getPd().getColumns();
		if (columns != null) {
			for (int i = 0; i < columns.size(); i++) {
				names.add(columns.get(i).getName());
			}
		}
		return names;
	}

	/**
	 * Field names of the source object of a table: a pseudo table or a table sequence.
	 */
	public static Vector<String> getSourceObjectFieldNames(Object srcObj) {
		Vector<String> names = new Vector<String>();
		if (srcObj instanceof Pseudo) {
			return getPseudoFieldNames((Pseudo) srcObj);
		} else if (srcObj instanceof com.quatafen.dm.Table) {
			com.quatafen.dm.DataStruct ds = ((com.quatafen.dm.Table) srcObj).dataStruct();
			if (ds != null && ds.getFieldNames() != null) {
				String[] fns = ds.getFieldNames();
				for (int i = 0; i < fns.length; i++) {
					names.add(fns[i]);
				}
			}
		}
		return names;
	}

	public static String getWordTypeName(Word w) {
		return w == null ? null : w.getWordType();
	}

	public static String getWordTableName(Word w) {
		if (w == null || w.getTable() == null) {
			return null;
		}
		return w.getTable().getName();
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
	 * A word name has no blanks, quotes or separators that a query would split it at.
	 */
	public static boolean isValidWordName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isWhitespace(c) || c == '"' || c == '\'' || c == ',' || c == '(' || c == ')') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Position styles of relation words: left, right, independent.
	 */
	public static Vector<Integer> getRelationCodePositionStyles() {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(Word.PS_LEFT));
		v.add(new Integer(Word.PS_RIGHT));
		v.add(new Integer(Word.PS_NONE));
		return v;
	}

	public static Vector<String> getRelationDispPositionStyles() {
		Vector<String> v = new Vector<String>();
		v.add(GCDql.PS_LEFT);
		v.add(GCDql.PS_RIGHT);
		v.add(GCDql.PS_NONE);
		return v;
	}

	/**
	 * Data types a word applies to in a search.
	 */
	public static Vector<Integer> getCodeSearchDataTypes() {
		Vector<Integer> v = new Vector<Integer>();
		v.add(new Integer(Lexicon.DATATYPE_DEFAULT));
		v.add(new Integer(Lexicon.DATATYPE_NUMBER));
		v.add(new Integer(Lexicon.DATATYPE_DATE));
		v.add(new Integer(Lexicon.DATATYPE_STRING));
		v.add(new Integer(Lexicon.DATATYPE_BOOL));
		return v;
	}

	public static Vector<String> getDispSearchDataTypes() {
		Vector<String> v = new Vector<String>();
		v.add(mm.getMessage("gmdql.searchtype.default"));
		v.add(mm.getMessage("gmdql.searchtype.number"));
		v.add(mm.getMessage("gmdql.searchtype.date"));
		v.add(mm.getMessage("gmdql.searchtype.string"));
		v.add(mm.getMessage("gmdql.searchtype.bool"));
		return v;
	}

	private static final int[] AGGR_TYPES = new int[] { AggrWord.SUM, AggrWord.COUNT, AggrWord.MAX, AggrWord.MIN,
			AggrWord.AVG };

	private static String[] getAggrNames() {
		return new String[] { GCDql.AGGR_SUM, GCDql.AGGR_COUNT, GCDql.AGGR_MAX, GCDql.AGGR_MIN, GCDql.AGGR_AVG };
	}

	public static Vector<String> getDispAggrWordTypes() {
		Vector<String> v = new Vector<String>();
		String[] names = getAggrNames();
		for (int i = 0; i < names.length; i++) {
			v.add(names[i]);
		}
		return v;
	}

	/**
	 * The aggregation of an AggrWord from its display name; AggrWord.NONE when unknown.
	 */
	public static int getAggrWordType(String dispName) {
		String[] names = getAggrNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(dispName)) {
				return AGGR_TYPES[i];
			}
		}
		return AggrWord.NONE;
	}

	private static final byte[] FIELD_TYPES = new byte[] { 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 62 };

	/**
	 * Data type codes of fields, as LogicMetaData.getTypeBySQLType gives them.
	 */
	public static Vector<Byte> listCodeTypes() {
		Vector<Byte> v = new Vector<Byte>();
		for (int i = 0; i < FIELD_TYPES.length; i++) {
			v.add(new Byte(FIELD_TYPES[i]));
		}
		return v;
	}

	public static Vector<String> listDispTypes() {
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < FIELD_TYPES.length; i++) {
			v.add(mm.getMessage("gmdql.datatype." + FIELD_TYPES[i]));
		}
		return v;
	}

	/**
	 * Asks for a date as yyyy-MM-dd; null when cancelled.
	 */
	public static String dialogSelectDate(Component parent, String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String text = date;
		if (!StringUtils.isValidString(text)) {
			text = sdf.format(new Date());
		}
		while (true) {
			Object o = JOptionPane.showInputDialog(parent, mm.getMessage("gmdql.inputdate"),
					mm.getMessage("gmdql.selectdate"), JOptionPane.QUESTION_MESSAGE, null, null, text);
			if (o == null) {
				return null;
			}
			text = o.toString().trim();
			try {
				sdf.setLenient(false);
				sdf.parse(text);
				return text;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(parent, mm.getMessage("gmdql.invaliddate", text));
			}
		}
	}

	public static void writeLog(Object o) {
		if (o instanceof Throwable) {
			Logger.error((Throwable) o);
		} else {
			Logger.error(o == null ? null : o.toString());
		}
	}

	/**
	 * A new .glmd file starts from the default metadata of the system config, if any.
	 */
	public static LogicMetaData getDefaultLogicMetaData() throws Exception {
		if (StringUtils.isValidString(GVDql.defaultLmd)) {
			File f = new File(getAbsolutePath(GVDql.defaultLmd));
			if (f.exists()) {
				return IOUtil.readLogicMetaData(f.getAbsolutePath());
			}
		}
		LogicMetaData lmd = new LogicMetaData();
		check(lmd);
		return lmd;
	}

	/**
	 * The default lexicon of the system config; null when there is none.
	 */
	public static LexiconConfig getDefaultLexiconConfig() throws Exception {
		if (StringUtils.isValidString(GVDql.defaultLxc)) {
			File f = new File(getAbsolutePath(GVDql.defaultLxc));
			if (f.exists()) {
				return IOUtil.readLexiconConfig(f.getAbsolutePath());
			}
		}
		return null;
	}

	/**
	 * Index of the saved view layout of the file in GVDql.viewConfigs, -1 when there is none.
	 */
	public static int getViewConfigIndex(String filePath) {
		if (GVDql.viewConfigs == null || filePath == null) {
			return -1;
		}
		for (int i = 0; i < GVDql.viewConfigs.length; i++) {
			if (GVDql.viewConfigs[i] != null && filePath.equals(GVDql.viewConfigs[i].getFileName())) {
				return i;
			}
		}
		return -1;
	}

	public static void loadViewConfigs() throws Exception {
		File f = new File(getAbsolutePath(GCDql.FILE_VIEW));
		if (!f.exists()) {
			return;
		}
		FileInputStream fis = new FileInputStream(f);
		try {
			ObjectInputStream in = new ObjectInputStream(fis);
			GVDql.viewConfigs = (ViewConfig[]) in.readObject();
		} finally {
			fis.close();
		}
	}

	public static void saveViewConfigs() throws Exception {
		if (GVDql.viewConfigs == null) {
			return;
		}
		File f = new File(getAbsolutePath(GCDql.FILE_VIEW));
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		try {
			out.writeObject(GVDql.viewConfigs);
		} finally {
			out.close();
		}
	}

	/**
	 * Chooses files to open, starting in the last directory.
	 */
	public static File[] dialogSelectFiles(Component parent, String exts) {
		return dialogSelectFiles(parent, exts, GV.lastDirectory, null, null);
	}

	/**
	 * Chooses a file, starting at the file chosen before when there is one.
	 * 
	 * @param isSave
	 *            a save dialog instead of an open dialog
	 */
	public static File dialogSelectFile(Component parent, String exts, boolean isSave, String oldFileName) {
		String dir = GV.lastDirectory;
		String name = null;
		if (StringUtils.isValidString(oldFileName)) {
			File old = new File(getAbsolutePath(oldFileName));
			if (old.getParentFile() != null && old.getParentFile().isDirectory()) {
				dir = old.getParentFile().getAbsolutePath();
			}
			name = old.getName();
		}
		if (isSave) {
			return dialogSelectFile(parent, exts, dir, mm.getMessage("public.save"), name == null ? "" : name);
		}
		return dialogSelectFile(parent, exts, dir, null, null);
	}

	/**
	 * Keeps the size of a sheet as it is closed, when the option keeps window sizes.
	 */
	public static void setWindowDimension(JInternalFrame sheet) {
		if (ConfigOptions.bWindowSize.booleanValue()) {
			saveWindowSize(sheet);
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
