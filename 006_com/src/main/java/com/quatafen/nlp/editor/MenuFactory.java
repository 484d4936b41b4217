/*
 * Builds a Swing menu bar whose command items are kept in a static map from short command id to
 * item. Each item stores its id as its component name, and one shared listener parses that name
 * back and passes it to GMQuery.executeCmd. The window menu doubles as a "live" menu with one item
 * per open sheet; the current sheet's item gets the selected icon and the others a blank one. Two
 * fixed arrays of items hold the recent connections and recent files as move-to-front lists, and
 * each change is saved through ConfigFile. Subclasses must set tmpLiveMenu and then call
 * resetLiveMenu before live items can be added.
 */
package com.quatafen.nlp.editor;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigMenuAction;
import com.quatafen.ide.spl.dql.ConfigFile;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.Container;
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
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 处理菜单的基类
 *
 */
public class MenuFactory extends JMenuBar {

	private static final long serialVersionUID = 1L;

	/**
	 * refreshRecentConn reads and writes only slots 0 to 4, so those must hold items before it is
	 * called.
	 */
	public JMenuItem[] connItem = new JMenuItem[20]; // 最近连接

	/**
	 * removeRecentFile replaces this array with a new one of 20 items, so hold no copies of the
	 * old reference.
	 */
	public JMenuItem[] fileItem = new JMenuItem[20]; // 最近打开的文件

	/**
	 * 由resetLiveMenu设为当前的LiveMenu
	 */
	protected JMenu tmpLiveMenu;

	/**
	 * LiveMenu集合
	 */
	protected static HashSet liveMenuItems = new HashSet();

	/**
	 * Static and set only by resetLiveMenu; while it is null, addLiveMenu does nothing.
	 */
	protected static JMenu liveMenu;

	/**
	 * 当前已存在的菜单项列表
	 */
	protected static HashMap<Short, Object> menuItems = new HashMap<Short, Object>();

	/**
	 * 设置指定菜单项的使用状态
	 *
	 * @param ids
	 *            菜单项Id数组
	 * @param isEnable
	 *            使用情况
	 */
	public void setEnable(short[] ids, boolean isEnable) {
		// Ids with no registered item are skipped without error.
		for (int i = 0; i < ids.length; i++) {
			JMenuItem mi = (JMenuItem) menuItems.get(new Short(ids[i]));
			if (mi != null) {
				mi.setEnabled(isEnable);
			}
		}
	}

	/**
	 * 返回菜单项目
	 *
	 * @param menuId
	 *            指定的菜单项目ID
	 * @return 菜单项，不存在时为null
	 */
	public JMenuItem getJMenuItem(short menuId) {
		return (JMenuItem) menuItems.get(new Short(menuId));
	}

	/**
	 * Live items are looked up by component name; the prefix keeps them apart from command items,
	 * whose names are numeric ids.
	 */
	private final String PRE_LIVE_MENU = "live_";

	/**
	 * LiveMenu的实现
	 *
	 * @param sheetTitle
	 *            要添加的LiveMenu的名称
	 */
	public void addLiveMenu(String sheetTitle) {
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object o = e.getSource();
					if (o == null) {
						return;
					}
					JMenuItem rmi = (JMenuItem) o;
					rmi.setIcon(getSelectedIcon(true));
					JMenuItem tt = (JMenuItem) e.getSource();
					JInternalFrame sheet = GVQuery.appFrame.getSheet(tt
							.getText());
					GVQuery.appFrame.showSheet(sheet);
					GVQuery.toolWin.refreshSheet(sheet);
				} catch (Throwable ex) {
					GMQuery.showException(GVQuery.appFrame, ex);
				}
			}
		};

		// Checked after the action is built, so with no live menu the action is simply dropped.
		if (liveMenu == null) {
			return;
		}
		JMenuItem mi = GMQuery.getMenuByName(this, PRE_LIVE_MENU + sheetTitle);
		// Every known live item is set back to the blank icon first, so only the item handled
		// below ends up marked as selected.
		resetLiveMenuItems();
		if (mi == null) {
			// The window menu built by getWindowMenu has four command items, so a count of 4 means
			// no separator or live item exists yet.
			if (liveMenu.getItemCount() == 4) { // 如果还没添加过LiveMenu，则先添加一条分割线
				liveMenu.addSeparator();
			}
			JMenuItem rmi = new JMenuItem(sheetTitle);
			rmi.setName(PRE_LIVE_MENU + sheetTitle);
			rmi.addActionListener(action);
			liveMenu.add(rmi);
			liveMenuItems.add(rmi);
			rmi.setIcon(getSelectedIcon(true));
		} else {
			JMenuItem rmi = mi;
			rmi.setIcon(getSelectedIcon(true));
		}
	}

	private Icon getSelectedIcon(boolean isSelected) {
		if (isSelected) {
			return GMQuery.getMenuImageIcon("selected");
		} else {
			return GMQuery.getMenuImageIcon("blank");
		}
	}

	/**
	 * 根据sheetTitle删除一个LiveMenu
	 *
	 * @param sheetTitle
	 */
	public void removeLiveMenu(String sheetTitle) {
		JMenuItem mi = GMQuery.getMenuByName(this, PRE_LIVE_MENU + sheetTitle);
		if (mi != null) {
			liveMenu.remove(mi);
			liveMenuItems.remove(mi);
		}

		// A count of 5 means only the four window commands and the separator remain, so the
		// separator at index 4 is removed as well.
		if (liveMenu != null && liveMenu.getItemCount() == 5) {
			liveMenu.remove(4);
		}
	}

	/**
	 * 删除所有LiveMenu
	 */
	public void removeAllLiveMenu() {
		liveMenuItems.clear();
		if (liveMenu == null || liveMenu.getItemCount() < 5) {
			return;
		}
		int ic = liveMenu.getItemCount();
		// Removes from the end down to index 4, so the indices still to be removed stay valid, and
		// the four window commands are kept.
		for (int i = ic - 1; i >= 4; i--) {
			liveMenu.remove(i);
		}
	}

	public void renameLiveMenu(String srcName, String tarName) {
		JMenuItem mi = GMQuery.getMenuByName(this, PRE_LIVE_MENU + srcName);
		if (mi != null) {
			// Both the name and the text must change, because lookups use the name and the click
			// action finds the sheet by the text.
			mi.setName(PRE_LIVE_MENU + tarName);
			mi.setText(tarName);
		}
	}

	private void resetLiveMenuItems() {
		Iterator it = liveMenuItems.iterator();
		while (it.hasNext()) {
			JMenuItem rmi = (JMenuItem) it.next();
			rmi.setIcon(getSelectedIcon(false));
		}
	}

	public void refreshRecentConn(String dsName) {
		if (!StringUtils.isValidString(dsName))
			return;
		// The default of 4 means a new name pushes out the fifth entry. For example, [a,b,c,d,e]
		// with "c" gives point 2 and becomes [c,a,b,d,e], while with "x" it becomes [x,a,b,c,d].
		int point = 4;
		for (int i = 0; i < 5; i++) {
			String tempConnName = connItem[i].getText();
			if (dsName.equals(tempConnName)) {
				point = i;
				break;
			}
		}
		for (int i = point; i > 0; i--) {
			String tempConnName = connItem[i - 1].getText();
			connItem[i].setText(tempConnName);
			// Slots whose shifted-in text is empty are hidden.
			connItem[i].setVisible(!tempConnName.equals(""));
		}
		connItem[0].setText(dsName);
		connItem[0].setVisible(true);
		try {
			ConfigFile.getConfigFile().storeRecentConnections(connItem);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置菜单项的使用情况
	 *
	 * @param menuId
	 *            菜单项ID
	 * @param enabled
	 *            使用情况
	 */
	public void setMenuIdEnabled(short menuId, boolean enabled) {
		JMenuItem mi = (JMenuItem) menuItems.get(new Short(menuId));
		if (mi == null) {
			return;
		}
		mi.setEnabled(enabled);
	}

	/**
	 * 设置菜单项的可见性
	 *
	 * @param menuId
	 *            菜单项ID
	 * @param visible
	 *            是否显示
	 */
	public void setMenuIdVisible(short menuId, boolean visible) {
		JMenuItem mi = (JMenuItem) menuItems.get(new Short(menuId));
		if (mi == null) {
			return;
		}
		mi.setVisible(visible);
	}

	/**
	 * 返回指定菜单项的图标，先找png，找不到再找gif
	 *
	 * @param menuId
	 * @return 图标
	 */
	public static ImageIcon getImageIcon(String menuId) {
		// Only text after the first dot is used, so "file.new" looks for m_new.png and then
		// m_new.gif. A dot at index 0 leaves the id whole.
		int dot = menuId.indexOf(".");
		String iconText;
		if (dot > 0)
			iconText = menuId.substring(dot + 1);
		else
			iconText = menuId;
		String iconPath;
		iconPath = "/com/quatafen/nlp/editor/images/m_"
				+ iconText.toLowerCase() + ".png";
		ImageIcon imagIcon = GMQuery.getImageIcon(iconPath, false);
		if (imagIcon == null) {
			iconPath = "/com/quatafen/nlp/editor/images/m_"
					+ iconText.toLowerCase() + ".gif";
			imagIcon = GMQuery.getImageIcon(iconPath);
			return imagIcon;
		} else {
			return imagIcon;
		}
	}

	/**
	 * Static, so after resetLiveMenu every instance shares this one set as liveMenuItems.
	 */
	protected static HashSet tmpLiveMenuItems = new HashSet();

	public void resetLiveMenu() {
		liveMenuItems = tmpLiveMenuItems;
		liveMenu = tmpLiveMenu;
	}

	/**
	 * 系统菜单，必须要有。
	 *
	 * @return 系统菜单
	 */
	protected JMenu getSystemMenu() {
		JMenu menu = getMenu("system", 'T', true);

		menu.add(newMenuItem((short) 5433, "system.options", 'O', false, true));
		return menu;
	}

	protected JMenu getWindowMenu() {
		// The window menu is cached in a static field, so every instance gets the same menu
		// object.
		if (windowMenu != null) {
			return windowMenu;
		}

		JMenu menu = getMenu("window", 'W', true);
		menu.add(newMenuItem((short) 205, "window.cascade", 'C',
				false, true));
		menu.add(newMenuItem((short) 210,
				"window.tilehorizontal", 'H', false));
		menu.add(newMenuItem((short) 215,
				"window.tilevertical", 'V', false));
		menu.add(newMenuItem((short) 220, "window.layer", 'L', false));

		windowMenu = menu;
		return menu;
	}

	/**
	 * 依据配置内容创建菜单项
	 *
	 * @param el
	 *            配置元素。属性text为菜单项文本，hotKey为菜单键；子节点commonderClass为命令类名，commonderArgs为命令的参数。
	 * @return 创建的菜单项
	 * @throws Exception
	 *             xml解析时可能抛出的异常
	 */
	public static JMenuItem getNewItem(Node el) throws Exception {
		// Returns null when the text attribute, the commonderClass child or the commonderArgs
		// child is missing. The class is created by reflection and must be a ConfigMenuAction;
		// class-loading and cast failures are thrown to the caller.
		NodeList list = el.getChildNodes();
		NamedNodeMap attributes = el.getAttributes();
		Node node = attributes.getNamedItem("text");

		if (node == null)
			return null;

		String text = node.getNodeValue();
		node = getChild(list, "commonderClass");

		if (node == null)
			node = getChild(list, "commonderClass");

		if (node == null)
			return null;

		String classname = node.getNodeValue();
		node = getChild(list, "commonderArgs");

		if (node == null)
			node = getChild(list, "commonderArgs");

		if (node == null)
			return null;

		String pathname = node.getNodeValue();
		JMenuItem jmenuitem = new JMenuItem(text);
		ConfigMenuAction cma = (ConfigMenuAction) Class.forName(classname)
				.newInstance();
		cma.setConfigArgument(pathname);
		jmenuitem.addActionListener(cma);
		Node hotKeyNode = attributes.getNamedItem("hotKey");
		String hotKey = hotKeyNode == null ? null : hotKeyNode.getNodeValue();
		if (hotKey != null && !"".equals(hotKey)) {
			// Only the first character of hotKey becomes the mnemonic.
			jmenuitem.setMnemonic(hotKey.charAt(0));
		}
		return jmenuitem;
	}

	/**
	 * Returns the first child (normally the text node) of the first node with a matching name, or
	 * null if no node matches.
	 */
	private static Node getChild(NodeList list, String key) {
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);

			if (node.getNodeName().equals(key))
				return node.getChildNodes().item(0);
		}

		return null;
	}

	/**
	 * 复制已存在的菜单构建出新的菜单项
	 *
	 * @param cmdId
	 *            需要复制的菜单Id
	 * @return 复制的菜单
	 */
	public JMenuItem cloneMenuItem(short cmdId) {
		JMenuItem mItem = new JMenuItem();
		// The id must already be registered; an unknown id leaves jmi null and fails on the next
		// line.
		JMenuItem jmi = (JMenuItem) menuItems.get(new Short(cmdId));

		String text = jmi.getText();
		// Drops any text from the first "(" onward, so "Save(S)" becomes "Save"; a "(" at index 0
		// is kept.
		int pos = text.indexOf("(");
		if (pos > 0) {
			text = text.substring(0, pos);
		}
		mItem.setText(text);

		short cmd = Short.parseShort(jmi.getName());
		mItem.setName(Integer.toString(cmd));

		mItem.setIcon(jmi.getIcon());

		mItem.setVisible(jmi.isVisible());
		mItem.setEnabled(jmi.isEnabled());
		mItem.setAccelerator(jmi.getAccelerator());

		// The clone shares the command listener and name, so it runs the same command. It is not
		// put in menuItems, though, so setEnable and the other id-based calls do not reach it.
		mItem.addActionListener(menuAction);

		return mItem;
	}

	protected JMenu getMenuItem(boolean isMainMenu, String menuId, char mneKey) {
		return getMenuItem(isMainMenu, menuId, mneKey, true);
	}

	protected JMenu getMenuItem(boolean isMainMenu, String menuId, char mneKey,
			boolean convert) {
		String text;
		if (convert) {
			text = mm.getMessage("menu." + menuId);
		} else {
			text = menuId;
		}
		JMenu mItem = new JMenu(text);
		if (!isMainMenu) {
			// Submenus that are not top-level get the blank icon, as plain command items do.
			mItem.setIcon(GMQuery.getMenuImageIcon("blank"));
		}
		if (StringUtils.isValidString(String.valueOf(mneKey))) {
			mItem.setMnemonic(mneKey);
		}

		return mItem;
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean isCtrlKey) {
		return newMenuItem(cmdId, menuId, mneKey, isCtrlKey, false);
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean isCtrlKey, boolean isImageMenu) {
		return newMenuItem(cmdId, menuId, mneKey, isCtrlKey, isImageMenu, mm);
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean isCtrlKey, boolean isImageMenu, MessageManager tmpMM) {
		JMenuItem mItem = getMenuItem(cmdId, menuId, mneKey, isCtrlKey,
				isImageMenu, tmpMM);
		mItem.addActionListener(menuAction);
		// A repeated cmdId replaces the earlier map entry. The earlier item stays in its menu, but
		// id-based calls no longer reach it.
		menuItems.put(new Short(cmdId), mItem);
		return mItem;
	}

	/**
	 * 获得菜单项目
	 *
	 * @param cmdId
	 *            菜单命令ID
	 * @param menuId
	 *            菜单文本的ID
	 * @param mneKey
	 *            菜单键
	 * @param accelerator
	 *            null 以mneKey为快捷键，true 以ctrl + mneKey为快捷键，
	 *            false 则不赋快捷键
	 * @param isImageMenu
	 *            该菜单是否已图标的方式出现
	 * @return MItem
	 */
	private JMenuItem getMenuItem(short cmdId, String menuId, char mneKey,
			Boolean accelerator, boolean isImageMenu, MessageManager tmpMM) {
		// The two-argument JMenuItem constructor also sets mneKey as the mnemonic.
		JMenuItem mItem = new JMenuItem(tmpMM.getMessage("menu." + menuId),
				mneKey);
		// menuAction parses this name back into the command id, so it must stay a numeric short.
		mItem.setName(Short.toString(cmdId));

		if (isImageMenu) {
			mItem.setIcon(GMQuery.getMenuImageIcon(menuId));
		} else {
			mItem.setIcon(GMQuery.getMenuImageIcon("blank"));
		}

		// Null binds the bare key, TRUE binds Ctrl plus the key, and FALSE binds no accelerator.
		if (accelerator == null) {
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, 0);
			mItem.setAccelerator(ks);
		} else if (accelerator.booleanValue()) {
			int mask = InputEvent.CTRL_MASK;
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, mask);
			mItem.setAccelerator(ks);
		}
		return mItem;
	}

	/**
	 * 生成最近打开文件列表的内容
	 *
	 * @return 最近打开文件菜单
	 */
	public JMenu getRecentFile() {
		Action actionNew = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				JMenuItem tt = (JMenuItem) e.getSource();
				try {
					JInternalFrame sheet = GVQuery.appFrame.openSheetFile(tt
							.getText());
					if (sheet == null) {
						// A file that fails to open, or opens no sheet, is offered for removal;
						// removeRecentFile only drops it if the file no longer exists on disk.
						removeRecentFile(tt, this);
					}
				} catch (Throwable ex) {
					GMQuery.showException(GVQuery.appFrame, ex);
					removeRecentFile(tt, this);
				}
			}
		};

		try {
			JMenu menu = getMenu("file.recentfiles", 'F', false);
			// 读配置
			ConfigFile.getConfigFile().loadRecentFiles(fileItem);
			for (int i = 0; i < 20; i++) {
				fileItem[i].addActionListener(actionNew);
				menu.add(fileItem[i]);
				if (i == 0
						&& StringUtils
								.isValidString(fileItem[0].getText())) {
					// Only the first entry, and only when auto-open is enabled and no file was
					// chosen already, becomes the file opened at startup.
					if (ConfigOptions.bAutoOpen
							&& !StringUtils.isValidString(GVQuery.autoOpenFileName)) {
						GVQuery.autoOpenFileName = fileItem[0]
								.getText();
					}
				}
			}
			return menu;
		} catch (Throwable ex) {
			GMQuery.showException(GVQuery.appFrame, ex);
			// On failure the caller receives null instead of a menu.
			return null;
		}
	}

	private void removeRecentFile(JMenuItem tt, Action actionNew) {
		if (StringUtils.isValidString(tt.getText())) {
			File f = new File(tt.getText());
			if (!f.exists() && fileItem != null) {
				int len = fileItem.length;
				int index = -1;
				for (int i = 0; i < len; i++) {
					// The match ignores case, and only the first match is removed.
					if (tt.getText().equalsIgnoreCase(
							fileItem[i].getText())) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					return;
				}
				// Entries after the match move up one place and a hidden blank item fills the last
				// slot. For example, with index 3 slots 0–2 are copied as is, 4–19 move to 3–18,
				// and 19 is new.
				JMenuItem[] newFileItem = new JMenuItem[20];
				if (index > 0) {
					System.arraycopy(fileItem, 0, newFileItem, 0,
							index);
				}
				if (index < len - 1) {
					System.arraycopy(fileItem, index + 1,
							newFileItem, index, len - index - 1);
				}
				newFileItem[len - 1] = new JMenuItem("");
				newFileItem[len - 1].setVisible(false);
				newFileItem[len - 1].addActionListener(actionNew);
				fileItem = newFileItem;
				try {
					ConfigFile.getConfigFile().storeRecentFiles(
							fileItem);
				} catch (Throwable e1) {
					Logger.error(e1);
				}
				try {
					ConfigFile.getConfigFile().loadRecentFiles(
							fileItem);
				} catch (Throwable e1) {
					Logger.error(e1);
				}
				// loadRecentFiles makes new items, so the recent-files menu built by
				// getRecentFile is refilled with them: the missing entry leaves it and the blank
				// slot joins it.
				Container parent = tt.getParent();
				if (parent != null) {
					parent.removeAll();
					for (int i = 0; i < len; i++) {
						fileItem[i].addActionListener(actionNew);
						parent.add(fileItem[i]);
					}
				}
			}
		}
	}

	public void refreshRecentFile(String fileName) {
		if (!StringUtils.isValidString(fileName))
			return;
		// Same move-to-front rule as refreshRecentConn but over 20 slots, so a new name pushes out
		// entry 19.
		int point = 19;
		for (int i = 0; i < fileItem.length; i++) {
			String tempFileName = fileItem[i].getText();
			if (fileName.equals(tempFileName)) {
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

		try {
			ConfigFile.getConfigFile().storeRecentFiles(fileItem);
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	private static ActionListener menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JMenuItem mi = (JMenuItem) e.getSource();
			String menuId = mi.getName();
			// A name that is not a number throws NumberFormatException here, so only items built
			// by newMenuItem or cloneMenuItem should use this listener.
			short cmdId = Short.parseShort(menuId);
			GMQuery.executeCmd(cmdId);
		}
	};

	public static JMenu windowMenu;

	/**
	 * 依据菜单标识和菜单键获得菜单
	 *
	 * @param menuText
	 *            菜单标识ID
	 * @param mneKey
	 *            菜单键
	 * @param isMainMenu
	 *            是否为主菜单
	 * @return 生成的菜单
	 */
	protected JMenu getMenu(String menuText, char mneKey, boolean isMainMenu) {
		// The key is resolved to display text as "menu." + key before GMQuery builds the menu.
		menuText = mm.getMessage("menu." + menuText);

		return GMQuery.getMenu(menuText, mneKey, isMainMenu);
	}

	/**
	 * As an instance field initializer it runs before any subclass constructor body, so menu
	 * building in MenuLexicon's constructor can use it.
	 */
	private MessageManager mm = IdeMessage.get();

}
