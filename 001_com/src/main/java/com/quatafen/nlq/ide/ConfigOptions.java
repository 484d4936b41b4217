/*
 * Moves the option fields to and from the user config file through the options map. putOptions
 * copies the current field values into the map, whose keys also list the attributes that load
 * reads. save refreshes the map and writes each entry under the OPTIONS node; load reads each key
 * back into its field and then refreshes the map. Both switch the shared ConfigFile instance to
 * the OPTIONS node, and both can then apply sLogLevel to the Logger.
 */
package com.quatafen.nlq.ide;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Options of the lexicon editor, kept as public static fields and saved to the OPTIONS node of
 * the user config file. The first letter of each name tells how its text value is read back: b
 * for Boolean, i for a number, s for a string.
 */
public class ConfigOptions {
	private static ConfigFile cf = null;

	/**
	 * The keys never change after the static block, and an option whose field is null still has a
	 * key, so load still looks it up.
	 */
	static HashMap<String, Object> options = new HashMap<String, Object>();

	public static Boolean bIdeConsole = Boolean.TRUE;
	public static Boolean bAutoOpen = Boolean.FALSE;
	public static Boolean bAutoConnect = Boolean.FALSE;
	public static Boolean bAutoBackup = Boolean.TRUE;
	public static Boolean bLogException = Boolean.FALSE;
	public static Boolean bWindowSize = Boolean.FALSE;
	public static Boolean bViewWinList = Boolean.TRUE;
	public static Boolean bCheckValid = Boolean.TRUE;
	public static Boolean bTrimName = Boolean.FALSE;
	public static Boolean bCheckLicense = Boolean.TRUE;
	public static Boolean bNoticeExpiration = Boolean.TRUE;
	public static Boolean bLmdUpdate = Boolean.FALSE;
	public static Byte iLookAndFeel = new Byte(LookAndFeelManager.LNF_NIMBUS);
	public static Byte iLocale = null;
	public static Integer iConsoleLocation = new Integer(-1);
	public static String sLogFileName = "log/nlq.log";
	public static String sLogLevel = null;
	public static String sLicenseFile = null;

	private static void putOptions() {
		options.put("bIdeConsole", bIdeConsole);
		options.put("bAutoOpen", bAutoOpen);
		options.put("bAutoConnect", bAutoConnect);
		options.put("bAutoBackup", bAutoBackup);
		options.put("bLogException", bLogException);
		options.put("bWindowSize", bWindowSize);
		options.put("bViewWinList", bViewWinList);
		options.put("bCheckValid", bCheckValid);
		options.put("bTrimName", bTrimName);
		options.put("bCheckLicense", bCheckLicense);
		options.put("bNoticeExpiration", bNoticeExpiration);
		options.put("bLmdUpdate", bLmdUpdate);
		options.put("iLookAndFeel", iLookAndFeel);
		options.put("iLocale", iLocale);
		options.put("iConsoleLocation", iConsoleLocation);
		options.put("sLogFileName", sLogFileName);
		options.put("sLogLevel", sLogLevel);
		options.put("sLicenseFile", sLicenseFile);
	}

	static {
		// Filling the map in the static block gives the first load its keys before any save.
		putOptions();
	}

	public static boolean save() throws Throwable {
		return save(true);
	}

	public static boolean save(boolean setLogLevel) throws Throwable {
		// Refreshing first makes the map hold the current field values rather than those of the
		// last load or save.
		putOptions();
		cf = ConfigFile.getConfigFile();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator<String> it = options.keySet().iterator();
		while (it.hasNext()) {
			String option = it.next();
			// setAttrValue skips null values, so options such as iLocale or sLogLevel are not
			// written while they are null, and any value already in the file stays.
			cf.setAttrValue(option, options.get(option));
		}
		cf.save();
		// The level is applied only when one is set; a null or empty sLogLevel leaves the Logger
		// as it is.
		if (setLogLevel && StringUtils.isValidString(sLogLevel)) {
			Logger.setLevel(sLogLevel);
		}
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
		// The node is set on the shared ConfigFile instance, so other users of that instance also
		// see the OPTIONS node afterwards.
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		Iterator<String> it = options.keySet().iterator();
		while (it.hasNext()) {
			loadOption(it.next());
		}
		// Keeps the map in step with the fields just loaded.
		putOptions();
		if (setLogLevel && StringUtils.isValidString(sLogLevel)) {
			Logger.setLevel(sLogLevel);
		}
	}

	private static void loadOption(String option) {
		String val = cf.getAttrValue(option);
		// getAttrValue gives an empty string when the read fails, and this check treats that like
		// a missing value.
		if (!StringUtils.isValidString(val))
			return;
		// The first letter of the name picks the conversion; names not matched below are ignored.
		char type = option.charAt(0);
		if (type == 'b') {
			// Boolean.valueOf yields true only for the text true, in any case, so any other text
			// sets the option to false.
			Boolean b = Boolean.valueOf(val);
			if (option.equals("bIdeConsole")) {
				bIdeConsole = b;
			} else if (option.equals("bAutoOpen")) {
				bAutoOpen = b;
			} else if (option.equals("bAutoConnect")) {
				bAutoConnect = b;
			} else if (option.equals("bAutoBackup")) {
				bAutoBackup = b;
			} else if (option.equals("bLogException")) {
				bLogException = b;
			} else if (option.equals("bWindowSize")) {
				bWindowSize = b;
			} else if (option.equals("bViewWinList")) {
				bViewWinList = b;
			} else if (option.equals("bCheckValid")) {
				bCheckValid = b;
			} else if (option.equals("bTrimName")) {
				bTrimName = b;
			} else if (option.equals("bCheckLicense")) {
				bCheckLicense = b;
			} else if (option.equals("bNoticeExpiration")) {
				bNoticeExpiration = b;
			} else if (option.equals("bLmdUpdate")) {
				bLmdUpdate = b;
			}
		} else if (type == 'i') {
			// A value that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException, which ends load. byteValue keeps only the low eight bits, so
			// 300 becomes 44.
			Integer i = Integer.valueOf(val);
			if (option.equals("iLookAndFeel")) {
				iLookAndFeel = new Byte(i.byteValue());
			} else if (option.equals("iLocale")) {
				iLocale = new Byte(i.byteValue());
			} else if (option.equals("iConsoleLocation")) {
				iConsoleLocation = i;
			}
		} else {
			if (option.equals("sLogFileName")) {
				sLogFileName = val;
			} else if (option.equals("sLogLevel")) {
				sLogLevel = val;
			} else if (option.equals("sLicenseFile")) {
				sLicenseFile = val;
			}
		}
	}

	/**
	 * Names of the log levels, for the level drop-down of the options dialog.
	 */
	public static Vector<String> dispLevels() {
		Vector<String> levels = new Vector<String>();
		// A null list from the Logger gives an empty vector rather than null.
		String[] names = Logger.listLevelNames();
		if (names != null) {
			for (String n : names) {
				levels.add(n);
			}
		}
		return levels;
	}
}
