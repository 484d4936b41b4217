// Stand-in for the missing calculation engine: reads and writes the application settings file
// (the stand-in keeps it as a java.util.Properties XML file) and applies it to the environment.
package com.quatafen.app.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.quatafen.common.DBConfig;
import com.quatafen.common.IOUtils;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;

public class ConfigUtil {
	private static final String SEP = ";";

	/** Absolute path of path, relative paths resolved against home. */
	public static String getPath(String home, String path) {
		return IOUtils.getPath(home, path);
	}

	/** Opens a file given relative to home (or absolute). */
	public static InputStream getInputStream(String home, String file) throws FileNotFoundException {
		return new FileInputStream(getPath(home, file));
	}

	/** Reads the settings file and applies it to the environment. */
	public static BrirotecConfig load(String path) throws Exception {
		return load(path, true, true);
	}

	/**
	 * @param setEnv apply paths, parallel numbers and data sources to the environment
	 * @param setLog apply the log level
	 */
	public static BrirotecConfig load(String path, boolean setEnv, boolean setLog) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return load(in, setEnv, setLog);
		} finally {
			in.close();
		}
	}

	public static BrirotecConfig load(InputStream in) throws Exception {
		return load(in, true, true);
	}

	public static BrirotecConfig load(InputStream in, boolean setEnv, boolean setLog) throws Exception {
		Properties p = new Properties();
		p.loadFromXML(in);
		BrirotecConfig c = new BrirotecConfig();
		c.setMainPath(p.getProperty("mainPath"));
		c.setTempPath(p.getProperty("tempPath"));
		c.setLogLevel(p.getProperty("logLevel"));
		c.setLogType(p.getProperty("logType"));
		c.setLogFileName(p.getProperty("logFileName"));
		c.setParallelNum(p.getProperty("parallelNum"));
		c.setCursorParallelNum(p.getProperty("cursorParallelNum"));
		c.setCharSet(p.getProperty("charSet"));
		c.setDateFormat(p.getProperty("dateFormat"));
		c.setTimeFormat(p.getProperty("timeFormat"));
		c.setDateTimeFormat(p.getProperty("dateTimeFormat"));
		c.setRalbetixSerialNo(p.getProperty("serialNo"));
		c.setExtLibsPath(p.getProperty("extLibsPath"));
		c.setSplPathList(items(p, "splPathList"));
		c.setImportLibs(split(p.getProperty("importLibs")));
		c.setAutoConnectList(split(p.getProperty("autoConnectList")));
		List<DBConfig> dbs = new ArrayList<DBConfig>();
		for (String name : split(p.getProperty("dbList"))) {
			String pre = "db." + name + ".";
			dbs.add(new DBConfig(name, p.getProperty(pre + "driver"), p.getProperty(pre + "url"),
					p.getProperty(pre + "user"), p.getProperty(pre + "password")));
		}
		c.setDBList(dbs);
		Properties sp = new Properties();
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("server.")) {
				sp.setProperty(key.substring(7), p.getProperty(key));
			}
		}
		c.setServerProperties(sp);
		if (setEnv) {
			setEnv(c);
		}
		if (setLog && StringUtils.isValidString(c.getLogLevel())) {
			Logger.setLevel(c.getLogLevel());
		}
		return c;
	}

	/** Applies main path, parallel number and data sources of the settings to the environment. */
	public static void setEnv(BrirotecConfig c) {
		if (StringUtils.isValidString(c.getMainPath())) {
			Env.setMainPath(c.getMainPath());
		}
		if (StringUtils.isValidString(c.getParallelNum())) {
			try {
				Env.setParallelNum(Integer.parseInt(c.getParallelNum().trim()));
			} catch (NumberFormatException e) {
				Logger.warn("parallelNum: " + c.getParallelNum());
			}
		}
		for (DBConfig db : c.getDBList()) {
			try {
				Env.setDBSessionFactory(db.getName(), db.createSessionFactory());
			} catch (Exception e) {
				Logger.error("Data source " + db.getName() + ": " + e.getMessage());
			}
		}
	}

	public static void write(String path, BrirotecConfig c) throws IOException {
		Properties p = new Properties();
		put(p, "mainPath", c.getMainPath());
		put(p, "tempPath", c.getTempPath());
		put(p, "logLevel", c.getLogLevel());
		put(p, "logType", c.getLogType());
		put(p, "logFileName", c.getLogFileName());
		put(p, "parallelNum", c.getParallelNum());
		put(p, "cursorParallelNum", c.getCursorParallelNum());
		put(p, "charSet", c.getCharSet());
		put(p, "dateFormat", c.getDateFormat());
		put(p, "timeFormat", c.getTimeFormat());
		put(p, "dateTimeFormat", c.getDateTimeFormat());
		put(p, "serialNo", c.getRalbetixSerialNo());
		put(p, "extLibsPath", c.getExtLibsPath());
		putItems(p, "splPathList", c.getSplPathList());
		put(p, "importLibs", join(c.getImportLibs()));
		put(p, "autoConnectList", join(c.getAutoConnectList()));
		List<String> names = new ArrayList<String>();
		for (DBConfig db : c.getDBList()) {
			names.add(db.getName());
			String pre = "db." + db.getName() + ".";
			put(p, pre + "driver", db.getDriver());
			put(p, pre + "url", db.getUrl());
			put(p, pre + "user", db.getUser());
			put(p, pre + "password", db.getPassword());
		}
		put(p, "dbList", join(names));
		for (String key : c.getServerProperties().stringPropertyNames()) {
			p.setProperty("server." + key, c.getServerProperties().getProperty(key));
		}
		File f = new File(path);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		OutputStream os = new FileOutputStream(f);
		try {
			p.storeToXML(os, null, "UTF-8");
		} finally {
			os.close();
		}
	}

	// The items of a list that may hold the separator themselves (the command window keeps its
	// history as "directory;command") go one to a key: name.1, name.2 ...
	private static List<String> items(Properties p, String name) {
		List<String> list = split(p.getProperty(name));
		for (int i = 1; p.getProperty(name + "." + i) != null; i++) {
			list.add(p.getProperty(name + "." + i));
		}
		return list;
	}

	private static void putItems(Properties p, String name, List<String> list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				p.setProperty(name + "." + (i + 1), list.get(i));
			}
		}
	}

	private static void put(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

	private static List<String> split(String s) {
		List<String> list = new ArrayList<String>();
		if (s == null) {
			return list;
		}
		for (String x : s.split(SEP)) {
			if (x.trim().length() > 0) {
				list.add(x.trim());
			}
		}
		return list;
	}

	private static String join(List<String> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(SEP);
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
