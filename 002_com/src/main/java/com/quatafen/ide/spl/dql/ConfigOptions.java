/*
 * Keeps the designer's options in public static fields and mirrors them in a name-to-value map
 * that drives saving and loading of the OPTIONS node of the config file. save copies the fields
 * into the map and writes each entry as an attribute. load reads the attribute of each map key
 * back into its field, then refreshes the map. Because the map's keys decide which options are
 * read and written, a new option needs a field, a put in putOptions and a branch in loadOption.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Options of the DQL designer, kept as public static fields and saved to the OPTIONS node of the
 * user config file. The first letter of each name tells how its text value is read back: b for
 * Boolean, i for a number, s for a string.
 */
public class ConfigOptions {
	/**
	 * Config file of the last save or load; loadOption reads through it, so it must be set before
	 * loadOption runs.
	 */
	private static ConfigFile cf = null;

	/**
	 * Option name to current value; its key set is the list of options that save and load handle.
	 */
	static HashMap<String, Object> options = new HashMap<String, Object>();

	public static Boolean bIdeConsole = Boolean.TRUE;
	public static Boolean bAutoOpen = Boolean.FALSE;
	public static Boolean bAutoBackup = Boolean.TRUE;
	public static Boolean bLogException = Boolean.FALSE;
	public static Boolean bWindowSize = Boolean.FALSE;
	public static Boolean bViewWinList = Boolean.TRUE;
	public static Boolean bTrimName = Boolean.FALSE;
	public static Boolean bAutoViewError = Boolean.TRUE;
	public static Boolean bViewError = Boolean.FALSE;
	public static Boolean bFileTreeDemo = Boolean.FALSE;
	public static Boolean bNoticeExpiration = Boolean.TRUE;
	public static Byte iLookAndFeel = new Byte(LookAndFeelManager.LNF_NIMBUS);
	public static Integer iConsoleLocation = new Integer(-1);
	public static Integer iLeftTab = new Integer(0);
	public static String sLogFileName = "log/dql.log";
	public static String sFileTreeExpand = null;

	/**
	 * Fields get new objects on assignment rather than being changed, so the map holds stale
	 * values until this runs again; save and load both call it.
	 */
	private static void putOptions() {
		options.put("bIdeConsole", bIdeConsole);
		options.put("bAutoOpen", bAutoOpen);
		options.put("bAutoBackup", bAutoBackup);
		options.put("bLogException", bLogException);
		options.put("bWindowSize", bWindowSize);
		options.put("bViewWinList", bViewWinList);
		options.put("bTrimName", bTrimName);
		options.put("bAutoViewError", bAutoViewError);
		options.put("bViewError", bViewError);
		options.put("bFileTreeDemo", bFileTreeDemo);
		options.put("bNoticeExpiration", bNoticeExpiration);
		options.put("iLookAndFeel", iLookAndFeel);
		options.put("iConsoleLocation", iConsoleLocation);
		options.put("iLeftTab", iLeftTab);
		options.put("sLogFileName", sLogFileName);
		options.put("sFileTreeExpand", sFileTreeExpand);
	}

	static {
		// Fills the map at class load, so load has keys to iterate even before any save.
		putOptions();
	}

	public static boolean save() throws Throwable {
		return save(true);
	}

	public static boolean save(boolean setLogLevel) throws Throwable {
		// Without this, a field changed since the last load would be written with its old value.
		putOptions();
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator<String> it = options.keySet().iterator();
		while (it.hasNext()) {
			String option = it.next();
			cf.setAttrValue(option, options.get(option));
		}
		cf.save();
		return true;
	}

	public static void load() throws Throwable {
		load(true);
	}

	/**
	 * Reads every known option; a missing or empty value keeps the default.
	 */
	public static void load(boolean setLogLevel) throws Throwable {
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator<String> it = options.keySet().iterator();
		while (it.hasNext()) {
			loadOption(it.next());
		}
		// Brings the map in line with the values just read into the fields.
		putOptions();
	}

	private static void loadOption(String option) {
		String val = cf.getAttrValue(option);
		// A missing or empty attribute returns here, so the field keeps its current value.
		if (!StringUtils.isValidString(val)) {
			return;
		}
		// The first letter of the name chooses how the text is parsed.
		char type = option.charAt(0);
		if (type == 'i') {
			Integer intValue;
			try {
				intValue = Integer.valueOf(val);
			} catch (NumberFormatException e) {
				// Text that is not an integer keeps the current value.
				return;
			}
			if (option.equals("iLookAndFeel")) {
				// byteValue keeps only the low 8 bits, so a stored "300" becomes 44.
				iLookAndFeel = new Byte(intValue.byteValue());
			} else if (option.equals("iConsoleLocation")) {
				iConsoleLocation = intValue;
			} else if (option.equals("iLeftTab")) {
				iLeftTab = intValue;
			}
		} else if (type == 'b') {
			// Only "true" in any letter case gives TRUE; any other text, such as "yes" or "1",
			// reads as FALSE.
			Boolean boolValue = Boolean.valueOf(val);
			if (option.equals("bIdeConsole")) {
				bIdeConsole = boolValue;
			} else if (option.equals("bAutoOpen")) {
				bAutoOpen = boolValue;
			} else if (option.equals("bAutoBackup")) {
				bAutoBackup = boolValue;
			} else if (option.equals("bLogException")) {
				bLogException = boolValue;
			} else if (option.equals("bWindowSize")) {
				bWindowSize = boolValue;
			} else if (option.equals("bViewWinList")) {
				bViewWinList = boolValue;
			} else if (option.equals("bTrimName")) {
				bTrimName = boolValue;
			} else if (option.equals("bAutoViewError")) {
				bAutoViewError = boolValue;
			} else if (option.equals("bViewError")) {
				bViewError = boolValue;
			} else if (option.equals("bFileTreeDemo")) {
				bFileTreeDemo = boolValue;
			} else if (option.equals("bNoticeExpiration")) {
				bNoticeExpiration = boolValue;
			}
		} else if (type == 's') {
			if (option.equals("sLogFileName")) {
				sLogFileName = val;
			} else if (option.equals("sFileTreeExpand")) {
				sFileTreeExpand = val;
			}
		}
	}
}
