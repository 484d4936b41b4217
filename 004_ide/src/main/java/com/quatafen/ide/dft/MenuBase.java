/*
 * Builds the DFT base menu bar of File, Tool, Window and Help, and gives subclasses newMenuItem
 * and getMenuImageIcon for adding their own menus. Each item made by newMenuItem carries its
 * command number as its component name, uses the inherited menuAction listener and is stored in
 * menuItems under that number. Localized texts come from DftMessage under "menu." plus the
 * resource name, and icons come from the DFT image folder.
 */
package com.quatafen.ide.dft;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * DFT基础菜单：文件、工具、窗口、帮助
 *
 */
public class MenuBase extends AppMenu {
	private static final long serialVersionUID = 1L;

	// Menu【File】
	public static final short iNEW = 1060; // 新建
	public static final short iOPEN_EDIT = 1003; // 编辑后打开文件
	public static final short iOPEN_TABLE = 1005; // 打开表
	public static final short iREFRESH_FILES = 1008; // 刷新数据文件
	/**
	 * Resource names; each one pairs with the short command number above and serves as both the
	 * text key and the icon name.
	 */
	public static final String NEW = "file.new";
	public static final String OPEN_EDIT = "file.openedit";
	public static final String OPEN_TABLE = "file.opentable";
	public static final String REFRESH_FILES = "file.refresh";

	// Menu【Tool】
	public static final short iDATA_PATH = 5000; // 数据路径
	public static final String DATA_PATH = "tool.dataPath";

	/**
	 * 分页浏览的命令
	 */
	public static final short iFIRST_PAGE = 1135;
	public static final short iNEXT_PAGE = 1140;
	public static final short iPREVIOUS_PAGE = 1150;
	public static final short iLAST_PAGE = 1155;
	public static final String FIRST_PAGE = "edit.firstpage";
	public static final String NEXT_PAGE = "edit.nextpage";
	public static final String PREVIOUS_PAGE = "edit.previouspage";
	public static final String LAST_PAGE = "edit.lastpage";

	/**
	 * 语言资源
	 */
	protected MessageManager mm = DftMessage.get();

	/**
	 * 只创建菜单对象，由子类添加菜单
	 */
	public MenuBase() {
	}

	/**
	 * 没有打开文件时的菜单
	 * 
	 * @param arg
	 *            未使用
	 */
	public MenuBase(String arg) {
		// The menus are added in menu bar order. The Window menu is also kept in tmpLiveMenu.
		// setStatus, enableSave and resetLiveMenu run only after all four menus are added, and
		// saving starts switched off.
		add(getFileMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		setStatus(false);
		enableSave(false);
		resetLiveMenu();
	}

	/**
	 * 文件菜单
	 */
	public JMenu getFileMenu() {
		JMenu menu = getCommonMenuItem("file", 'F', true);
		// Only New, Open and Save get Ctrl accelerators; the other items pass 64, so they get a
		// mnemonic but no accelerator.
		menu.add(newMenuItem(iNEW, NEW, 'N', KeyEvent.CTRL_MASK, true));
		menu.add(newCommonMenuItem((short) 10, "file.open", 'O', KeyEvent.CTRL_MASK, true));
		menu.add(newMenuItem(iOPEN_EDIT, OPEN_EDIT, 'E', 64, false));
		menu.add(newMenuItem(iOPEN_TABLE, OPEN_TABLE, 'T', 64, false));
		menu.add(newMenuItem(iREFRESH_FILES, REFRESH_FILES, 'R', 64, false));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 25, "file.close", 'C', 64, false));
		menu.add(newCommonMenuItem((short) 30, "file.closeall", 'L', 64, false));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 50, "file.save", 'S', KeyEvent.CTRL_MASK, true));
		menu.add(newCommonMenuItem((short) 55, "file.saveas", 'A', 64, false));
		menu.addSeparator();
		menu.add(getRecentFile());
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 80, "file.quit", 'X', 64, false));
		return menu;
	}

	/**
	 * 工具菜单
	 */
	public JMenu getToolMenu() {
		JMenu menu = getCommonMenuItem("tool", 'T', true);
		menu.add(newCommonMenuItem((short) 105, "env.datasource", 'S', 64, true));
		menu.add(newMenuItem(iDATA_PATH, DATA_PATH, 'P', 64, false));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 110, "configure.options", 'O', 64, true));
		// The console item exists only if ConfigOptions.bIdeConsole is true when this menu is
		// built.
		if (com.quatafen.ide.common.ConfigOptions.bIdeConsole) {
			menu.addSeparator();
			menu.add(newCommonMenuItem((short) 115, "configure.console", 'C', 64, false));
		}
		return menu;
	}

	/**
	 * 取菜单项的图标
	 * 
	 * @param menuId
	 *            菜单资源名，如calculate.sort对应m_sort.gif
	 */
	public static ImageIcon getMenuImageIcon(String menuId) {
		// Example: "tool.dataPath" gives "dataPath" and then
		// "/com/quatafen/ide/dft/resources/m_datapath.gif". A name with no dot, or with a dot at
		// index 0, is used whole.
		String iconText = menuId;
		int dot = menuId.indexOf(".");
		if (dot > 0) {
			iconText = menuId.substring(dot + 1);
		}
		return GM.getImageIcon(Consts.IMAGE_SRC + "m_" + iconText.toLowerCase() + ".gif");
	}

	/**
	 * 创建DFT菜单项，文字取自"menu."+menuId
	 * 
	 * @param cmdId
	 *            命令号
	 * @param menuId
	 *            资源名
	 * @param mneKey
	 *            快捷字母
	 * @param mask
	 *            加速键掩码，64表示没有加速键
	 * @param hasIcon
	 *            是否有图标
	 */
	public JMenuItem newMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		String menuText = mm.getMessage("menu." + menuId);
		JMenuItem mi = new JMenuItem(menuText, mneKey);
		// The name holds the command number as text, for example "1060" for iNEW.
		mi.setName(Short.toString(cmdId));
		if (hasIcon) {
			mi.setIcon(getMenuImageIcon(menuId));
		} else {
			// Items without their own icon still get m_blank.gif.
			mi.setIcon(getMenuImageIcon("blank"));
		}
		// On macOS a Ctrl bit is swapped for Meta, so Ctrl+N (mask 2) becomes Meta+N (mask 4), and
		// Delete becomes Backspace; the other bits of the mask are kept.
		if (mask != 64) {
			if (GM.isMacOS()) {
				if ((mask & java.awt.Event.CTRL_MASK) == java.awt.Event.CTRL_MASK) {
					mask = mask - java.awt.Event.CTRL_MASK + java.awt.Event.META_MASK;
				}
				if (mneKey == KeyEvent.VK_DELETE) {
					mneKey = KeyEvent.VK_BACK_SPACE;
				}
			}
			mi.setAccelerator(KeyStroke.getKeyStroke(mneKey, mask));
		}
		mi.addActionListener(menuAction);
		menuItems.put(new Short(cmdId), mi);
		return mi;
	}

	/**
	 * 按选择状态刷新菜单，基础菜单无需处理
	 */
	public void resetMenuStatus(byte selectState) {
	}

	/**
	 * Returns null; ToolBarBase.setButtonsEnabled treats a null array as nothing to change.
	 */
	public short[] getMenuItems() {
		return null;
	}
}
