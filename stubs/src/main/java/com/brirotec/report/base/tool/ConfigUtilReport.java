// Stand-in for the missing report engine: report settings; the licence path cannot be stored.
package com.brirotec.report.base.tool;

import com.quatafen.common.RQException;

public class ConfigUtilReport {
	public static void updateLic(String file) {
		throw new RQException("Storing the report licence path is not supported by the stand-in engine.");
	}
}
