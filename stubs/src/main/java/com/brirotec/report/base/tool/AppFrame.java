// Stand-in for the missing report engine: application frame helpers; licence files cannot be loaded.
package com.brirotec.report.base.tool;

import com.brirotec.report.model.engine.ExtCellSet;

public class AppFrame {
	public static void loadLicenseFile(String file) {
		ExtCellSet.readLicense(file);
	}
}
