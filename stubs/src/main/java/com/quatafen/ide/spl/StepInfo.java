// Stand-in for the missing IDE framework: what the debugger needs to show a called script or function in a sub-sheet.
package com.quatafen.ide.spl;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.CellLocation;

import java.io.Serializable;

public class StepInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** GCSpl.STEP_CALL or GCSpl.STEP_FUNC. */
	public byte type;
	/** The file of the called script. */
	public String filePath;
	/** The cell set shown in the sub-sheet. */
	public transient PgmCellSet cellSet;
	/** The cell of the caller. */
	public CellLocation parentLocation;
	/** The cell of the function called. */
	public CellLocation funcLocation;
	/** The cell to run next. */
	public CellLocation exeLocation;
	/** The last row of the function's block. */
	public int endRow;
	/** The sheet of the caller. */
	public transient SheetSpl parentSheet;

	public StepInfo() {
	}

	public StepInfo(byte type) {
		this.type = type;
	}
}
