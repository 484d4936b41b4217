// Stand-in for the missing IDE framework: global state of the script IDE.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.control.CellSelection;
import com.quatafen.ide.spl.base.TabParam;
import com.quatafen.ide.spl.base.PanelValue;

public class GVSpl extends GV {
	/** The tool bar of the script sheets. */
	public static ToolBarSpl appTool = null;
	/** The value of the active cell. */
	public static PanelValue panelValue = null;
	/** The variables of the environment. */
	public static TabParam tabParam = null;
	/** Cells copied or cut. */
	public static CellSelection cellSelection = null;
	/** True while a cell is being edited. */
	public static boolean isCellEditing = false;
}
