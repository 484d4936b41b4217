/*
 * Reads and writes an XML user configuration whose root is BRIROTEC, with one XMLFile per
 * instance. getConfigFile hands out a single cached instance for the user file. It loads that
 * file, or builds a skeleton file when the file is missing or fails to parse. setFileName clears
 * the cache so the next call uses the new path. getSystemConfigFile returns a fresh, uncached
 * instance for the language-specific system file. Recent files and connections are stored as
 * numbered attributes that the load methods turn into menu items. setAttrValue and
 * storeRecentFiles never call save() themselves, while storeRecentConnections does.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.XMLFile;

import java.io.File;
import java.io.InputStream;

import javax.swing.JMenuItem;

/**
 * 用户配置文件处理类
 *
 */
public class ConfigFile {
	// class variables
	public static String NODE_OPTIONS = "OPTIONS";
	// instance variables
	XMLFile xmlFile = null;
	/**
	 * Node under BRIROTEC that getAttrValue and setAttrValue read and write; setConfigNode stores
	 * it upper-cased.
	 */
	String configNode = "CONFIG";
	/**
	 * Cached result of getConfigFile; it is null until the first call and again after setFileName.
	 */
	private static ConfigFile instance = null;

	/**
	 * @param x
	 *            xmlfile.
	 */
	private ConfigFile(XMLFile x) {
		xmlFile = x;
	}

	/**
	 * @return Returns the xmlfile.
	 */
	public XMLFile xmlFile() {
		return xmlFile;
	}

	/**
	 * Path set by setFileName; when StringUtils rejects it, FILE_PATH falls back to the default
	 * user file.
	 */
	private static String fileName = null;

	// attribute names

	public static final String PATH_ROOT = "BRIROTEC";
	public static final String NODE_DATASOURCE = "DATASOURCE";
	public static final String PATH_DATASOURCE = PATH_ROOT + "/"
			+ NODE_DATASOURCE;

	public static final String PATH_DATASETTYPE = PATH_ROOT + "/DATASETTYPE";
	public static final String RECENTFILES = "RECENTFILES";
	public static final String RECENTCONNECTIONS = "RECENTCONNECTIONS";

	public static void setFileName(String absoluteFileName) {
		fileName = absoluteFileName;
		// Dropping the cached instance makes the next getConfigFile load from the new path instead
		// of returning the old file.
		instance = null;
	}

	/**
	 * 用户配置文件的绝对路径名
	 */
	public static String FILE_PATH() {
		if (StringUtils.isValidString(fileName))
			return fileName;
		return GMDql.getAbsolutePath("config/dqluserconfig.xml");
	}

	private static String getSystemConfigFileName() {
		// The language suffix goes between the base name and the .xml extension, giving a path
		// relative to the install directory.
		return "config/dqlsystemconfig"
				+ GMDql.getLanguageSuffix() + "." + "xml";
	}

	/**
	 * 读取应用程序安装目录下的系统配置文件，不存在时从类路径读取
	 * 
	 * @return ConfigFile
	 */
	public static ConfigFile getSystemConfigFile() {
		String file = getSystemConfigFileName();
		try {
			String filePath = GMDql.getAbsolutePath(file);
			File f = new File(filePath);
			if (f.exists()) {
				XMLFile x = new XMLFile(filePath);
				return new ConfigFile(x);
			} else {
				// Throwing here sends the missing-file case into the same classpath fallback used
				// when parsing the installed file fails.
				throw new Exception();
			}
		} catch (Throwable x) {
			// A resource name without a leading slash resolves against XMLFile's package; a null
			// stream or a failed parse yields null, so callers must handle a missing system
			// configuration.
			InputStream is = XMLFile.class.getResourceAsStream(file);
			try {
				if (is != null) {
					return new ConfigFile(new XMLFile(is));
				} else {
					return null;
				}
			} catch (Throwable t) {
				return null;
			}
		}
	}

	/**
	 * Writes a new file at fileName with empty RECENTFILES, PARAM and FUNCTIONS/Normal elements
	 * under the root, saves it and wraps it; any failure propagates to getConfigFile's caller.
	 */
	private static ConfigFile createConfigFile(String fileName)
			throws Throwable {
		// create an empty XML file.
		XMLFile file = XMLFile.newXML(fileName, PATH_ROOT);

		file.newElement(PATH_ROOT, RECENTFILES);
		file.newElement(PATH_ROOT, "PARAM");
		file.newElement(PATH_ROOT, "FUNCTIONS");
		file.newElement(PATH_ROOT + "//FUNCTIONS", "Normal");
		file.save();

		return new ConfigFile(file);
	}

	/**
	 * Load recent files of data model to menuItem
	 */
	public void loadRecentFiles(JMenuItem[] items) {
		String sTmp = "";
		String name = "";
		// items must hold at least RECENT_MENU_COUNT (20) slots; attributes f0 to f19 fill them in
		// order and an empty name hides its item.
		for (int i = 0; i < GCDql.RECENT_MENU_COUNT; i++) {
			sTmp = "f" + i;
			// Recent files live under BRIROTEC/dm, unlike recent connections, which sit directly
			// under BRIROTEC.
			name = xmlFile.getAttribute("BRIROTEC/dm/" + RECENTFILES + "/"
					+ sTmp);
			items[i] = new JMenuItem(name);
			if (name.equals(""))
				items[i].setVisible(false);
		}
	}

	/**
	 * Load recent connections of data model to menuItem
	 */
	public void loadRecentConnection(JMenuItem[] items) {
		String sTmp = "";
		String name = "";
		// Connections use a fixed five slots, c0 to c4, so items needs length five or more.
		for (int i = 0; i < 5; i++) {
			sTmp = "c" + i;
			name = xmlFile.getAttribute("BRIROTEC/" + RECENTCONNECTIONS + "/"
					+ sTmp);
			items[i] = new JMenuItem(name);
			if (name.equals(""))
				items[i].setVisible(false);
		}
	}

	/**
	 * Writes the recent files where loadRecentFiles reads them.
	 */
	public void storeRecentFiles(JMenuItem[] items) throws Exception {
		String path = "BRIROTEC/dm/" + RECENTFILES;
		if (!xmlFile.isPathExists("BRIROTEC/dm")) {
			xmlFile.newElement(PATH_ROOT, "dm");
		}
		if (!xmlFile.isPathExists(path)) {
			xmlFile.newElement("BRIROTEC/dm", RECENTFILES);
		}
		// Stops at the shorter of the array and RECENT_MENU_COUNT; a null item is stored as an
		// empty string so loadRecentFiles hides that slot.
		for (int i = 0; i < GCDql.RECENT_MENU_COUNT && i < items.length; i++) {
			xmlFile.setAttribute(path + "/f" + i, items[i] == null ? "" : items[i].getText());
		}
	}

	/**
	 * Writes the recent connections where loadRecentConnection reads them.
	 */
	public void storeRecentConnections(JMenuItem[] items) throws Exception {
		String path = PATH_ROOT + "/" + RECENTCONNECTIONS;
		if (!xmlFile.isPathExists(path)) {
			xmlFile.newElement(PATH_ROOT, RECENTCONNECTIONS);
		}
		for (int i = 0; i < 5 && i < items.length; i++) {
			xmlFile.setAttribute(path + "/c" + i, items[i] == null ? "" : items[i].getText());
		}
		xmlFile.save();
	}

	/**
	 * 根据用户配置文件创建ConfigFile对象
	 * @return ConfigFile
	 */
	public static ConfigFile getConfigFile() throws Throwable {
		// Later calls return this cached object, so edits to the file on disk are not reread until
		// setFileName clears it.
		if (instance != null)
			return instance;
		XMLFile xmlFile = null;
		File f = new File(FILE_PATH());
		try {
			// A missing path and a directory both lead to a new skeleton file.
			if (!f.isFile()) {
				instance = createConfigFile(FILE_PATH());
				return instance;
			}
			xmlFile = new XMLFile(FILE_PATH());
		} catch (Throwable err) {
			System.out.println(FILE_PATH() + " is damaged because of :");
			System.out.println(err);
			instance = createConfigFile(FILE_PATH());
			return instance;
		}
		instance = new ConfigFile(xmlFile);
		return instance;
	}

	/**
	 * 设置读写属性时所用的配置节点名
	 * @param node String
	 */
	public void setConfigNode(String node) {
		// Upper-casing means setConfigNode("options") targets BRIROTEC/OPTIONS, the name held in
		// NODE_OPTIONS.
		configNode = node.toUpperCase();
	}

	public String getConfigNode() {
		return configNode;
	}

	/**
	 * 保存配置文件属性值
	 * @param attr
	 * @param val 对应属性值
	 */
	public void setAttrValue(String attr, Object val) {

		// A null value is ignored and leaves any stored value in place; the config node is created
		// on first write, and errors are printed rather than thrown.
		if (val == null)
			return;
		try {
			if (!xmlFile.isPathExists(PATH_ROOT + "/" + configNode))
				xmlFile.newElement(PATH_ROOT, configNode);
			xmlFile.setAttribute(PATH_ROOT + "/" + configNode + "/" + attr,
					val.toString());
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * 备份用户配置文件
	 */
	public static void backup() {
		File f = new File(FILE_PATH());
		File fb = new File(FILE_PATH() + ".bak");
		// Any older backup is deleted first so the rename can take the .bak name; the cached
		// instance keeps its own XMLFile.
		fb.delete();
		f.renameTo(fb);
	}

	/**
	 * 保存配置文件中属性值
	 */
	public void save() throws Exception {
		xmlFile.save();
	}

	/**
	 * 获取配置文件属性值
	 * @param attr
	 * @return 属性值字符串
	 */
	public String getAttrValue(String attr) {
		String value = "";

		// Any Throwable from the lookup is swallowed, leaving the empty-string default as the
		// result.
		try {
			value = xmlFile.getAttribute(PATH_ROOT + "/" + configNode + "/"
					+ attr);
		} catch (Throwable x) {
		}
		return value;
	}
}
