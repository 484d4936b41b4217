// Stand-in for the missing report engine: licence facts shown in the GUI; there is no licence.
package com.brirotec.report.base.tool;

import com.brirotec.report.model.engine.ExtCellSet;

public class GM {
	public static String getISV() {
		return ExtCellSet.getISV();
	}

	/** Loads the licence stamp; without a licence there is none to load. */
	public static void loadStamp() {
	}
}
