package com.quatafen.ide.spl.dql;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Base of the DQL designer menu bars: builds menu items from message keys, keeps every item by
 * its command id, the recent files and the window (live) menu.
 */
public class MenuFactory extends JMenuBar {
	private static final long serialVersionUID = 1L;

	/**
	 * Recent files, GCDql.RECENT_MENU_COUNT slots.
	 */
	public JMenuItem[] fileItem = new JMenuItem[GCDql.RECENT_MENU_COUNT];

	/**
	 * The window menu of this bar; resetLiveMenu makes it the live menu.
	 */
	protected JMenu tmpLiveMenu;

	protected static HashSet<JMenuItem> liveMenuItems = new HashSet<JMenuItem>();

	protected static HashSet<JMenuItem> tmpLiveMenuItems = liveMenuItems;

	protected static JMenu liveMenu;

	/**
	 * Every command item by its id. Static, so a later item with the same id replaces the earlier.
	 */
	protected static HashMap<Short, Object> menuItems = new HashMap<Short, Object>();

	public static JMenu windowMenu;

	public static JMenu helpMenu;

	private static final String PRE_LIVE_MENU = "live_";

	/**
	 * The four fixed items of the window menu; live items follow after a separator.
	 */
	private static final int WINDOW_FIXED_COUNT = 4;

	private MessageManager mm = IdeDqlMessage.get();

	public void setEnable(short[] ids, boolean isEnable) {
		for (int i = 0; i < ids.length; i++) {
			JMenuItem mi = (JMenuItem) menuItems.get(ids[i]);
			if (mi != null) {
				mi.setEnabled(isEnable);
			}
		}
	}

	public JMenuItem getJMenuItem(short menuId) {
		return (JMenuItem) menuItems.get(menuId);
	}

	public void setMenuIdEnabled(short menuId, boolean enabled) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setEnabled(enabled);
		}
	}

	public void setMenuIdVisible(short menuId, boolean visible) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setVisible(visible);
		}
	}

	/**
	 * Adds an item for the sheet to the window menu, or marks the existing one, so that only the
	 * active sheet is marked.
	 */
	public void addLiveMenu(String sheetTitle) {
		Action action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				try {
					JMenuItem rmi = (JMenuItem) e.getSource();
					if (rmi == null) {
						return;
					}
					resetLiveMenuItems();
					rmi.setIcon(getSelectedIcon(true));
					JInternalFrame sheet = GVDql.appFrame.getSheet(rmi.getText());
					GVDql.appFrame.showSheet(sheet);
					GVDql.toolWin.refreshSheet(sheet);
				} catch (Throwable ex) {
					GMDql.showException(GVDql.appFrame, ex);
				}
			}
		};
		if (liveMenu == null) {
			return;
		}
		JMenuItem mi = findLiveItem(sheetTitle);
		resetLiveMenuItems();
		if (mi == null) {
			if (liveMenu.getItemCount() == WINDOW_FIXED_COUNT) {
				liveMenu.addSeparator();
			}
			mi = new JMenuItem(sheetTitle);
			mi.setName(PRE_LIVE_MENU + sheetTitle);
			mi.addActionListener(action);
			liveMenu.add(mi);
			liveMenuItems.add(mi);
		}
		mi.setIcon(getSelectedIcon(true));
	}

	private JMenuItem findLiveItem(String sheetTitle) {
		if (liveMenu == null) {
			return null;
		}
		String name = PRE_LIVE_MENU + sheetTitle;
		for (int i = 0; i < liveMenu.getItemCount(); i++) {
			JMenuItem mi = liveMenu.getItem(i);
			if (mi != null && name.equals(mi.getName())) {
				return mi;
			}
		}
		return null;
	}

	private Icon getSelectedIcon(boolean isSelected) {
		return GMDql.getMenuImageIcon(isSelected ? "selected" : "blank");
	}

	private void resetLiveMenuItems() {
		Iterator<JMenuItem> it = liveMenuItems.iterator();
		while (it.hasNext()) {
			it.next().setIcon(getSelectedIcon(false));
		}
	}

	public void removeLiveMenu(String sheetTitle) {
		JMenuItem mi = findLiveItem(sheetTitle);
		if (mi != null) {
			liveMenu.remove(mi);
			liveMenuItems.remove(mi);
		}
		// Only the separator is left after the last live item went.
		if (liveMenu != null && liveMenu.getItemCount() == WINDOW_FIXED_COUNT + 1) {
			liveMenu.remove(WINDOW_FIXED_COUNT);
		}
	}

	public void removeAllLiveMenu() {
		liveMenuItems.clear();
		if (liveMenu == null) {
			return;
		}
		for (int i = liveMenu.getItemCount() - 1; i >= WINDOW_FIXED_COUNT; i--) {
			liveMenu.remove(i);
		}
	}

	public void renameLiveMenu(String srcName, String tarName) {
		JMenuItem mi = findLiveItem(srcName);
		if (mi != null) {
			mi.setName(PRE_LIVE_MENU + tarName);
			mi.setText(tarName);
		}
	}

	/**
	 * Makes the window menu of this bar the live menu; call after the window menu is added.
	 */
	public void resetLiveMenu() {
		liveMenuItems = tmpLiveMenuItems;
		liveMenu = tmpLiveMenu;
	}

	/**
	 * File menu items are shared by id, so the window menu is built once and reused.
	 */
	protected JMenu getWindowMenu() {
		if (windowMenu != null) {
			return windowMenu;
		}
		JMenu menu = getMenu("window", 'W', true);
		menu.add(newMenuItem((short) 205, "window.cascade", 'C', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 210, "window.tilehorizontal", 'H', Boolean.FALSE));
		menu.add(newMenuItem((short) 215, "window.tilevertical", 'V', Boolean.FALSE));
		menu.add(newMenuItem((short) 220, "window.layer", 'L', Boolean.FALSE));
		windowMenu = menu;
		return menu;
	}

	protected JMenu getSystemMenu() {
		JMenu menu = getMenu("system", 'T', true);
		JMenuItem mi = newMenuItem(GCDql.iDATA_SOURCE, GCDql.DATA_SOURCE, 'S', Boolean.FALSE, true);
		mi.setVisible(GVDql.isDBEnabled);
		mi.setEnabled(GVDql.isDBEnabled);
		menu.add(mi);
		menu.add(newMenuItem(GCDql.iOPTIONS, GCDql.OPTIONS, 'O', Boolean.FALSE, true));
		return menu;
	}

	protected JMenu getHelperMenu() {
		if (helpMenu != null) {
			return helpMenu;
		}
		JMenu menu = getMenu("help", 'H', true);
		menu.add(newMenuItem(GCDql.iABOUT, GCDql.ABOUT, 'A', Boolean.FALSE, true));
		menu.add(newMenuItem(GCDql.iMEMORYTIDY, GCDql.MEMORYTIDY, 'G', Boolean.FALSE));
		helpMenu = menu;
		return menu;
	}

	/**
	 * Commands on the AIO cloud: log in and out, its DQL configuration and the tests run there.
	 */
	protected JMenu getAIOMenu() {
		boolean hasCloud = GVDql.fileTree != null && GVDql.fileTree.getCloudList() != null
				&& !GVDql.fileTree.getCloudList().isEmpty();
		JMenu menu = getMenu("aio", 'A', true);
		menu.add(newMenuItem((short) 2401, "cloud.login", 'L', Boolean.FALSE, true));
		JMenuItem mi = newMenuItem((short) 2403, "cloud.logout", 'O', Boolean.FALSE);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		menu.addSeparator();
		mi = newMenuItem(GCDql.iAIO_SET_CONFIG, GCDql.CLOUD_SET_CONFIG, 'C', Boolean.FALSE);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newMenuItem(GCDql.iAIO_DQL_QUERY, "cloud.dqlquery", 'Q', Boolean.FALSE);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newMenuItem(GCDql.iAIO_SEARCH_TEST, "cloud.searchtest", 'T', Boolean.FALSE);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		return menu;
	}

	/**
	 * A copy of an existing item for popup menus; it runs the same command.
	 */
	public JMenuItem cloneMenuItem(short cmdId) {
		JMenuItem mItem = new JMenuItem();
		JMenuItem jmi = (JMenuItem) menuItems.get(cmdId);
		String text = jmi.getText();
		int pos = text.indexOf("(");
		if (pos > 0) {
			text = text.substring(0, pos);
		}
		mItem.setText(text);
		mItem.setName(jmi.getName());
		mItem.setIcon(jmi.getIcon());
		mItem.setVisible(jmi.isVisible());
		mItem.setEnabled(jmi.isEnabled());
		mItem.setAccelerator(jmi.getAccelerator());
		mItem.addActionListener(menuAction);
		return mItem;
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey, Boolean isCtrlKey) {
		return newMenuItem(cmdId, menuId, mneKey, isCtrlKey, false);
	}

	/**
	 * @param isCtrlKey
	 *            null: the key alone is the accelerator; TRUE: ctrl + key; FALSE: none
	 * @param isImageMenu
	 *            whether the item shows the icon of its command
	 */
	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey, Boolean isCtrlKey,
			boolean isImageMenu) {
		JMenuItem mItem = new JMenuItem(mm.getMessage("menu." + menuId), mneKey);
		mItem.setName(Short.toString(cmdId));
		mItem.setIcon(GMDql.getMenuImageIcon(isImageMenu ? menuId : "blank"));
		if (isCtrlKey == null) {
			mItem.setAccelerator(KeyStroke.getKeyStroke(mneKey, 0));
		} else if (isCtrlKey.booleanValue()) {
			mItem.setAccelerator(KeyStroke.getKeyStroke(mneKey, InputEvent.CTRL_MASK));
		}
		mItem.addActionListener(menuAction);
		menuItems.put(cmdId, mItem);
		return mItem;
	}

	protected JMenu getMenu(String menuText, char mneKey, boolean isMainMenu) {
		JMenu menu = new JMenu(mm.getMessage("menu." + menuText));
		menu.setMnemonic(mneKey);
		if (!isMainMenu) {
			menu.setIcon(GMDql.getMenuImageIcon("blank"));
		}
		return menu;
	}

	/**
	 * The recent file submenu, read from the user config file. With auto open on, the newest file
	 * becomes the one opened at start.
	 */
	public JMenu getRecentFile() {
		Action actionOpen = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				JMenuItem tt = (JMenuItem) e.getSource();
				try {
					JInternalFrame sheet = GVDql.appFrame.openSheetFile(tt.getText());
					if (sheet == null) {
						removeRecentFile(tt, this);
					}
				} catch (Throwable ex) {
					GMDql.showException(GVDql.appFrame, ex);
					removeRecentFile(tt, this);
				}
			}
		};
		JMenu menu = getMenu(GCDql.RECENT_FILES, 'F', false);
		try {
			ConfigFile.getConfigFile().loadRecentFiles(fileItem);
		} catch (Throwable ex) {
			Logger.error(ex);
			for (int i = 0; i < fileItem.length; i++) {
				fileItem[i] = new JMenuItem("");
				fileItem[i].setVisible(false);
			}
		}
		for (int i = 0; i < fileItem.length; i++) {
			fileItem[i].addActionListener(actionOpen);
			menu.add(fileItem[i]);
		}
		if (StringUtils.isValidString(fileItem[0].getText()) && ConfigOptions.bAutoOpen.booleanValue()
				&& !StringUtils.isValidString(GVDql.autoOpenFileName)) {
			GVDql.autoOpenFileName = fileItem[0].getText();
		}
		return menu;
	}

	/**
	 * Drops a recent file that no longer exists; the list closes up and a hidden blank slot is
	 * added at the end.
	 */
	private void removeRecentFile(JMenuItem tt, Action actionOpen) {
		String name = tt.getText();
		if (!StringUtils.isValidString(name) || new File(name).exists()) {
			return;
		}
		int index = -1;
		for (int i = 0; i < fileItem.length; i++) {
			if (name.equalsIgnoreCase(fileItem[i].getText())) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		for (int i = index; i < fileItem.length - 1; i++) {
			fileItem[i].setText(fileItem[i + 1].getText());
			fileItem[i].setVisible(fileItem[i].getText().length() > 0);
		}
		fileItem[fileItem.length - 1].setText("");
		fileItem[fileItem.length - 1].setVisible(false);
		storeRecentFiles();
	}

	/**
	 * Moves the file to the top of the recent files; a new name pushes the last one out.
	 */
	public void refreshRecentFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return;
		}
		int point = fileItem.length - 1;
		for (int i = 0; i < fileItem.length; i++) {
			if (fileName.equals(fileItem[i].getText())) {
				point = i;
				break;
			}
		}
		for (int i = point; i > 0; i--) {
			String tempFileName = fileItem[i - 1].getText();
			fileItem[i].setText(tempFileName);
			fileItem[i].setVisible(!tempFileName.equals(""));
		}
		fileItem[0].setText(fileName);
		fileItem[0].setVisible(true);
		storeRecentFiles();
	}

	private void storeRecentFiles() {
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			cf.storeRecentFiles(fileItem);
			cf.save();
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * One listener for all command items; the command id is the item name.
	 */
	private static ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			short cmdId = Short.parseShort(mi.getName());
			try {
				GMDql.executeCmd(cmdId);
			} catch (Throwable ex) {
				GMDql.showException(GVDql.appFrame, ex);
			}
		}
	};
}
