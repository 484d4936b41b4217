// Stand-in for the missing IDE framework: the IDE options, kept as public static fields and saved in the OPTIONS node of the user settings file.
package com.quatafen.ide.common;

import com.quatafen.common.StringUtils;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ConfigOptions {
	public static Boolean bIdeConsole = Boolean.TRUE;
	public static Boolean bAutoOpen = Boolean.FALSE;
	public static Boolean bAutoBackup = Boolean.TRUE;
	public static Boolean bLogException = Boolean.FALSE;
	public static Boolean bWindowSize = Boolean.FALSE;
	public static Boolean bViewWinList = Boolean.TRUE;
	public static Boolean bShowDBStruct = Boolean.TRUE;
	public static Boolean bFuncNotice = Boolean.TRUE;
	public static Boolean bNoticeExpiration = Boolean.TRUE;
	public static Boolean bSNPrompt = Boolean.TRUE;
	public static Boolean bLoadMathExtlib = Boolean.FALSE;
	public static Boolean bAutoExcelServer = Boolean.FALSE;
	public static Boolean bExcelXllType = Boolean.TRUE;
	public static Byte iLookAndFeel = new Byte(LookAndFeelManager.LNF_NIMBUS);
	/** Font size of the main window (12 by default). */
	public static Integer iColCount = new Integer(12);
	/** Rows of a page in the data sheets. */
	public static Integer iRowCount = new Integer(100);
	public static Short iFontSize = new Short((short) 12);
	public static Float fRowHeight = new Float(20f);
	public static Color iConstBColor = new Color(255, 255, 230);
	public static Color iValueBColor = new Color(240, 240, 240);
	public static Color iValueFColor = new Color(0, 0, 128);
	public static String sFileTip = null;
	public static String sQvsConfigFile = null;
	public static String sLogFileName = null;
	public static String sMainPath = null;

	public static void save() throws Throwable {
		save(true, true);
	}

	/**
	 * Writes every option to the OPTIONS node; the flags are the callers' (log level, look and
	 * feel) and change nothing here.
	 */
	public static void save(boolean setLogLevel, boolean setLNF) throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		String old = cf.getConfigNode();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		for (Field f : options()) {
			Object v = f.get(null);
			if (v instanceof Color) {
				v = Integer.toString(((Color) v).getRGB());
			}
			cf.setAttrValue(f.getName(), v == null ? "" : v);
		}
		cf.setConfigNode(old);
		cf.save();
	}

	public static void load() throws Throwable {
		load2(true, true);
	}

	/**
	 * Reads every option from the OPTIONS node; a missing or unreadable value keeps the default.
	 */
	public static void load2(boolean setLogLevel, boolean setLNF) throws Throwable {
		ConfigFile cf = ConfigFile.getConfigFile();
		String old = cf.getConfigNode();
		cf.setConfigNode(ConfigFile.NODE_OPTIONS);
		for (Field f : options()) {
			String val = cf.getAttrValue(f.getName());
			if (!StringUtils.isValidString(val)) {
				continue;
			}
			try {
				Class<?> t = f.getType();
				Object v;
				if (t == Boolean.class) {
					v = Boolean.valueOf(val);
				} else if (t == Integer.class) {
					v = Integer.valueOf(val);
				} else if (t == Short.class) {
					v = Short.valueOf(val);
				} else if (t == Byte.class) {
					v = Byte.valueOf(val);
				} else if (t == Float.class) {
					v = Float.valueOf(val);
				} else if (t == Color.class) {
					v = new Color(Integer.parseInt(val), true);
				} else {
					v = val;
				}
				f.set(null, v);
			} catch (Exception e) {
				// keeps the default
			}
		}
		cf.setConfigNode(old);
	}

	/**
	 * Applies the options that take effect at once: the log level and log type of GV.config.
	 */
	public static void applyOptions(boolean setLogLevel) {
		if (GV.config == null) {
			return;
		}
		if (setLogLevel) {
			com.quatafen.common.Logger.setLevel(GV.config.getLogLevel());
		}
		if (StringUtils.isValidString(GV.config.getLogType())) {
			com.quatafen.common.Logger.setLogType(GV.config.getLogType());
		}
	}

	/** Codes of the log types offered in the options dialogs. */
	public static java.util.Vector<String> codeLogTypes() {
		java.util.Vector<String> v = new java.util.Vector<String>();
		v.add("default");
		v.add("console");
		return v;
	}

	/** Display names of codeLogTypes(). */
	public static java.util.Vector<String> dispLogTypes() {
		java.util.Vector<String> v = new java.util.Vector<String>();
		v.add("Default");
		v.add("Console");
		return v;
	}

	private static Field[] options() {
		java.util.ArrayList<Field> list = new java.util.ArrayList<Field>();
		for (Field f : ConfigOptions.class.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && Modifier.isPublic(m) && !Modifier.isFinal(m)) {
				list.add(f);
			}
		}
		return list.toArray(new Field[list.size()]);
	}
}
