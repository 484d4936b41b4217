// Stand-in for the missing IDE framework: constants of the script IDE.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GC;

public class GCSpl extends GC {
	/** Prefix of the names of new scripts. */
	public static final String PRE_NEWPGM = "p";
	/** File types of scripts. */
	public static final String FILE_SPLX = "splx";
	public static final String FILE_SPL = "spl";
	public static final String FILE_DFX = "dfx";

	/** How the cells of the grid are selected. */
	public static final byte SELECT_STATE_NONE = 0;
	public static final byte SELECT_STATE_CELL = 1;
	public static final byte SELECT_STATE_ROW = 3;
	public static final byte SELECT_STATE_COL = 4;

	/** Kinds of sub-sheets opened while stepping into a call. */
	public static final byte STEP_CALL = 1;
	public static final byte STEP_FUNC = 2;
}
