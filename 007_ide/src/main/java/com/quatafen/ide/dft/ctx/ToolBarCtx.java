/*
 * Builds the toolbar for the table browsing window, with the four paging buttons and buttons for
 * index, cuboid, alter and data, using the command ids from MenuBase and MenuCtx.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.ToolBarBase;

/**
 * 组表浏览窗口的工具栏
 *
 */
public class ToolBarCtx extends ToolBarBase {
	private static final long serialVersionUID = 1L;

	public ToolBarCtx() {
		addSeparator();
		add(getBtxButton(MenuBase.iFIRST_PAGE, MenuBase.FIRST_PAGE));
		add(getBtxButton(MenuBase.iPREVIOUS_PAGE, MenuBase.PREVIOUS_PAGE));
		add(getBtxButton(MenuBase.iNEXT_PAGE, MenuBase.NEXT_PAGE));
		add(getBtxButton(MenuBase.iLAST_PAGE, MenuBase.LAST_PAGE));
		addSeparator();
		add(getBtxButton(MenuCtx.iINDEX, MenuCtx.INDEX));
		add(getBtxButton(MenuCtx.iCUBOID, MenuCtx.CUBOID));
		add(getBtxButton(MenuCtx.iALTER, MenuCtx.ALTER));
		add(getBtxButton(MenuCtx.iDATA, MenuCtx.DATA));
		// Starts disabled; SheetCtx.refresh enables it once a table is selected.
		setBarEnabled(false);
		enableSave(false);
	}
}
