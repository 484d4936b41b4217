/*
 * Keeps the user configuration in an XML file with a BRIROTEC root that holds recent files, recent
 * connections and named attribute nodes. getConfigFile caches one instance for the path from
 * FILE_PATH and creates the file when it is absent or fails to load; setFileName drops that cache.
 * Recent items are stored as attributes named by a prefix and an index, such as f0 or c3, under
 * RECENTFILES or RECENTCONNECTIONS. getAttrValue and setAttrValue work under the node chosen by
 * setConfigNode, and that choice stays on the shared instance for later callers. setAttrValue does
 * not call save itself.
 */
package com.quatafen.nlq.ide;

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
	public static String NODE_OPTIONS = "OPTIONS";

	public static final String PATH_ROOT = "BRIROTEC";
	public static final String RECENTFILES = "RECENTFILES";
	public static final String RECENTCONNECTIONS = "RECENTCONNECTIONS";

	/**
	 * Number of recent connections kept; MenuFactory moves only the first five.
	 */
	private static final int RECENT_CONN_COUNT = 5;

	private XMLFile xmlFile = null;

	/**
	 * Node under BRIROTEC that getAttrValue and setAttrValue read and write.
	 */
	private String configNode = "CONFIG";

	private static ConfigFile instance = null;

	private static String fileName = null;

	private ConfigFile(XMLFile x) {
		xmlFile = x;
	}

	public XMLFile xmlFile() {
		return xmlFile;
	}

	/**
	 * Changing the path drops the cached instance, so getConfigFile reads the new file.
	 */
	public static void setFileName(String absoluteFileName) {
		fileName = absoluteFileName;
		instance = null;
	}

	/**
	 * 用户配置文件的绝对路径名
	 */
	public static String FILE_PATH() {
		// A path set through setFileName takes precedence; otherwise the file lies under the
		// application path.
		if (StringUtils.isValidString(fileName))
			return fileName;
		return GMQuery.getAbsolutePath("config/nlquserconfig.xml");
	}

	private static String getSystemConfigFileName() {
		// The language suffix picks a per-language file, such as config/nlqsystemconfig_en.xml.
		return "config/nlqsystemconfig" + GMQuery.getLanguageSuffix() + ".xml";
	}

	/**
	 * 读取应用程序安装目录下的系统配置文件，不存在时从类路径读取，都没有时返回null
	 */
	public static ConfigFile getSystemConfigFile() {
		String file = getSystemConfigFileName();
		// A failure on the installed file is ignored so that the copy on the class path is tried
		// next; each call builds a new object and nothing is cached.
		try {
			File f = new File(GMQuery.getAbsolutePath(file));
			if (f.exists()) {
				return new ConfigFile(new XMLFile(f.getAbsolutePath()));
			}
		} catch (Throwable x) {
		}
		InputStream is = ConfigFile.class.getResourceAsStream("/" + file);
		try {
			if (is != null) {
				return new ConfigFile(new XMLFile(is));
			}
		} catch (Throwable t) {
		}
		return null;
	}

	private static ConfigFile createConfigFile(String fileName) throws Throwable {
		// A new file gets the root and both recent-item nodes and is saved at once, so later reads
		// find their paths.
		XMLFile file = XMLFile.newXML(fileName, PATH_ROOT);
		file.newElement(PATH_ROOT, RECENTFILES);
		file.newElement(PATH_ROOT, RECENTCONNECTIONS);
		file.save();
		return new ConfigFile(file);
	}

	/**
	 * 根据用户配置文件创建ConfigFile对象，文件不存在或损坏时新建
	 */
	public static ConfigFile getConfigFile() throws Throwable {
		if (instance != null)
			return instance;
		File f = new File(FILE_PATH());
		try {
			if (!f.isFile()) {
				instance = createConfigFile(FILE_PATH());
				return instance;
			}
			instance = new ConfigFile(new XMLFile(FILE_PATH()));
		} catch (Throwable err) {
			System.out.println(FILE_PATH() + " is damaged because of :");
			System.out.println(err);
			instance = createConfigFile(FILE_PATH());
		}
		return instance;
	}

	/**
	 * Fills every item slot from the recent files; empty names stay hidden.
	 */
	public void loadRecentFiles(JMenuItem[] items) {
		loadItems(items, items.length, RECENTFILES, "f");
	}

	public void loadRecentConnection(JMenuItem[] items) {
		loadItems(items, RECENT_CONN_COUNT, RECENTCONNECTIONS, "c");
	}

	private void loadItems(JMenuItem[] items, int count, String node, String prefix) {
		// count limits the slots only when it is smaller than the array, so with five connections
		// and three items only c0 to c2 are read.
		for (int i = 0; i < count && i < items.length; i++) {
			String name = xmlFile.getAttribute(PATH_ROOT + "/" + node + "/" + prefix + i);
			// A missing attribute is treated like an empty one.
			if (name == null) {
				name = "";
			}
			items[i] = new JMenuItem(name);
			if (name.equals(""))
				items[i].setVisible(false);
		}
	}

	/**
	 * Writes the recent files where loadRecentFiles reads them.
	 */
	public void storeRecentFiles(JMenuItem[] items) throws Exception {
		storeItems(items, items.length, RECENTFILES, "f");
	}

	public void storeRecentConnections(JMenuItem[] items) throws Exception {
		storeItems(items, RECENT_CONN_COUNT, RECENTCONNECTIONS, "c");
	}

	private void storeItems(JMenuItem[] items, int count, String node, String prefix) throws Exception {
		String path = PATH_ROOT + "/" + node;
		// Creating the node first lets setAttribute write under it even when the file lacks that
		// node.
		if (!xmlFile.isPathExists(path)) {
			xmlFile.newElement(PATH_ROOT, node);
		}
		for (int i = 0; i < count && i < items.length; i++) {
			// A null slot is written as an empty name, which loadItems later hides; the file is
			// saved once, after all slots are written.
			xmlFile.setAttribute(path + "/" + prefix + i, items[i] == null ? "" : items[i].getText());
		}
		xmlFile.save();
	}

	/**
	 * 设置读写属性时所用的配置节点名
	 */
	public void setConfigNode(String node) {
		// Upper-casing makes options and OPTIONS select the same node.
		configNode = node.toUpperCase();
	}

	public String getConfigNode() {
		return configNode;
	}

	/**
	 * A null value is ignored, which keeps any existing attribute value.
	 */
	public void setAttrValue(String attr, Object val) {
		if (val == null)
			return;
		try {
			// The node is created on first use, and any error is printed rather than thrown.
			if (!xmlFile.isPathExists(PATH_ROOT + "/" + configNode))
				xmlFile.newElement(PATH_ROOT, configNode);
			xmlFile.setAttribute(PATH_ROOT + "/" + configNode + "/" + attr, val.toString());
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	public void save() throws Exception {
		xmlFile.save();
	}

	/**
	 * 获取配置文件属性值，读不到时返回空串
	 */
	public String getAttrValue(String attr) {
		String value = "";
		try {
			value = xmlFile.getAttribute(PATH_ROOT + "/" + configNode + "/" + attr);
		} catch (Throwable x) {
		}
		return value;
	}
}
