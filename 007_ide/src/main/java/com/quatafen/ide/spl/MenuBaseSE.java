/*
 * Builds this edition's menu bar from the file, tool, window and help menus, with their items
 * disabled at first. Commands go to GMSplSE.executeCmd first and fall back to the superclass when
 * it returns false. The tool menu gets this edition's items at fixed positions, and the help menu
 * is built once and cached.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.control.SplEditorSE;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * ralbetix IDE下菜单项类。
 *
 */
public class MenuBaseSE extends MenuBase {
	private static final long serialVersionUID = 1L;

	@Override
	protected void init() {
		add(getFileMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	@Override
	protected JMenu getToolMenu() {
		// New items go in at positions 0 to 3, ahead of the inherited ones. The command item shows
		// only on Windows, and the encrypt item only when SplEditorSE allows it and the edition is
		// not desktop.
		JMenu toolMenu = super.getToolMenu();
		JMenuItem miCmd = newSplMenuItem(GCSplSE.iEXEC_CMD, "tool.execcmd", 'C', 64, true); // 执行命令
		boolean isWin = GM.isWindowsOS();
		miCmd.setVisible(isWin); // 只在window系统下才显示
		miCmd.setEnabled(isWin); // 只在window系统下才可用
		toolMenu.insert(miCmd, 0);
		toolMenu.insert(newSplMenuItem(GCSplSE.iSQLGENERATOR, "program.sqlgenerator", 'Q', 64, true), 1); // SQL生成器
		JMenuItem miEnc = newSplMenuItem(GCSplSE.iSPLX_ENCRYPT, "tool.splxencrypt", 'T', 64, false);
		boolean isEncEnabled = SplEditorSE.isEncrypt() && !GVSplSE.isDesktop;
		miEnc.setVisible(isEncEnabled); // 加密
		miEnc.setEnabled(isEncEnabled);
		toolMenu.insert(miEnc, 2);
		if (GMSplSE.isExcelXllEnabled()) {
			// 控制excelxll插件的显示
			toolMenu.insert(newSplMenuItem(GCSplSE.iEXCEL_PLUGIN, "tool.excelplugin", 'X', 64), 3); // 注册Excel插件
		}
		// If both add-in flags are on, both items are inserted at position 3, so the Excel service
		// item ends up above the plug-in item.
		if (GMSplSE.isOfficeAddinEnabled()) {
			// 控制office addin的显示
			toolMenu.insert(newSplMenuItem(GCSplSE.iEXCEL_SERVER, "tool.excelserver", 'E', 64), 3); // Excel服务
		}
		return toolMenu;
	}

	/**
	 * 获取帮助菜单
	 *
	 * @return JMenu 帮助菜单
	 */
	@Override
	public JMenu getHelpMenu() {
		if (helpMenu != null) // 已创建则直接返回
			return helpMenu;
		JMenu menu = getCommonMenuItem("help", 'H', true); // 帮助
		List<Object> configMenus = buildMenuFromConfig();
		// 将配置中定义的菜单插入到帮助菜单中
		for (int i = 0; i < configMenus.size(); i++) {
			Object o = configMenus.get(i);
			if (o instanceof JMenu) {
				menu.add((JMenu) o, i);
				((JMenu) o).setIcon(GM.getMenuImageIcon("blank"));
			} else if (o instanceof JMenuItem) {
				menu.add((JMenuItem) o, i);
				((JMenuItem) o).setIcon(GM.getMenuImageIcon("blank"));
			} else if (o instanceof JSeparator) {
				menu.add((JSeparator) o, i);
			}
		}
		// 关于
		menu.add(newCommonMenuItem((short) 305, "help.about", 'A', 64, true));
		// 序列号
		JMenuItem miSN = newCommonMenuItem((short) 2451, "help.serialnumber", 'S', 64, false);
		menu.add(miSN);
		menu.add(newCommonMenuItem((short) 310, "help.memorytidy", 'M', 64));
		helpMenu = menu;
		return helpMenu;
	}

	@Override
	public void executeCmd(short cmdId) {
		// Exceptions from either handler are shown in a dialog instead of being passed up.
		try {
			if (!GMSplSE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(GV.appFrame, e);
		}
	}
}
