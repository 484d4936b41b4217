/*
 * Builds the console main menu with File, Tool, Window and Help menus, then disables every item
 * until resetLiveMenu runs. The tool menu gains SE items whose presence depends on the operating
 * system, the desktop flag and the Excel flags. Commands go to GMSplSE first and reach the
 * superclass only when it declines them.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 集算器控制台基本操作的主菜单
 * 
 */
public class MenuBaseSE extends MenuBase {

	private static final long serialVersionUID = 1L;

	/**
	 * 初始化菜单
	 */
	protected void init() {
		add(getFileMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		// All items start disabled, and resetLiveMenu then re-enables the ones that apply to the
		// current state.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	/**
	 * SE版本集算器工具菜单
	 */
	@Override
	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		JMenuItem miCmd = newSplMenuItem((short) 2313,
				"tool.execcmd", 'C', 64, true);
		boolean isWin = GM.isWindowsOS();
		miCmd.setVisible(isWin);
		miCmd.setEnabled(isWin);
		toolMenu.insert(miCmd, 0);

		toolMenu.insert(newSplMenuItem((short) 2321,
				"program.sqlgenerator", 'Q', 64, true), 1);

		JMenuItem miEnc = newSplMenuItem((short) 2341,
				"tool.splxencrypt", 'T', 64, false);
		miEnc.setVisible(!GVSplSE.isDesktop);
		miEnc.setEnabled(!GVSplSE.isDesktop);
		toolMenu.insert(miEnc, 2);
		// Both Excel items are inserted at index 3. When both are present, the Excel server item
		// lands above the plugin item.
		if (GMSplSE.isExcelXllEnabled()) {
			toolMenu.insert(newSplMenuItem((short) 2311,
					"tool.excelplugin", 'X', 64), 3);
		}
		if (GMSplSE.isOfficeAddinEnabled()) {
			toolMenu.insert(newSplMenuItem((short) 2331,
					"tool.excelserver", 'E', 64), 3);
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
			// A false result means GMSplSE does not handle this id, so the superclass runs it.
			if (!GMSplSE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}

}
