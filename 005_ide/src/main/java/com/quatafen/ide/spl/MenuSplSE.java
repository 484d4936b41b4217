/*
 * Builds the full SPL main menu for the SE edition and adds SE items to the Edit and Tool menus.
 * Items depend on the Windows, desktop and Excel flags. Commands are tried in GMSplSE before the
 * superclass. Both lists of menu ids get seven SE ids appended, so these items take part in
 * enabling and disabling along with the inherited ones.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 集算器主菜单
 * 
 */
public class MenuSplSE extends MenuSpl {

	private static final long serialVersionUID = 1L;
	/**
	 * 文件口令
	 */
	protected JMenuItem pswMenuItem;

	/**
	 * 初始化菜单
	 */
	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		// Every listed item starts disabled until resetLiveMenu applies the current state.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	/**
	 * SE版本集算器编辑菜单
	 */
	@Override
	protected JMenu getEditMenu() {
		JMenu editMenu = super.getEditMenu();
		JMenuItem miCmd = newSplMenuItem((short) 2325,
				"edit.funcassist", 'A', 8, false);
		// The function assistant item goes at position 14 of the inherited edit menu.
		editMenu.insert(miCmd, 14);
		if (GMSplSE.isExcelXllEnabled() || GMSplSE.isOfficeAddinEnabled()) {
			// The Excel copy and paste items are added to the copy and paste submenus held by the
			// superclass. This happens only when an Excel add-in is enabled.
			copyMenu.insert(newSplMenuItem((short) 2116,
					"edit.excelcopy", 'C', 8), 5);
			pasteMenu.add(newSplMenuItem((short) 2129,
					"edit.excelpaste", 'V', 8));
		}
		return editMenu;
	}

	/**
	 * SE版本集算器工具菜单
	 */
	@Override
	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		pswMenuItem = newCommonMenuItem((short) 2141, "file.password", 'W',
				64);
		// The password item takes index 2. The later indexes 4 to 7 are counted after it has been
		// inserted.
		toolMenu.insert(pswMenuItem, 2);
		JMenuItem miCmd = newSplMenuItem((short) 2313,
				"tool.execcmd", 'C', 64, true);
		boolean isWin = GM.isWindowsOS();
		miCmd.setVisible(isWin);
		miCmd.setEnabled(isWin);
		toolMenu.insert(miCmd, 4);

		toolMenu.insert(newSplMenuItem((short) 2321,
				"program.sqlgenerator", 'Q', 64, true), 5);
		JMenuItem miEnc = newSplMenuItem((short) 2341,
				"tool.splxencrypt", 'T', 64, false);
		miEnc.setVisible(!GVSplSE.isDesktop);
		miEnc.setEnabled(!GVSplSE.isDesktop);
		toolMenu.insert(miEnc, 6);
		if (GMSplSE.isExcelXllEnabled()) {
			toolMenu.insert(newSplMenuItem((short) 2311,
					"tool.excelplugin", 'X', 64), 7);
		}
		// This is inserted at the same index as the plugin item, so when both exist the Excel
		// server item appears first.
		if (GMSplSE.isOfficeAddinEnabled()) {
			toolMenu.insert(newSplMenuItem((short) 2331,
					"tool.excelserver", 'E', 64), 7);
		}
		return toolMenu;
	}

	/**
	 * 获取帮助菜单
	 * 
	 * @return 帮助菜单对象
	 */
	@Override
	public JMenu getHelpMenu() {
		if (helpMenu != null) {
			return helpMenu;
		}
		JMenu helpMenu = super.getHelpMenu();
		return helpMenu;
	}

	/**
	 * 执行菜单命令
	 */
	@Override
	public void executeCmd(short cmdId) {
		try {
			// False means GMSplSE does not handle the id, so the superclass runs the command
			// instead.
			if (!GMSplSE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * 获取菜单项的ID数组
	 * 
	 * @return short[]
	 */
	@Override
	public short[] getMenuItems() {
		short[] menus = super.getMenuItems();
		return appendMenuIds(menus);
	}

	/**
	 * 获取全部的菜单项的ID
	 */
	@Override
	public short[] getAllMenuItems() {
		short[] menus = super.getAllMenuItems();
		return appendMenuIds(menus);
	}

	/**
	 * 重置文件口令菜单
	 * 
	 * @param isFull
	 *            true：使用file.password文本；false：使用file.password1文本
	 */
	public void resetPasswordMenu(boolean isFull) {
		// getToolMenu must run first, because pswMenuItem is created there. The message key is
		// built by adding the "menu." prefix.
		String str = isFull ? "file.password" : "file.password1";
		pswMenuItem.setText(IdeCommonMessage.get().getMessage("menu."+str));
	}

	/**
	 * 为菜单项ID数组添加应用菜单ID
	 * 
	 * @param menus 菜单项ID数组
	 * @return short[]
	 */
	private short[] appendMenuIds(short[] menus) {
		// Copies the inherited ids and appends seven more. For example, 40 ids become 47. All
		// seven are appended even when their items were not created, such as 2116, 2129 and 2331
		// without Excel support.
		short[] cmenus = new short[menus.length + 7];
		System.arraycopy(menus, 0, cmenus, 0, menus.length);
		cmenus[menus.length] = 2116;
		cmenus[menus.length + 1] = 2129;
		cmenus[menus.length + 2] = 2313;
		cmenus[menus.length + 3] = 2321;
		cmenus[menus.length + 4] = 2141;
		cmenus[menus.length + 5] = 2325;
		cmenus[menus.length + 6] = 2331;
		return cmenus;
	}

}
