// Stand-in for the missing IDE framework: the user settings file of the IDE (config/userconfig.xml) and the read-only system settings file.
package com.quatafen.ide.common;

import com.quatafen.common.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Settings are attributes of a node under the root element BRIROTEC; setConfigNode picks the
 * node (a name or a slash path below the root).
 */
public class ConfigFile {
	public static final String PATH_ROOT = "BRIROTEC";
	public static String NODE_OPTIONS = "OPTIONS";
	public static final String NODE_DIMENSION = "DIMENSION";

	private static ConfigFile instance = null;
	private static String fileName = null;

	private XMLFile xmlFile;
	private String configNode = "CONFIG";

	private ConfigFile(XMLFile x) {
		xmlFile = x;
	}

	public XMLFile xmlFile() {
		return xmlFile;
	}

	/**
	 * Another user settings file; the next getConfigFile reads it.
	 */
	public static void setFileName(String absoluteFileName) {
		fileName = absoluteFileName;
		instance = null;
	}

	public static String FILE_PATH() {
		if (StringUtils.isValidString(fileName)) {
			return fileName;
		}
		return GM.getAbsolutePath("config/userconfig.xml");
	}

	/**
	 * The user settings file; a missing or unreadable one is created empty.
	 */
	public static synchronized ConfigFile getConfigFile() throws Throwable {
		if (instance != null) {
			return instance;
		}
		File f = new File(FILE_PATH());
		if (f.isFile()) {
			try {
				instance = new ConfigFile(new XMLFile(f.getAbsolutePath()));
				return instance;
			} catch (Throwable t) {
				System.out.println(FILE_PATH() + " cannot be read: " + t);
			}
		}
		XMLFile x = XMLFile.newXML(FILE_PATH(), PATH_ROOT);
		instance = new ConfigFile(x);
		return instance;
	}

	/**
	 * config/systemconfig[_language].xml beside the program, else the same name on the class
	 * path; null when there is none.
	 */
	public static ConfigFile getSystemConfigFile() {
		String lang = Locale.getDefault().getLanguage();
		String[] names = { "config/systemconfig_" + lang + ".xml", "config/systemconfig.xml" };
		for (String name : names) {
			File f = new File(GM.getAbsolutePath(name));
			if (f.isFile()) {
				try {
					return new ConfigFile(new XMLFile(f.getAbsolutePath()));
				} catch (Throwable t) {
				}
			}
		}
		for (String name : names) {
			InputStream is = ConfigFile.class.getResourceAsStream("/" + name);
			if (is != null) {
				try {
					return new ConfigFile(new XMLFile(is));
				} catch (Throwable t) {
				} finally {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	public void setConfigNode(String node) {
		configNode = node;
	}

	public String getConfigNode() {
		return configNode;
	}

	/**
	 * The value of the attribute of the current node; "" when it is missing.
	 */
	public String getAttrValue(String attr) {
		try {
			return xmlFile.getAttribute(PATH_ROOT + "/" + configNode + "/" + attr);
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Sets an attribute of the current node (created when missing); null is not written.
	 */
	public void setAttrValue(String attr, Object val) {
		if (val == null) {
			return;
		}
		try {
			xmlFile.setAttribute(PATH_ROOT + "/" + configNode + "/" + attr, val.toString());
		} catch (Exception x) {
			GM.outputMessage(x);
		}
	}

	public void save() throws Exception {
		xmlFile.save();
	}
}
