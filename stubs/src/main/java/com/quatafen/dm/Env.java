// Stand-in for the missing calculation engine: process-wide settings (main path, charset,
// parallel numbers, database session factories, global variables).
package com.quatafen.dm;

import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;

import com.quatafen.common.ISessionFactory;

public class Env {
	private static String mainPath;
	private static String defaultCharsetName = "UTF-8";
	private static int parallelNum = 1;
	private static int cursorParallelNum = 1;
	private static final HashMap<String, ISessionFactory> dbFactories = new HashMap<String, ISessionFactory>();
	private static final ParamList globals = new ParamList();

	public static String getMainPath() {
		return mainPath;
	}

	public static void setMainPath(String path) {
		mainPath = path;
	}

	public static String getDefaultCharsetName() {
		return defaultCharsetName;
	}

	public static void setDefaultChartsetName(String name) {
		defaultCharsetName = name;
	}

	public static Collator getCollator() {
		return Collator.getInstance(Locale.getDefault());
	}

	public static int getParallelNum() {
		return parallelNum;
	}

	public static void setParallelNum(int num) {
		parallelNum = num;
	}

	public static int getCursorParallelNum() {
		return cursorParallelNum;
	}

	public static int getDefaultHashCapacity() {
		return 204047;
	}

	public static int getMaxHashCapacity() {
		return 100000007;
	}

	public static ISessionFactory getDBSessionFactory(String name) {
		synchronized (dbFactories) {
			return dbFactories.get(name);
		}
	}

	public static void setDBSessionFactory(String name, ISessionFactory factory) {
		synchronized (dbFactories) {
			if (factory == null) {
				dbFactories.remove(name);
			} else {
				dbFactories.put(name, factory);
			}
		}
	}

	public static Param getParam(String name) {
		synchronized (globals) {
			return globals.get(name);
		}
	}

	/** Sets a global variable. */
	public static void setParamValue(String name, Object value) {
		synchronized (globals) {
			Param p = globals.get(name);
			if (p == null) {
				globals.add(new Param(name, Param.VAR, value));
			} else {
				p.setValue(value);
			}
		}
	}
}
