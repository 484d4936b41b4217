package com.quatafen.ide.monitor;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.monitor.resources.MonitorMessage;

import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu specific to the monitoring application
 */
public class MenuBase extends AppMenu {
	private static final long serialVersionUID = -7465442995940102676L;
	/** Images save path */
	public static final String IMAGES_PATH = "/com/quatafen/ide/monitor/resources/";
	/** Command identifier: filter */
	public static final short iSEARCH = 1001;
	/** Command identifier: refresh */
	public static final short iREFRESH = 1005;
	/** Command identifier: Stop */
	public static final short iSTOP = 1010;
	/** Command identifier: Start */
	public static final short iSTART = 1015;
	/** Command identifier: Stop task */
	public static final short iSTOPTASK = 1020;
	/** Menu identifier: filter */
	public static final String SEARCH = "tool.search";
	/** Menu identifier: refresh */
	public static final String REFRESH = "tool.refresh";
	/** Menu identifier: stop */
	public static final String STOP = "tool.stop";
	/** Menu identifier: start */
	public static final String START = "tool.start";
	/** Menu identifier: stop task */
	public static final String STOPTASK = "tool.stoptask";
	/** Menu identifier: server */
	public static final String MENU_SERVER = "menu.server";
	/** Command identifier: delete */
	public static final short iDELETE = 1050;
	/** Command identifier: data source */
	public static final short iDATASOURCE = 1055;
	/** Command identifier: configuration */
	public static final short iCONFIG = 1060;
	/** Command identifier: options */
	public static final short iOPTIONS = 1065;
	/** Command identifier: upload */
	public static final short iUPLOAD = 1070;
	/** Command identifier: update */
	public static final short iUPDATE = 1075;
	/** Menu identifier: delete */
	public static final String DELETE = "server.delete";
	/** Menu identifier: data source */
	public static final String DATASOURCE = "server.datasource";
	/** Menu identifier: configuration */
	public static final String CONFIG = "server.config";
	/** Menu identifier: options */
	public static final String OPTIONS = "server.options";
	/** Menu identifier: upload */
	public static final String UPLOAD = "server.upload";
	/** Menu identifier: update */
	public static final String UPDATE = "server.update";
	/**
	 * Multi-language resource manager
	 */
	protected MessageManager mm = MonitorMessage.get();

	/**
	 * Constructor
	 */
	public MenuBase() {
	}
	
	/**
	 * Constructor that builds the tool, server and help menus
	 * @param customLoad Unused
	 */
	public MenuBase(String customLoad) {
		// Menus are added left to right in this order: tool, then server, then help.
		JMenu menu = getToolMenu();
		add(menu);
		menu = getServerMenu();
		add(menu);
		add(getHelpMenu());
	}

	/**
	 * Get the tools menu
	 * @return menu component
	 */
	public JMenu getToolMenu() {
		// A mask of 64 never gets an accelerator (see getMenuItem), so these items only have the
		// mnemonic.
		JMenu menu = getCommonMenuItem("tool", 'T', true);
		menu.add(newMenuItem(iSEARCH, SEARCH, 'S', 64, true));
		// Mask 2 is java.awt.Event.CTRL_MASK, so Refresh is the only tool item with an
		// accelerator. On macOS it becomes META_MASK.
		menu.add(newMenuItem(iREFRESH, REFRESH, 't', 2, true));
		menu.addSeparator();
		menu.add(newMenuItem(iSTOP, STOP, 'S', 64, true));
		menu.add(newMenuItem(iSTART, START, 'T', 64, true));
		menu.add(newMenuItem(iSTOPTASK, STOPTASK, 'T', 64, true));
		menu.addSeparator();
		// Quit is built by the shared common-item helper, not newMenuItem, so it is not registered
		// in menuItems here.
		menu.add(newCommonMenuItem((short) 80, "file.quit", 'X', 64, true));
		return menu;
	}

	/**
	 * Get the server menu
	 * @return Menu component
	 */
	public JMenu getServerMenu() {
		// The server menu is built directly from the MENU_SERVER text instead of through
		// getCommonMenuItem.
		String menuText = mm.getMessage(MENU_SERVER);
		JMenu menu = new JMenu(menuText);
		menu.setMnemonic('S');
		menu.add(newMenuItem(iDELETE, DELETE, 'D', 64, true));
		menu.add(newMenuItem(iDATASOURCE, DATASOURCE, 'D', 64, true));
		menu.add(newMenuItem(iCONFIG, CONFIG, 'C', 64, true));
		menu.add(newMenuItem(iOPTIONS, OPTIONS, 'O', 64, true));
		menu.addSeparator();
		// With hasIcon false, Upload shows m_blank.gif instead of m_upload.gif.
		menu.add(newMenuItem(iUPLOAD, UPLOAD, 'U', 64, false));
		return menu;
	}

	/**
	 * Get the menu item's image
	 * @param menuId Menu item identifier
	 * @return Image component
	 */
	public static ImageIcon getMenuImageIcon(String menuId) {
		String iconText;
		// Only the text after the first dot names the image. "tool.search" gives m_search.gif and
		// "blank" gives m_blank.gif. With a leading dot (dot == 0) the whole id is kept.
		int dot = menuId.indexOf(".");
		if (dot > 0)
			iconText = menuId.substring(dot + 1);
		else {
			iconText = menuId;
		}
		String iconPath = IMAGES_PATH + "m_" + iconText.toLowerCase() + ".gif";
		return GM.getImageIcon(iconPath);
	}

	/**
	 * Get the menu item based on the identifier
	 * @param cmdId Menu item identifier
	 * @return Menu item
	 */
	public JMenuItem getMenuItem(short cmdId) {
		// The key must be a boxed Short to match newMenuItem's put. Ids never passed to
		// newMenuItem return null.
		return (JMenuItem) menuItems.get(new Short(cmdId));
	}

	/**
	 * Get the menu item based on the resource identifier
	 * @param cmdId Menu item identifier
	 * @param menuId Menu item resource identifier
	 * @param mneKey Shortcut key
	 * @param mask Accelerator key
	 * @param hasIcon Whether there is an image
	 * @param menuText Menu item text
	 * @return Menu item
	 */
	private JMenuItem getMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon, String menuText) {
		JMenuItem mItem = null;
		mItem = new JMenuItem(menuText, mneKey);
		// The name holds the command id as decimal text, e.g. "1001" for iSEARCH.
		mItem.setName(Short.toString(cmdId));
		if (hasIcon) {
			mItem.setIcon(getMenuImageIcon(menuId));
		} else {
			mItem.setIcon(getMenuImageIcon("blank"));
		}

		// 64 marks "no accelerator". Any other value, including 0, installs a KeyStroke.
		if (mask != 64) {
			// On macOS, Ctrl becomes Command and Delete becomes Backspace
			if (GM.isMacOS()) {
				if ((mask & java.awt.Event.CTRL_MASK) == java.awt.Event.CTRL_MASK) {
					// This swaps Ctrl for Meta and keeps the other modifier bits. Ctrl+Shift (2|1
					// = 3) becomes 3 - 2 + 4 = 5, which is Meta+Shift.
					mask = mask - java.awt.Event.CTRL_MASK + java.awt.Event.META_MASK;
				}
				if (mneKey == KeyEvent.VK_DELETE) {
					mneKey = KeyEvent.VK_BACK_SPACE;
				}
			}
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, mask);
			mItem.setAccelerator(ks);
		}

		return mItem;
	}

	/**
	 * Get a menu item
	 * @param cmdId Menu item identifier
	 * @param menuId Menu item resource identifier
	 * @param mneKey Shortcut key
	 * @param mask Accelerator key
	 * @param hasIcon Whether there is an image
	 * @return Menu item
	 */
	public JMenuItem newMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		// Texts are looked up as "menu." + menuId, e.g. "menu.tool.search". The icon uses menuId
		// without the prefix.
		String menuText = mm.getMessage("menu." + menuId);
		JMenuItem mItem = getMenuItem(cmdId, menuId, mneKey, mask, hasIcon, menuText);
		mItem.addActionListener(menuAction);
		// A second item with the same cmdId replaces the first in the map, so getMenuItem finds
		// only the latest one.
		menuItems.put(new Short(cmdId), mItem);
		return mItem;
	}

	/**
	 * Execute command
	 * @param cmdId Command identifier
	 */
	public void executeCmd(short cmdId) {
		// This assumes GV.appFrame is a MONITOR. A ClassCastException is shown the same way as a
		// command failure.
		try {
			((MONITOR) GV.appFrame).executeCmd(cmdId);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Get menu items
	 * @return Menu item identifiers
	 */
	public short[] getMenuItems() {
		return null;
	}
	
	/**
	 * Called after the data source is connected
	 */
	public void dataSourceConnected() {
	}
}
