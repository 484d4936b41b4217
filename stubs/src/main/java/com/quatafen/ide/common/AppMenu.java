// Stand-in for the missing IDE framework: the menu bar of an IDE; items carry command ids, the window menu lists the open sheets, the recent lists live in the user settings file.
package com.quatafen.ide.common;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public abstract class AppMenu extends JMenuBar {
	private static final long serialVersionUID = 1L;

	/** Mask value meaning "no accelerator key". */
	public static final int NO_MASK = 64;
	/** Length of the recent lists. */
	public static final int RECENT_COUNT = 10;

	private static final String RECENT_FILES = "RECENTFILES";
	private static final String RECENT_CONNS = "RECENTCONNECTIONS";
	private static final String RECENT_MAINPATHS = "RECENTMAINPATHS";
	private static final String RECENT_CONFIGS = "RECENTCONFIGFILES";

	/** Items by command id. */
	protected HashMap<Short, JMenuItem> menuItems = new HashMap<Short, JMenuItem>();

	/** Runs the command whose id is the name of the item. */
	protected ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (!(src instanceof JMenuItem)) {
				return;
			}
			String name = ((JMenuItem) src).getName();
			try {
				executeCmd(Short.parseShort(name));
			} catch (NumberFormatException x) {
				// not a command item
			} catch (Throwable t) {
				GM.showException(t);
			}
		}
	};

	/** The window menu, refreshed with the open sheets. */
	protected JMenu tmpLiveMenu;
	protected JMenu helpMenu;
	protected JMenu recentFiles, recentConns, recentMainPaths, recentConfigFiles;
	/** The items of the recent files, the latest first; null where there is no file. */
	public JMenuItem[] fileItem = new JMenuItem[RECENT_COUNT];

	/**
	 * Ids of the items that start disabled until a sheet is active.
	 */
	public abstract short[] getMenuItems();

	/**
	 * Told when a data source has been connected.
	 */
	public void dataSourceConnected() {
	}

	/**
	 * Runs a menu command; the main window does the work.
	 */
	public void executeCmd(short cmdId) {
		try {
			if (GV.appFrame != null) {
				GV.appFrame.executeCmd(cmdId);
			}
		} catch (Throwable t) {
			GM.showException(t);
		}
	}

	// ---------------------------------------------------------------- building

	/**
	 * A menu titled with "menu." + menuId of the bundle.
	 */
	protected JMenu newMenu(MessageManager mm, String menuId, char mneKey, boolean isMain) {
		JMenu menu = new JMenu(mm.getMessage("menu." + menuId));
		if (mneKey != 0) {
			menu.setMnemonic(mneKey);
		}
		if (!isMain) {
			menu.setIcon(GM.getMenuImageIcon("blank"));
		}
		return menu;
	}

	/**
	 * An item that runs cmdId. mask 64 means no accelerator; else the accelerator is the key
	 * code mneKey with the modifier mask (Ctrl becomes Meta on macOS).
	 */
	protected JMenuItem newMenuItem(MessageManager mm, short cmdId, String menuId, char mneKey, int mask,
			boolean hasIcon) {
		JMenuItem mi = new JMenuItem(mm.getMessage("menu." + menuId));
		mi.setName(Short.toString(cmdId));
		mi.setIcon(GM.getMenuImageIcon(hasIcon ? menuId : "blank"));
		if (mask != NO_MASK) {
			if (GM.isMacOS() && (mask & Event.CTRL_MASK) == Event.CTRL_MASK) {
				mask = mask - Event.CTRL_MASK + Event.META_MASK;
			}
			mi.setAccelerator(KeyStroke.getKeyStroke((int) mneKey, mask));
		} else if (Character.isLetter(mneKey)) {
			mi.setMnemonic(mneKey);
		}
		mi.addActionListener(menuAction);
		menuItems.put(new Short(cmdId), mi);
		return mi;
	}

	protected JMenu getCommonMenuItem(String menuId, char mneKey, boolean isMain) {
		return newMenu(IdeCommonMessage.get(), menuId, mneKey, isMain);
	}

	protected JMenuItem newCommonMenuItem(short cmdId, String menuId, char mneKey, int mask) {
		return newCommonMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	protected JMenuItem newCommonMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		return newMenuItem(IdeCommonMessage.get(), cmdId, menuId, mneKey, mask, hasIcon);
	}

	protected JMenu getSplMenuItem(String menuId, char mneKey, boolean isMain) {
		return newMenu(IdeSplMessage.get(), menuId, mneKey, isMain);
	}

	protected JMenuItem newSplMenuItem(short cmdId, String menuId, char mneKey, int mask) {
		return newSplMenuItem(cmdId, menuId, mneKey, mask, false);
	}

	protected JMenuItem newSplMenuItem(short cmdId, String menuId, char mneKey, int mask, boolean hasIcon) {
		return newMenuItem(IdeSplMessage.get(), cmdId, menuId, mneKey, mask, hasIcon);
	}

	/**
	 * The window menu: arrange commands, then one item per open sheet.
	 */
	protected JMenu getWindowMenu() {
		JMenu menu = getCommonMenuItem("window", 'W', true);
		menu.add(newCommonMenuItem((short) 205, "window.cascade", 'C', NO_MASK, true));
		menu.add(newCommonMenuItem((short) 210, "window.tilehorizontal", 'H', NO_MASK, true));
		menu.add(newCommonMenuItem((short) 215, "window.tilevertical", 'V', NO_MASK, true));
		menu.addSeparator();
		return menu;
	}

	/**
	 * The help menu: the configured items, then about and memory tidy.
	 */
	public JMenu getHelpMenu() {
		if (helpMenu != null) {
			return helpMenu;
		}
		JMenu menu = getCommonMenuItem("help", 'H', true);
		for (Object o : buildMenuFromConfig()) {
			if (o instanceof JMenuItem) {
				menu.add((JMenuItem) o);
			} else if (o instanceof JSeparator) {
				menu.add((JSeparator) o);
			}
		}
		menu.add(newCommonMenuItem((short) 305, "help.about", 'A', NO_MASK, true));
		menu.add(newCommonMenuItem((short) 310, "help.memorytidy", 'M', NO_MASK));
		helpMenu = menu;
		return helpMenu;
	}

	/**
	 * Items of the help menu named in the user settings (node HELPMENU, attributes name0/url0,
	 * name1/url1 ...); each opens its address in the browser.
	 */
	protected List<Object> buildMenuFromConfig() {
		List<Object> list = new ArrayList<Object>();
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String old = cf.getConfigNode();
			cf.setConfigNode("HELPMENU");
			for (int i = 0;; i++) {
				String name = cf.getAttrValue("name" + i);
				if (!StringUtils.isValidString(name)) {
					break;
				}
				final String url = cf.getAttrValue("url" + i);
				JMenuItem mi = new JMenuItem(name);
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							GM.browse(url);
						} catch (Exception x) {
							GM.showException(x);
						}
					}
				});
				list.add(mi);
			}
			cf.setConfigNode(old);
			if (!list.isEmpty()) {
				list.add(new JSeparator());
			}
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		return list;
	}

	// ---------------------------------------------------------------- items

	public JMenuItem getMenuItem(short cmdId) {
		return menuItems.get(new Short(cmdId));
	}

	/**
	 * A copy of the item (for pop-up menus) that runs the same command.
	 */
	public JMenuItem cloneMenuItem(short cmdId) {
		return cloneMenuItem(cmdId, menuAction);
	}

	public JMenuItem cloneMenuItem(short cmdId, ActionListener listener) {
		JMenuItem mi = new JMenuItem();
		JMenuItem src = getMenuItem(cmdId);
		if (src != null) {
			mi.setText(src.getText());
			mi.setIcon(src.getIcon());
			mi.setEnabled(src.isEnabled());
			mi.setVisible(src.isVisible());
			mi.setAccelerator(src.getAccelerator());
		}
		mi.setName(Short.toString(cmdId));
		if (listener != null) {
			mi.addActionListener(listener);
		}
		return mi;
	}

	public void setEnable(short[] cmdIds, boolean enabled) {
		setMenuEnabled(cmdIds, enabled);
	}

	public void setMenuEnabled(short cmdId, boolean enabled) {
		JMenuItem mi = getMenuItem(cmdId);
		if (mi != null) {
			mi.setEnabled(enabled);
		}
	}

	public void setMenuEnabled(short[] cmdIds, boolean enabled) {
		if (cmdIds == null) {
			return;
		}
		for (short id : cmdIds) {
			setMenuEnabled(id, enabled);
		}
	}

	/**
	 * With or without open sheets: close, close all, save as.
	 */
	public void setStatus(boolean en) {
		setMenuEnabled(new short[] { 25, 30, 55 }, en);
	}

	public void enableSave(boolean en) {
		setMenuEnabled((short) 50, en);
	}

	/**
	 * Items that depend on the user's rights; the stand-in grants no extra rights, nothing
	 * changes.
	 */
	public void resetPrivilegeMenu() {
	}

	// ---------------------------------------------------------------- window menu

	/**
	 * Adds an item for a new sheet to the window menu.
	 */
	public void addLiveMenu(String sheetTitle) {
		resetLiveMenu();
	}

	public void removeLiveMenu(String sheetTitle) {
		resetLiveMenu();
	}

	/**
	 * Rebuilds the sheet items of the window menu (after its arrange items).
	 */
	public void resetLiveMenu() {
		if (tmpLiveMenu == null) {
			return;
		}
		int keep = 0;
		for (int i = 0; i < tmpLiveMenu.getMenuComponentCount(); i++) {
			if (tmpLiveMenu.getMenuComponent(i) instanceof JSeparator) {
				keep = i + 1;
				break;
			}
		}
		while (tmpLiveMenu.getMenuComponentCount() > keep) {
			tmpLiveMenu.remove(keep);
		}
		if (GV.appFrame == null) {
			return;
		}
		JInternalFrame active = GV.appFrame.getActiveSheet();
		for (final JInternalFrame sheet : GV.appFrame.getAllSheets()) {
			JMenuItem mi = new JMenuItem(sheet.getTitle());
			if (sheet == active) {
				mi.setIcon(GM.getMenuImageIcon("window.active"));
			}
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						GV.appFrame.showSheet(sheet);
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			});
			tmpLiveMenu.add(mi);
		}
	}

	// ---------------------------------------------------------------- recent lists

	private static String[] loadRecent(String node) {
		String[] items = new String[RECENT_COUNT];
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String old = cf.getConfigNode();
			cf.setConfigNode(node);
			for (int i = 0; i < RECENT_COUNT; i++) {
				items[i] = cf.getAttrValue("f" + i);
			}
			cf.setConfigNode(old);
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		return items;
	}

	/**
	 * Puts the entry first in the stored list (dropping an older copy) and saves the list.
	 */
	private static void storeRecent(String node, String entry) {
		if (!StringUtils.isValidString(entry)) {
			return;
		}
		String[] old = loadRecent(node);
		List<String> list = new ArrayList<String>();
		list.add(entry);
		for (String s : old) {
			if (StringUtils.isValidString(s) && !s.equals(entry) && list.size() < RECENT_COUNT) {
				list.add(s);
			}
		}
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			String oldNode = cf.getConfigNode();
			cf.setConfigNode(node);
			for (int i = 0; i < RECENT_COUNT; i++) {
				cf.setAttrValue("f" + i, i < list.size() ? list.get(i) : "");
			}
			cf.setConfigNode(oldNode);
			cf.save();
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
	}

	private interface RecentAction {
		void open(String entry) throws Exception;
	}

	private JMenuItem[] fillRecent(JMenu menu, String node, final RecentAction action) {
		menu.removeAll();
		JMenuItem[] items = new JMenuItem[RECENT_COUNT];
		int n = 0;
		for (final String s : loadRecent(node)) {
			if (!StringUtils.isValidString(s)) {
				continue;
			}
			JMenuItem mi = new JMenuItem(s);
			items[n++] = mi;
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						action.open(s);
					} catch (Throwable t) {
						GM.showException(t);
					}
				}
			});
			menu.add(mi);
		}
		menu.setEnabled(menu.getItemCount() > 0);
		return items;
	}

	private final RecentAction openFile = new RecentAction() {
		public void open(String entry) throws Exception {
			GV.appFrame.openSheetFile(entry);
		}
	};

	private final RecentAction openConn = new RecentAction() {
		public void open(String entry) throws Exception {
			if (GV.dsModel == null) {
				return;
			}
			DataSource ds = GV.dsModel.getDataSource(entry);
			if (ds == null) {
				return;
			}
			ds.connect();
			refreshRecentConn(entry);
			dataSourceConnected();
		}
	};

	private final RecentAction openMainPath = new RecentAction() {
		public void open(String entry) throws Exception {
			if (GV.config != null) {
				GV.config.setMainPath(entry);
			}
			refreshRecentMainPath(entry);
		}
	};

	private final RecentAction openConfigFile = new RecentAction() {
		public void open(String entry) throws Exception {
			if (!new File(entry).isFile()) {
				return;
			}
			GV.config = com.quatafen.app.config.ConfigUtil.load(entry, true, false);
			refreshRecentConfigFile(entry);
		}
	};

	public JMenu getRecentFile() {
		recentFiles = getCommonMenuItem("file.recent", 'F', false);
		fileItem = fillRecent(recentFiles, RECENT_FILES, openFile);
		return recentFiles;
	}

	public void refreshRecentFile(String fileName) {
		storeRecent(RECENT_FILES, fileName);
		if (recentFiles != null) {
			fileItem = fillRecent(recentFiles, RECENT_FILES, openFile);
		}
	}

	public JMenu getRecentConn() {
		recentConns = getCommonMenuItem("file.recentconn", 'J', false);
		fillRecent(recentConns, RECENT_CONNS, openConn);
		return recentConns;
	}

	public void refreshRecentConn(String dsName) {
		storeRecent(RECENT_CONNS, dsName);
		if (recentConns != null) {
			fillRecent(recentConns, RECENT_CONNS, openConn);
		}
	}

	public JMenu getRecentMainPaths() {
		recentMainPaths = getCommonMenuItem("file.recentmainpath", 'M', false);
		fillRecent(recentMainPaths, RECENT_MAINPATHS, openMainPath);
		return recentMainPaths;
	}

	public void refreshRecentMainPath(String path) {
		storeRecent(RECENT_MAINPATHS, path);
		if (recentMainPaths != null) {
			fillRecent(recentMainPaths, RECENT_MAINPATHS, openMainPath);
		}
	}

	public JMenu getRecentConfigFiles() {
		recentConfigFiles = getCommonMenuItem("file.recentconfig", 'G', false);
		fillRecent(recentConfigFiles, RECENT_CONFIGS, openConfigFile);
		return recentConfigFiles;
	}

	public void refreshRecentConfigFile(String path) {
		storeRecent(RECENT_CONFIGS, path);
		if (recentConfigFiles != null) {
			fillRecent(recentConfigFiles, RECENT_CONFIGS, openConfigFile);
		}
	}
}
