/*
 * Builds the SE edition's main menu bar on top of the base SPL menu. It adds Excel copy/paste
 * items when GVSplSE.isExcelEnabled is set, and tool items for password, command execution, SQL
 * generation and, on Windows with Excel enabled, an Excel plugin. The extra command IDs are
 * appended to the base ID lists so bulk enable/disable calls reach them. Commands go to GMSplSE
 * first and fall back to the base handler.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuSplSE extends MenuSpl {
	private static final long serialVersionUID = 1L;

	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		// The window menu is kept in tmpLiveMenu before resetLiveMenu runs at the end of init.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());

		// Starts with every ID from getMenuItems disabled, including the five appended by
		// appendExtraMenuIds.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	protected JMenu getEditMenu() {
		JMenu editMenu = super.getEditMenu();
		if (GVSplSE.isExcelEnabled) {
			// Excel copy goes in at index 5 of the copy submenu, while Excel paste is appended at
			// the end of the paste submenu.
			copyMenu.insert(newSplMenuItem((short) 2116,
					"edit.excelcopy", 'C', 8), 5);
			pasteMenu.add(newSplMenuItem((short) 2129,
					"edit.excelpaste", 'V', 8));
		}
		return editMenu;
	}

	protected JMenuItem pswMenuItem;

	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();

		pswMenuItem = newCommonMenuItem((short) 2141,
				"file.password", 'W', 64);
		// Inserts at 2, 4, 5 and 6 run in this order, so each index counts the items already
		// inserted here.
		toolMenu.insert(pswMenuItem, 2);

		JMenuItem miCmd = newSplMenuItem((short) 1311, "tool.execcmd",
				'C', 64, true);
		boolean isWin = GM.isWindowsOS();
		// Outside Windows the execute-command item stays in the menu but is hidden and disabled.
		miCmd.setVisible(isWin);
		miCmd.setEnabled(isWin);
		toolMenu.insert(miCmd, 4); // 执行命令

		toolMenu.insert(newSplMenuItem((short) 1321,
				"program.sqlgenerator", 'Q', 64, true), 5);

		if (GVSplSE.isExcelEnabled && GM.isWindowsOS()) {
			toolMenu.insert(newSplMenuItem((short) 2311,
					"tool.excelplugin", 'E', 64), 6);
		}
		return toolMenu;
	}

	public JMenu getHelpMenu() {
		// Returns the cached helpMenu field when present; the local variable below shadows the
		// field, so this method never assigns it.
		if (helpMenu != null)
			return helpMenu;

		JMenu helpMenu = super.getHelpMenu();
		return helpMenu;
	}

	public void executeCmd(short cmdId) {
		try {
			// GMSplSE.executeCmd returns true when it handled the ID; any exception from either
			// handler is shown, not rethrown.
			if (!GMSplSE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(e);
		}

	}

	public short[] getMenuItems() {
		short[] menus = super.getMenuItems();
		return appendExtraMenuIds(menus);
	}

	public short[] getAllMenuItems() {
		short[] menus = super.getAllMenuItems();
		return appendExtraMenuIds(menus);
	}

	// 重设密码按钮文本
	public void resetPasswordMenu(boolean isFull) {
		// Needs pswMenuItem, which only getToolMenu creates; both keys are looked up with the
		// "menu." prefix.
		String str = isFull ? "file.password" : "file.password1";
		pswMenuItem.setText(IdeCommonMessage.get().getMessage("menu." + str));
	}

	private short[] appendExtraMenuIds(short[] menus) {
		// Appends 2116, 2129, 1311, 1321 and 2141, matching the IDs given when the items are
		// created, e.g. 40 base IDs become 45; they are appended whether or not the Excel items
		// exist.
		short[] cmenus = new short[menus.length + 5];
		System.arraycopy(menus, 0, cmenus, 0, menus.length);
		cmenus[menus.length] = 2116;
		cmenus[menus.length + 1] = 2129;
		cmenus[menus.length + 2] = 1311;
		cmenus[menus.length + 3] = 1321;
		cmenus[menus.length + 4] = 2141;
		return cmenus;
	}

}
