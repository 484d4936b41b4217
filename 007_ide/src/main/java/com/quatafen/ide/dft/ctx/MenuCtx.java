/*
 * Builds the menu bar for the table browsing window: file, edit, tool, window and help menus,
 * where the edit menu holds paging and table maintenance commands. Each command pairs a short id,
 * which SheetCtx switches on, with a string. SheetCtx also turns that string into a message key by
 * prefixing menu., as it does for the delete-column dialog title.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.ide.dft.MenuBase;

import javax.swing.JMenu;

/**
 * 组表浏览窗口的菜单
 *
 */
public class MenuCtx extends MenuBase {
	private static final long serialVersionUID = 1L;

	// Menu【Edit】
	public static final short iINDEX = 1401; // 建索引
	public static final short iCUBOID = 1402; // 建预汇总
	public static final short iALTER = 1403; // 追加计算列
	public static final short iRENAME = 1404; // 字段改名
	public static final short iDELETE_COL = 1405; // 删除字段
	public static final short iDATA = 1406; // 追加、更新数据
	public static final short iREFRESH = 1410; // 刷新

	public static final String INDEX = "ctx.index";
	public static final String CUBOID = "ctx.cuboid";
	public static final String ALTER = "ctx.alter";
	public static final String RENAME = "ctx.rename";
	public static final String DELETE_COL = "ctx.deletecol";
	public static final String DATA = "ctx.data";
	public static final String REFRESH = "ctx.refresh";

	public MenuCtx() {
		add(getFileMenu());
		add(getEditMenu());
		add(getToolMenu());
		// The window menu is kept in tmpLiveMenu before resetLiveMenu is called.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		// Everything starts disabled and saving stays off, since SheetCtx.save does nothing but
		// return true.
		setStatus(false);
		enableSave(false);
		resetLiveMenu();
	}

	/**
	 * 编辑菜单：分页浏览及组表的维护
	 */
	public JMenu getEditMenu() {
		JMenu menu = new JMenu(mm.getMessage("menu.edit"));
		menu.setMnemonic('E');
		menu.add(newMenuItem(iFIRST_PAGE, FIRST_PAGE, 'F', 64, true));
		menu.add(newMenuItem(iPREVIOUS_PAGE, PREVIOUS_PAGE, 'P', 64, true));
		menu.add(newMenuItem(iNEXT_PAGE, NEXT_PAGE, 'N', 64, true));
		menu.add(newMenuItem(iLAST_PAGE, LAST_PAGE, 'L', 64, true));
		menu.addSeparator();
		menu.add(newMenuItem(iINDEX, INDEX, 'I', 64, true));
		menu.add(newMenuItem(iCUBOID, CUBOID, 'C', 64, true));
		menu.add(newMenuItem(iALTER, ALTER, 'A', 64, true));
		menu.add(newMenuItem(iRENAME, RENAME, 'R', 64, true));
		menu.add(newMenuItem(iDELETE_COL, DELETE_COL, 'D', 64, true));
		menu.add(newMenuItem(iDATA, DATA, 'U', 64, true));
		menu.addSeparator();
		menu.add(newMenuItem(iREFRESH, REFRESH, 'S', 64, true));
		return menu;
	}

	/**
	 * 依赖于选中表的菜单
	 */
	public void setTableEnabled(boolean en) {
		// Refresh is left out of this list, so it stays usable with no table selected. This
		// matches SheetCtx.executeCmd, which handles refresh before checking the selection.
		setMenuEnabled(new short[] { iFIRST_PAGE, iPREVIOUS_PAGE, iNEXT_PAGE, iLAST_PAGE, iINDEX,
				iCUBOID, iALTER, iRENAME, iDELETE_COL, iDATA }, en);
	}
}
