// Stand-in for the missing IDE framework: reads and writes the application configuration (config/brirotecConfig.xml under start.home) for the IDE.
package com.quatafen.ide.common;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;

import java.io.File;

public class ConfigUtilIde {
	public static final String CONFIG_FILE = "config/brirotecConfig.xml";

	public static String getConfigPath() {
		return GM.getAbsolutePath(CONFIG_FILE);
	}

	/**
	 * The configuration of the IDE, or null when the file is missing. setEnv: the engine
	 * environment (paths, data sources) is set from it.
	 */
	public static BrirotecConfig loadConfig(boolean setEnv) throws Exception {
		File f = new File(getConfigPath());
		if (!f.isFile()) {
			return null;
		}
		return ConfigUtil.load(f.getAbsolutePath(), setEnv, false);
	}

	/**
	 * Writes GV.config (with the data sources of GV.dsModel) back to the file.
	 */
	public static void writeConfig() throws Exception {
		if (GV.config == null) {
			return;
		}
		if (GV.dsModel != null) {
			java.util.List<com.quatafen.common.DBConfig> dbs = new java.util.ArrayList<com.quatafen.common.DBConfig>();
			for (int i = 0; i < GV.dsModel.getSize(); i++) {
				dbs.add(GV.dsModel.getDataSource(i).getDBConfig());
			}
			GV.config.setDBList(dbs);
		}
		ConfigUtil.write(getConfigPath(), GV.config);
	}
}
