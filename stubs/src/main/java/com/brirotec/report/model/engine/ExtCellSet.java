// Stand-in for the missing report engine: licence facts. The stand-in has no licence: every function
// point is off, and no licence file can be read.
package com.brirotec.report.model.engine;

import com.quatafen.common.RQException;

public class ExtCellSet {
	/** Whether the licence grants the function point; the stand-in grants none. */
	public static boolean getFunctionPoint(int point) {
		return false;
	}

	/** Licence mode; 0 = no licence. */
	public static int getMode() {
		return 0;
	}

	/** Partner named in the licence; none without a licence. */
	public static String getISV() {
		return null;
	}

	/** Product named in the licence; empty without a licence. */
	public static String getProductName() {
		return "";
	}

	public static void readLicense(String file) {
		throw new RQException("Reading a licence file is not supported by the stand-in engine: " + file);
	}
}
