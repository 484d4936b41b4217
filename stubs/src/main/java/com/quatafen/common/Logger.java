// Stand-in for the missing calculation engine: logging to standard error by level.
package com.quatafen.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class Logger {
	public static final String OFF = "OFF";
	public static final String SEVERE = "SEVERE";
	public static final String WARNING = "WARNING";
	public static final String INFO = "INFO";
	public static final String DEBUG = "DEBUG";

	private static final String[] LEVEL_NAMES = { OFF, SEVERE, WARNING, INFO, DEBUG };
	private static int level = 3; // INFO
	private static String logType = "console";

	public static String[] listLevelNames() {
		return LEVEL_NAMES.clone();
	}

	public static int getLevel() {
		return level;
	}

	public static String getLevelName(int lvl) {
		if (lvl < 0 || lvl >= LEVEL_NAMES.length) {
			return null;
		}
		return LEVEL_NAMES[lvl];
	}

	public static void setLevel(String name) {
		if (name == null) {
			return;
		}
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equalsIgnoreCase(name.trim())) {
				level = i;
				return;
			}
		}
	}

	public static String getLogType() {
		return logType;
	}

	public static void setLogType(String type) {
		logType = type;
	}

	/** Reads "level" (a level name) from the properties. */
	public static void setPropertyConfig(Properties p) {
		if (p == null) {
			return;
		}
		String lv = p.getProperty("level");
		if (lv == null) {
			lv = p.getProperty("Level");
		}
		setLevel(lv);
	}

	public static boolean isDebugLevel() {
		return level >= 4;
	}

	public static void severe(Object msg) {
		log(1, msg);
	}

	public static void error(Object msg) {
		log(1, msg);
	}

	public static void warning(Object msg) {
		log(2, msg);
	}

	public static void warn(Object msg) {
		log(2, msg);
	}

	public static void info(Object msg) {
		log(3, msg);
	}

	public static void debug(Object msg) {
		log(4, msg);
	}

	public static void error(Object msg, Throwable t) {
		log(1, msg);
		log(1, t);
	}

	private static void log(int lvl, Object msg) {
		if (lvl > level) {
			return;
		}
		String text;
		if (msg instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) msg).printStackTrace(new PrintWriter(sw));
			text = sw.toString();
		} else {
			text = String.valueOf(msg);
		}
		String line = "[" + LEVEL_NAMES[lvl] + "] " + text;
		System.err.println(line);
		QuatafenLogger.publish(line);
	}
}
