/*
 * Builds the edition's menu bar with file, tool, window and help menus, all items disabled at
 * first, and adds edition-specific entries to the tool menu. Commands go first to
 * GMSplSE.executeCmd and reach the superclass only when that call returns false; any exception is
 * shown in a dialog.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuBaseSE extends MenuBase {
	private static final long serialVersionUID = 1L;

	protected void init() {
		add(getFileMenu());
		add(getToolMenu());
		// The window menu is kept in tmpLiveMenu as it is added, and resetLiveMenu runs only after
		// every menu exists and all items are disabled.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		this.setEnable(getMenuItems(), false);
		resetLiveMenu();
	}
	
	// 工具菜单
	protected JMenu getToolMenu() {
		//工具
		JMenu toolMenu = super.getToolMenu();
		
		JMenuItem miCmd = newSplMenuItem((short) 1311,
				"tool.execcmd", 'C', 64, true);
		boolean isWin = GM.isWindowsOS();
		miCmd.setVisible(isWin);
		miCmd.setEnabled(isWin);
		// Positions 1, 2 and 3 place the new items right after the first item of the inherited
		// tool menu, in this order.
		toolMenu.insert(miCmd, 1);

		JMenuItem miSqlBuilder = newSplMenuItem(
				(short) 1321, "program.sqlgenerator", 'Q',
				64, true);
		toolMenu.insert(miSqlBuilder, 2);
		
		// The Excel item exists only when GVSplSE.isExcelEnabled was already set when this menu is
		// built, and only on Windows.
		if (GVSplSE.isExcelEnabled && GM.isWindowsOS()) {
			JMenuItem miExcelPlugin = newSplMenuItem(
					(short) 2311, "tool.excelplugin", 'E',
					64);
			toolMenu.insert(miExcelPlugin, 3);
		}		

		return toolMenu;
	}
	
	public JMenu getHelpMenu() {
		if (helpMenu != null) {
			return helpMenu;
		}
		JMenu helpMenu = super.getHelpMenu();
		return helpMenu;
	}
	
	public void executeCmd(short cmdId) {
		try { // 子类处理差异化菜单命令，处理不了就交给代码所在类的父类处理。
			if (!GMSplSE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}
}
