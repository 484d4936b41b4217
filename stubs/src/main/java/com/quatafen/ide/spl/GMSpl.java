// Stand-in for the missing IDE framework: helper methods of the script IDE (menu commands, names of new scripts, settings, logo).
package com.quatafen.ide.spl;

import com.quatafen.common.DBSession;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Table;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogMemory;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.ImageIcon;

public class GMSpl extends GM {
	private static int newCount = 1;

	/**
	 * Runs a command of the script IDE's menus: the commands of the main window, else those of
	 * the active sheet.
	 */
	public static void executeCmd(short cmdId) throws Exception {
		switch (cmdId) {
		case 5: // new
			((SPL) GV.appFrame).newSheet();
			return;
		case 10: { // open
			File f = dialogSelectFile(GV.appFrame, "\"" + GCSpl.FILE_SPLX + "," + GCSpl.FILE_SPL + "\"");
			if (f != null) {
				GV.appFrame.openSheetFile(f.getAbsolutePath());
			}
			return;
		}
		case 50: // save
			if (GV.appSheet != null) {
				GV.appSheet.save();
			}
			return;
		case 55: // save as
			if (GV.appSheet != null) {
				GV.appSheet.saveAs();
			}
			return;
		case 60: // save all
			for (javax.swing.JInternalFrame f : GV.appFrame.getAllSheets()) {
				if (f instanceof SheetSpl && ((SheetSpl) f).isDataChanged()) {
					((SheetSpl) f).save();
				}
			}
			return;
		case 310: // memory
			if (GV.dialogMemory == null) {
				GV.dialogMemory = new DialogMemory();
			}
			GV.dialogMemory.setVisible(true);
			return;
		}
		GV.appFrame.executeCmd(cmdId);
	}

	/**
	 * A name for a new script: p1.splx, p2.splx ... not yet open.
	 */
	public static String getNewName() {
		while (true) {
			String name = GCSpl.PRE_NEWPGM + (newCount++) + "." + GCSpl.FILE_SPLX;
			if (GV.appFrame == null || GV.appFrame.getSheet(name) == null) {
				return name;
			}
		}
	}

	/**
	 * A setting of the IDE: the system settings file first, then the options of the user
	 * settings; "" when it is not set.
	 */
	public static String getConfigValue(String key) {
		ConfigFile sys = ConfigFile.getSystemConfigFile();
		if (sys != null) {
			String v = sys.getAttrValue(key);
			if (StringUtils.isValidString(v)) {
				return v;
			}
		}
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String old = cf.getConfigNode();
			cf.setConfigNode(ConfigFile.NODE_OPTIONS);
			String v = cf.getAttrValue(key);
			cf.setConfigNode(old);
			return v;
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * The language of the screens is the one of the machine.
	 */
	public static void setOptionLocale() {
		java.util.Locale.setDefault(java.util.Locale.getDefault());
	}

	/**
	 * True when there are copied cells or text to paste.
	 */
	public static boolean canPaste() {
		if (GVSpl.cellSelection != null) {
			return true;
		}
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The tables of a database connection, as a table (schema, name, type).
	 */
	public static Table getDBTable(DBObject db) throws Exception {
		Table t = new Table(new String[] { "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE" });
		DBSession session = db.getDbSession();
		Object o = session == null ? null : session.getSession();
		if (!(o instanceof Connection)) {
			return t;
		}
		ResultSet rs = ((Connection) o).getMetaData().getTables(null, null, "%", null);
		try {
			while (rs.next()) {
				t.newLast(new Object[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
						rs.getString("TABLE_TYPE") });
			}
		} finally {
			rs.close();
		}
		return t;
	}

	public static ImageIcon getLogoImage(boolean isSmall) {
		return getImageIcon("/com/quatafen/ide/spl/resources/" + (isSmall ? "logo_small.png" : "logo.png"));
	}

	public static ImageIcon getLogoImage(java.awt.Component c, boolean isSmall) {
		return getLogoImage(isSmall);
	}
}
