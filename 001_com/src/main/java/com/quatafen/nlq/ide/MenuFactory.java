/*
 * Builds the IDE's Swing menu bar and keeps its changing parts in step with the application.
 * Command items come from newMenuItem, which stores the command ID in the item's name and
 * registers the item in the static menuItems map. It also attaches one shared listener that hands
 * the ID to GMQuery.executeCmd, and the enable, visibility and clone methods later find items
 * through that map. Open sheets are listed after the first four entries of the static liveMenu and
 * are found by a "live_" name prefix. Recent files and connections sit in fixed arrays that are
 * shifted in place and stored through ConfigFile, and extra help entries are read from a
 * per-language XML file.
 */
package com.quatafen.nlq.ide;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigMenuAction;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Most state here is static, so every instance shares the registered items, the live window list
 * and the cached window and help menus.
 */
public class MenuFactory extends JMenuBar {
	private static final long serialVersionUID = 1L;
	/**
	 * 最近连接菜单项
	 */
	public JMenuItem[] connItem = new JMenuItem[20];

	/**
	 * 文件菜单
	 */
	public JMenuItem[] fileItem = new JMenuItem[20];
	/**
	 * Copied into the static liveMenu by resetLiveMenu.
	 */
	protected JMenu tmpLiveMenu;
	/**
	 * 当前打开窗口的菜单项
	 */
	protected static HashSet liveMenuItems = new HashSet();
	/**
	 * 保存当前菜单项的LiveMenu
	 */
	protected static JMenu liveMenu;
	/**
	 * 菜单项
	 */
	protected static HashMap menuItems = new HashMap();
	/**
	 * Prefixed to a sheet title to form an item name; command items are named by numeric command
	 * IDs, so the two kinds of name cannot match.
	 */
	private final String livePrefix = "live_";
	/**
	 * Set by getWindowMenu on its first build and returned unchanged to every instance afterwards.
	 */
	public static JMenu windowMenu;
	/**
	 * 帮助菜单始终保持一个实例
	 */
	public static JMenu helpMenu;

	/**
	 * 服务器菜单始终保持一个实例
	 */
	public static JMenu serverMenu;

	/**
	 * After resetLiveMenu, liveMenuItems refers to this same set object, so later adds and clears
	 * through either field act on one set.
	 */
	protected static HashSet tmpLiveMenuItems = new HashSet();

	/**
	 * 设置菜单是否可用
	 * @param menuIds short[] 
	 * @param enable boolean
	 */
	public void setEnable(short[] menuIds, boolean enable) {
		// IDs with no registered item are skipped; each short is boxed to a Short, which matches
		// the keys newMenuItem stores.
		for (int i = 0; i < menuIds.length; i++) {
			JMenuItem mi = (JMenuItem) menuItems.get(menuIds[i]);
			if (mi != null)
				mi.setEnabled(enable);
		}
	}

	/**
	 * 根据菜单栏ID获取对应的JMenuItem
	 * @param menuId short
	 */
	public JMenuItem getJMenuItem(short menuId) {
		// Returns null for an ID never registered through newMenuItem.
		return (JMenuItem) menuItems.get(menuId);
	}

	/**
	 * 添加当前打开窗口的菜单项
	 */
	public void addLiveMenu(String sheetTitle) {
		// Shared by live items made in this call: marks the clicked item as selected, then fetches
		// the sheet whose title equals the item text, brings it forward and refreshes the tool
		// window. Any error goes to GMQuery.showException.
		Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object o = e.getSource();
					if (o == null) {
						return;
					}
					JMenuItem rmi = (JMenuItem) o;
					rmi.setIcon(getLiveIcon(true));

					JMenuItem tt = (JMenuItem) e.getSource();
					JInternalFrame sheet = GVQuery.appFrame.getSheet(tt
							.getText());
					GVQuery.appFrame.showSheet(sheet);
					GVQuery.toolWin.refreshSheet(sheet);

				} catch (Throwable e2) {
					GMQuery.showException(GVQuery.appFrame, e2);
				}
			}
		};
		// With no live menu there is nowhere to list the sheet, so the call does nothing.
		if (liveMenu == null) {
			return;
		}
		// Window entries are found by their name, which is the "live_" prefix plus the sheet
		// title. renameLiveMenu adds the prefix itself, so callers pass plain sheet titles.
		JMenuItem mi = GMQuery.getMenuByName(this, livePrefix + sheetTitle);

		// Clearing every tracked icon first leaves only the entry for sheetTitle marked as
		// selected.
		resetLiveIcons();
		if (mi == null) {
			// A count of 4 means only the fixed entries are present, so a separator goes in before
			// the first sheet entry; it sits at index 4, which both remove methods rely on.
			if (liveMenu.getItemCount() == 4) {
				liveMenu.addSeparator();
			}
			JMenuItem rmi = new JMenuItem(sheetTitle);
			rmi.setName(livePrefix + sheetTitle);
			rmi.addActionListener(action);
			liveMenu.add(rmi);
			// Tracked so resetLiveIcons can clear its selection mark later.
			liveMenuItems.add(rmi);
			rmi.setIcon(getLiveIcon(true));
		} else {
			// An entry for this title already exists, so it is only re-marked instead of being
			// added twice.
			JMenuItem rmi = mi;
			rmi.setIcon(getLiveIcon(true));
		}
	}

	/**
	 * 获得当前开启sheet icon
	 * 
	 * @param isSelected
	 *            boolean
	 */
	private Icon getLiveIcon(boolean isSelected) {
		if (isSelected) {
			return GMQuery.getMenuImageIcon("selected");
		} else {
			return GMQuery.getMenuImageIcon("blank");
		}
	}

	/**
	 * 移除当前livemenu
	 * 
	 * @param sheetTitle
	 */
	public void removeLiveMenu(String sheetTitle) {

		// Same prefixed-name lookup as addLiveMenu; an unknown title changes nothing except
		// through the separator check below.
		JMenuItem mi = GMQuery.getMenuByName(this, livePrefix + sheetTitle);
		if (mi != null) {
			liveMenu.remove(mi);
			liveMenuItems.remove(mi);
		}
		//系统有四个固定的实时文档；
		if (liveMenu != null && liveMenu.getItemCount() == 5) {
			// Five items left means four fixed entries plus the separator, so once the last sheet
			// entry is gone the separator at index 4 goes too.
			liveMenu.remove(4);
		}
	}

	/**
	 * 删除全部的livemenu
	 */
	public void removeAllLiveMenu() {

		// Only the tracking set is cleared here; the items leave the menu in the loop below.
		liveMenuItems.clear();

		if (liveMenu != null && liveMenu.getItemCount() >= 5) {
			int ic = liveMenu.getItemCount();
			// Removing from the end keeps lower indices valid. Example: with 7 items, indices 6, 5
			// and 4 go, leaving the four fixed entries.
			for (int i = ic - 1; i >= 4; i--) {
				liveMenu.remove(i);
			}
		}
	}

	/**
	 * 重命名当前livemenu
	 * 
	 * @param srcName
	 * @param tarName
	 */
	public void renameLiveMenu(String srcName, String tarName) {
		// Name and text both change, so later lookups by the new title and clicks, which match
		// sheets by item text, keep working; an unknown srcName is ignored.
		JMenuItem mi = GMQuery.getMenuByName(this, livePrefix + srcName);
		if (mi != null) {
			mi.setName(livePrefix + tarName);
			mi.setText(tarName);
		}
	}

	/**
	 * 重置所有live menuitem
	 */
	private void resetLiveIcons() {
		Iterator it = liveMenuItems.iterator();
		while (it.hasNext()) {
			JMenuItem rmi = (JMenuItem) it.next();
			rmi.setIcon(getLiveIcon(false));
		}
	}

	/**
	 * 刷新历史连接
	 * 
	 * @param dsName
	 */
	public void refreshRecentConn(String dsName) {
		// A name rejected by StringUtils.isValidString leaves the list and the stored config
		// untouched.
		if (!StringUtils.isValidString(dsName)) {
			return;
		}
		// point is the slot the name moves out of; only slots 0 to 4 are scanned, and the default
		// 4 makes a new name push out the fifth. Example: A,B,C,D,E with C gives C,A,B,D,E; with X
		// gives X,A,B,C,D.
		int point = 4;
		for (int i = 0; i < 5; i++) {
			String tempConnName = connItem[i].getText();
			if (dsName.equals(tempConnName)) {
				point = i;
				break;
			}
		}

		// Each slot from point down to 1 takes the text of the slot above it, and a slot that
		// receives empty text is hidden.
		for (int i = point; i > 0; i--) {
			String tempConnName = connItem[i - 1].getText();
			connItem[i].setText(tempConnName);
			connItem[i].setVisible(!tempConnName.equals(""));
		}
		connItem[0].setText(dsName);
		connItem[0].setVisible(true);
		try {
			// The whole array is written back; a storage failure is printed and the menu stays
			// reordered in memory.
			ConfigFile.getConfigFile().storeRecentConnections(connItem);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置主菜单ID项是否可用
	 * 
	 * @param menuId
	 *            short
	 * @param enable
	 *            boolean
	 */
	public void setMenuIdEnabled(short menuId, boolean enable) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setEnabled(enable);
		}
	}

	/**
	 * 设置主菜单ID项是否可见
	 * 
	 * @param menuId
	 *            short
	 * @param vis
	 *            boolean
	 */
	public void setMenuIdVisible(short menuId, boolean vis) {
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setVisible(vis);
		}
	}

	/**
	 * 获得MenuId对应的图标
	 * 
	 * @param menuId
	 * @return ImageIcon
	 */
	public static ImageIcon getImageIcon(String menuId) {
		String iconPath;
		// Only the part after the first dot names the icon, and only when that dot is not at
		// position 0. Example: "file.open" looks for m_open.png, then m_open.gif.
		int dot = menuId.indexOf(".");
		String iconText;
		if (dot > 0) {
			iconText = menuId.substring(dot + 1);
		} else {
			iconText = menuId;
		}

		iconPath = "/com/quatafen/nlq/ide/images/m_"
				+ iconText.toLowerCase() + ".png";
		// The PNG is tried first; if it cannot be loaded, the GIF lookup's result is returned as
		// is.
		ImageIcon ii = GMQuery.getImageIcon(iconPath, false);
		if (ii == null) {
			iconPath = "/com/quatafen/nlq/ide/images/m_"
					+ iconText.toLowerCase() + ".gif";
			return GMQuery.getImageIcon(iconPath);
		} else {
			return ii;
		}
	}

	/**
	 * 菜单文字资源
	 */
	private MessageManager messages = IdeMessage.get();

	/**
	 * 重置Livemenu
	 */
	public void resetLiveMenu() {
		// Both static fields now point to this instance's objects for every MenuFactory; the set
		// is shared by reference, not copied.
		liveMenuItems = tmpLiveMenuItems;
		liveMenu = tmpLiveMenu;
	}

	/**
	 * 系统菜单
	 * 
	 * @return JMenu
	 */
	protected JMenu getSystemMenu() {
		JMenu menu = getMenu("system", 'T', true);

		// 系统配置
		JMenuItem mi = newMenuItem(GCQuery.iDATA_SOURCE,
				"system.datasource", 'S', Boolean.FALSE, true);
		menu.add(mi);
		menu.addSeparator();

		// 参数配置
		menu.add(newMenuItem(GCQuery.iOPTIONS,
				"system.options", 'O', Boolean.FALSE, true));
		return menu;
	}

	/**
	 * 应用菜单
	 * 
	 * @return JMenu
	 */
	protected JMenu getAppMenu() {
		JMenu menu = getMenu("app", 'W', true);

		// Start and stop are enabled as opposites from GVQuery.isDBStarted at build time; later
		// changes to that flag are not reflected here.
		JMenuItem mi = newMenuItem(GCQuery.iSTART_DB,
				"app.startdb", 'D', Boolean.FALSE);
		mi.setEnabled(!GVQuery.isDBStarted);
		menu.add(mi);

		mi = newMenuItem(GCQuery.iSTOP_DB, "app.stopdb", 'N',
				Boolean.FALSE);

		mi.setEnabled(GVQuery.isDBStarted);
		menu.add(mi);

		return menu;
	}

	/**
	 * 窗口菜单
	 * 
	 * @return JMenu
	 */
	protected JMenu getWindowMenu() {
		// Built once and cached statically, so later calls from any instance return the same menu
		// without registering its items again.
		if (windowMenu != null)
			return windowMenu;

		// Entries use command IDs 205, 210, 215 and 220 directly; only cascade gets an icon.
		JMenu menu = getMenu("window", 'W', true);

		// 层叠
		menu.add(newMenuItem((short) 205,
				"window.cascade", 'C', Boolean.FALSE, true));

		// 横向平铺
		menu.add(newMenuItem((short) 210,
				"window.tilehorizontal", 'H', Boolean.FALSE));

		// 纵向平铺
		menu.add(newMenuItem((short) 215,
				"window.tilevertical", 'V', Boolean.FALSE));

		// 分层显示
		menu.add(newMenuItem((short) 220, "window.layer",
				'L', Boolean.FALSE));

		windowMenu = menu;

		return menu;
	}

	/**
	 * 帮助菜单
	 * 
	 * @return JMenu
	 */
	protected JMenu getHelperMenu() {
		// Cached like the window menu, so the config file is read only on the first build.
		if (helpMenu != null)
			return helpMenu;

		JMenu menu = getMenu("help", 'H', true);

		// Configured entries go in at indices 0 to n-1, in file order, ahead of About and memory
		// cleanup; submenus and items get the blank icon.
		List configMenus = buildHelpMenuFromConfig();
		for (int i = 0; i < configMenus.size(); i++) {
			Object o = configMenus.get(i);
			if (o instanceof JMenu) {
				menu.add((JMenu) o, i);
				((JMenu) o).setIcon(GMQuery.getMenuImageIcon("blank"));
			} else if (o instanceof JMenuItem) {
				menu.add((JMenuItem) o, i);
				((JMenuItem) o).setIcon(GMQuery.getMenuImageIcon("blank"));
			} else if (o instanceof JSeparator) {
				menu.add((JSeparator) o, i);
			}
		}

		menu.add(newMenuItem(GCQuery.iABOUT, "help.about", 'A',
				Boolean.FALSE, true));

		menu
				.add(newMenuItem(GCQuery.iMEMORYTIDY,
						"help.clearmemory", 'C', Boolean.FALSE));// 清理空间

		helpMenu = menu;
		return menu;
	}

	/**
	 * Read from xml
	 * 
	 * @return List
	 */
	protected List buildHelpMenuFromConfig() {
		List helpMenus = new ArrayList();
		try {
			// The path is config/nlqmenuconfig plus the language suffix plus .xml, resolved by
			// GMQuery.getAbsolutePath; without such a file the list comes back empty.
			String menuConfigPath = GMQuery.getAbsolutePath("config/"
					+ "nlqmenuconfig" + GMQuery.getLanguageSuffix() + "."
					+ "xml");
			File menuConfigFile = new File(menuConfigPath);
			if (!menuConfigFile.isFile() || !menuConfigFile.exists()) {
				return helpMenus;
			}
			Document doc = null;
			doc = parseDocument(menuConfigPath);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();
			// Only children of help elements directly under the root are read; names match
			// ignoring case, and text or comment nodes fall through every branch.
			for (int i = 0; i < list.getLength(); i++) {
				Node el = list.item(i);
				if (el.getNodeName().equalsIgnoreCase("help")) {
					NodeList helpList = el.getChildNodes();
					for (int j = 0; j < helpList.getLength(); j++) {
						el = helpList.item(j);
						if (el.getNodeName().equalsIgnoreCase("menu")) {
							helpMenus.add(buildConfigMenu(el));
						} else if (el.getNodeName().equalsIgnoreCase("menuitem")) {
							// An item missing its text, class or arguments comes back null and is
							// left out.
							JMenuItem mi = getNewItem(el);
							if (mi != null) {
								helpMenus.add(mi);
							}
						} else if (el.getNodeName()
								.equalsIgnoreCase("separator")) {
							helpMenus.add(new JSeparator());
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure is logged, and the entries collected before it are still returned.
			GMQuery.writeLog(ex);
		}
		return helpMenus;
	}

	/**
	 * 解析菜单配置文件
	 * 
	 * @param filename
	 *            文件路径
	 * @return Document
	 */
	private Document parseDocument(String filename) throws Exception {
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		// setFeature throws if the parser does not support a feature, and buildHelpMenuFromConfig
		// then logs that failure.
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		// 不加载外部实体
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		docBuilder = docBuilderFactory.newDocumentBuilder();
		doc = docBuilder.parse(new File(filename));
		return doc;

	}

	/**
	 * @param rootEl
	 *            Node
	 * @return JMenu
	 */
	private JMenu buildConfigMenu(Node rootEl) {
		NodeList list = rootEl.getChildNodes();
		NamedNodeMap tmp = rootEl.getAttributes();
		// The menu element must carry text, name and hotKey attributes; if one is missing,
		// getNamedItem returns null and the dereference throws. Only the first character of a
		// non-blank hotKey becomes the mnemonic.
		JMenu menu = new JMenu(tmp.getNamedItem("text").getNodeValue());
		menu.setName(tmp.getNamedItem("name").getNodeValue());
		String hk = tmp.getNamedItem("hotKey").getNodeValue();
		if ((hk != null) && (!hk.trim().equals(""))) {
			menu.setMnemonic(hk.charAt(0));
		}
		// Separator and menuitem are the only children used; a menuitem that throws is printed and
		// skipped, so the rest still load.
		for (int i = 0; i < list.getLength(); i++) {
			Node el = list.item(i);
			if (el.getNodeName().equalsIgnoreCase("Separator")) {
				menu.addSeparator();
			} else if (el.getNodeName().equalsIgnoreCase("menuitem")) {
				try {
					JMenuItem mi = getNewItem(el);
					if (mi != null) {
						menu.add(mi);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return menu;
	}

	/**
	 * @param el
	 *            Node
	 * @return JMenuItem
	 */
	public static JMenuItem getNewItem(Node el)
			throws Exception {
		// Expects a text attribute and child elements commonderClass and commonderArgs that hold
		// text; if any of the three is missing, the result is null.
		NodeList list = el.getChildNodes();
		NamedNodeMap tmp = el.getAttributes();
		Node node = tmp.getNamedItem("text");
		if (node == null)
			return null;

		String text = node.getNodeValue();

		node = findChildNode(list, "commonderClass");
		if (node == null)
			node = findChildNode(list, "commonderClass");
		if (node == null)
			return null;

		String classname = node.getNodeValue();

		node = findChildNode(list, "commonderArgs");
		if (node == null)
			node = findChildNode(list, "commonderArgs");
		if (node == null)
			return null;

		String pathname = node.getNodeValue();

		JMenuItem jmenuitem = new JMenuItem(text);
		// The class is loaded by name and built with its no-argument constructor; it must
		// implement ConfigMenuAction or the cast throws. It receives the args text before becoming
		// the item's listener.
		ConfigMenuAction cma = (ConfigMenuAction) Class.forName(classname)
				.newInstance();
		cma.setConfigArgument(pathname);
		jmenuitem.addActionListener(cma);
		// The "hotKey" attribute is optional; a menuitem without it gets no mnemonic.
		Node hkNode = tmp.getNamedItem("hotKey");
		String hk = hkNode == null ? null : hkNode.getNodeValue();
		if ((hk != null) && (!"".equals(hk))) {
			jmenuitem.setMnemonic(hk.charAt(0));
		}
		return jmenuitem;
	}

	/**
	 * Returns the first child of the first element whose name matches exactly, case included; for
	 * <commonderClass>x</commonderClass> that is the text node x, and an empty element gives null,
	 * which callers read as missing.
	 */
	private static Node findChildNode(NodeList list, String key) {
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeName().equals(key)) {
				return node.getChildNodes().item(0);
			}
		}
		return null;
	}

	/**
	 * 复制命令ID对应的菜单项，文本中括号及之后的部分被去掉
	 * 
	 * @param cmdId
	 * @return JMenuItem
	 */
	public JMenuItem cloneMenuItem(short cmdId) {
		JMenuItem mItem = new JMenuItem();

		// cmdId must have been registered through newMenuItem, otherwise jmi is null and the call
		// throws.
		JMenuItem jmi = (JMenuItem) menuItems.get(new Short(cmdId));
		String text = jmi.getText();
		// Text from the first "(" on is cut, so "Open(O)" becomes "Open"; a "(" at position 0 is
		// kept.
		int pos = text.indexOf("(");
		if (pos > 0)
			text = text.substring(0, pos);

		mItem.setText(text);

		// The source name must be a numeric command ID; parsing and re-formatting yields the ID
		// string that commandListener expects.
		short cmd = Short.parseShort(jmi.getName());
		mItem.setName(Integer.toString(cmd));

		mItem.setIcon(jmi.getIcon());
		mItem.setVisible(jmi.isVisible());
		mItem.setEnabled(jmi.isEnabled());
		mItem.setAccelerator(jmi.getAccelerator());

		// The copy shares the main listener, so it runs the same command as the original.
		mItem.addActionListener(commandListener);
		return mItem;
	}

	/**
	 * 菜单命令的触发动作
	 */
	private static ActionListener commandListener = new ActionListener() {
		/**
		 * 触发动作
		 * 
		 * @param e
		 *            动作事件
		 */
		public void actionPerformed(ActionEvent e) {
			// Items from newMenuItem and cloneMenuItem carry their command ID as their name; a
			// non-numeric name makes parseShort throw NumberFormatException.
			JMenuItem mi = (JMenuItem) e.getSource();
			String menuId = mi.getName();
			short cmdId = Short.parseShort(menuId);
			GMQuery.executeCmd(cmdId);
		}
	};

	protected JMenu getMenuItem(boolean isMainMenu, String menuId, char mneKey) {
		return getMenuItem(isMainMenu, menuId, mneKey, true);
	}

	protected JMenu getMenuItem(boolean isMainMenu, String menuId,
			char mneKey, boolean convert) {
		String text;
		// With convert set, the text is looked up under "menu." plus menuId; otherwise menuId is
		// used as the text. Only non-main menus get the blank icon.
		if (convert) {
			text = messages.getMessage("menu." + menuId);
		} else {
			text = menuId;
		}
		JMenu mItem = new JMenu(text);
		if (!isMainMenu) {
			mItem.setIcon(GMQuery.getMenuImageIcon("blank"));
		}
		// The mnemonic is set only when StringUtils.isValidString accepts the one-character
		// string.
		if (StringUtils.isValidString(String.valueOf(mneKey))) {
			mItem.setMnemonic(mneKey);
		}
		return mItem;
	}

	/**
	 * 创建菜单项
	 * 
	 * @param cmdId
	 *            命令ID
	 * @param menuId
	 *            属性中定义的menu id
	 * @param mneKey
	 *            菜单的助记码（可为空）
	 * @param accelerator
	 *            菜单项的加速键（为空时只使用mneKey，为true时使用Ctrl+mneKey，为false时不使用加速键）
	 * @return 菜单项
	 */
	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean accelerator) {
		return newMenuItem(cmdId, menuId, mneKey, accelerator, false);
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean accelerator, boolean hasIcon) {
		return newMenuItem(cmdId, menuId, mneKey, accelerator, hasIcon,
				messages);
	}

	protected JMenuItem newMenuItem(short cmdId, String menuId, char mneKey,
			Boolean accelerator, boolean hasIcon, MessageManager mm) {
		JMenuItem mItem = createMenuItem(cmdId, menuId, mneKey, accelerator,
				hasIcon, mm);
		mItem.addActionListener(commandListener);
		// Keyed by a boxed Short; registering the same ID again replaces the earlier item, so
		// lookups reach the newest one.
		menuItems.put(new Short(cmdId), mItem);
		return mItem;
	}

	private JMenuItem createMenuItem(short cmdId, String menuId, char mneKey,
			Boolean accelerator, boolean hasIcon, MessageManager mm) {
		// The constructor's second argument makes mneKey the mnemonic; the text comes from the
		// "menu." message key.
		JMenuItem mItem = new JMenuItem(mm.getMessage("menu." + menuId), mneKey);

		// 菜单项名称保存命令ID
		mItem.setName(Short.toString(cmdId));

		if (hasIcon) {
			mItem.setIcon(GMQuery.getMenuImageIcon(menuId));
		} else {
			mItem.setIcon(GMQuery.getMenuImageIcon("blank"));
		}
		// null uses the bare key as the accelerator; mneKey widens to an int key code, so an
		// upper-case letter matches its VK code.
		if (accelerator == null) {
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, 0);
			mItem.setAccelerator(ks);
		} else if (accelerator) {
			// 2 is the value of InputEvent.CTRL_MASK, so true gives Ctrl plus the key; false sets
			// no accelerator.
			int mask = 2;
			KeyStroke ks = KeyStroke.getKeyStroke(mneKey, mask);
			mItem.setAccelerator(ks);
		}
		return mItem;
	}

	/**
	 * 获得最近打开的文件菜单
	 * 
	 * @return JMenu
	 */
	public JMenu getRecentFile() {

		// A file that fails to open, whether by null or by exception, is dropped from the list;
		// passing this lets the rebuilt items share this action.
		Action actionNew = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				JMenuItem tt = (JMenuItem) e.getSource();
				try {
					JInternalFrame sheet = GVQuery.appFrame.openSheetFile(tt
							.getText());
					if (sheet == null) {
						// 如果文件不存在，需要在最近打开的文件列表中删除该文件
						removeMissingRecentFile(tt, this);
					}
				} catch (Throwable t) {
					GMQuery.showException(GVQuery.appFrame, t);
					removeMissingRecentFile(tt, this);
				}
			}

		};

		try {
			JMenu menu = getMenu("file.recentfiles", 'F', false);
			// Every fileItem slot is dereferenced below, so loadRecentFiles must fill all of them.
			ConfigFile.getConfigFile().loadRecentFiles(fileItem);
			// Only the first entry can become the auto-open file, and only when auto-open is on
			// and no name was set earlier.
			for (int i = 0; i < fileItem.length; i++) {
				fileItem[i].addActionListener(actionNew);
				menu.add(fileItem[i]);
				// 注册自动打开的第一个文件
				if (i == 0 && StringUtils.isValidString(fileItem[0].getText())
						&& ConfigOptions.bAutoOpen
						&& (!StringUtils.isValidString(GVQuery.autoOpenFileName)))
					GVQuery.autoOpenFileName = fileItem[0].getText();
			}

			return menu;
		} catch (Throwable t) {
			// On failure the error is shown and null is returned instead of a menu.
			GMQuery.showException(GVQuery.appFrame, t);
		}
		return null;
	}

	private JMenu recentConnMenu = null;

	/**
	 * 获得最近打开的连接菜单
	 * 
	 * @return JMenu
	 */
	public JMenu getRecentConn() {
		// When recentConnMenu is set, it is returned without reloading connections.
		if (recentConnMenu != null) {
			return recentConnMenu;
		}

		Action actionNew = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				JMenuItem tt = (JMenuItem) e.getSource();
				GVQuery.getInstance().openConnection(tt.getText());
				GMQuery.writeConfig(true);
			}
		};

		JMenu menu = getMenu("file.recentconns", 'J', false);

		try {
			ConfigFile.getConfigFile().loadRecentConnection(connItem);
			// Null slots are skipped; a valid first entry becomes the connection opened
			// automatically.
			for (int i = 0; i < 20; i++) {
				if (connItem[i] != null) {
					connItem[i].addActionListener(actionNew);
					menu.add(connItem[i]);
				}
				// 注册自动打开的连接
				if (i == 0 && connItem[i] != null) {
					String dsName = connItem[i].getText();
					if (StringUtils.isValidString(dsName))
						GVQuery.autoConnectDSName = dsName;
				}
			}
		} catch (Throwable e) {
			GMQuery.showException(e);
		}
		return menu;
	}

	/**
	 * remove missing recent file 如果文件不存在，需要在最近打开的文件列表中删除该文件
	 * 
	 * @param tt
	 *            JMenuItem
	 * @param actionNew
	 *            Action
	 */
	private void removeMissingRecentFile(JMenuItem tt, Action actionNew) {
		if (StringUtils.isValidString(tt.getText())) {
			File f = new File(tt.getText());
			// An entry is removed only when the file no longer exists; texts match ignoring case.
			if ((!f.exists()) && (fileItem != null)) {
				int len = fileItem.length;
				int index = -1;
				for (int i = 0; i < len; i++) {
					if (tt.getText().equalsIgnoreCase(fileItem[i].getText())) {
						index = i;
						break;
					}
				}
				if (index == -1) {
					return;
				}
				// Shift example with 20 slots and index 3: slots 0 to 2 copy as is, 4 to 19 move
				// to 3 to 18, and slot 19 becomes a hidden blank item.
				JMenuItem[] newFileItem = new JMenuItem[20];
				// 将不修改的文件名考备份到新文件名列表中
				if (index > 0)
					System.arraycopy(fileItem, 0, newFileItem, 0, index);
				if (index < len - 1)
					System.arraycopy(fileItem, index + 1, newFileItem, index,
							len - index - 1);
				newFileItem[len - 1] = new JMenuItem("");
				newFileItem[len - 1].setVisible(false);
				newFileItem[len - 1].addActionListener(actionNew);
				fileItem = newFileItem;
				try {
					// The list is stored and then reloaded, so the array holds the items
					// ConfigFile builds from the saved list.
					ConfigFile.getConfigFile().storeRecentFiles(fileItem);
				} catch (Throwable e1) {
					Logger.error(e1);
				}
				try {
					ConfigFile.getConfigFile().loadRecentFiles(fileItem);
				} catch (Throwable e1) {
					Logger.error(e1);
				}
				// loadRecentFiles makes new items, so the recent-files menu built by getRecentFile
				// is refilled with them: the missing entry leaves it and the blank slot joins it.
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

	/**
	 * 刷新最近一次打开的文件
	 * 
	 * @param fileName
	 */
	public void refreshRecentFile(String fileName) {
		if (!StringUtils.isValidString(fileName)) {
			return;
		}
		// Same move-to-front as refreshRecentConn, but over all slots; the default 19 makes a new
		// file drop the last entry. Example: A,B,C with B gives B,A,C.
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

	protected JMenu getMenu(String menuText, char mneKey,
			boolean isMainMenu) {
		// Callers pass message keys such as "file.recentfiles", not display text, because "menu."
		// is prefixed before the lookup.
		menuText = messages.getMessage("menu." + menuText);
		return GMQuery.getMenu(menuText, mneKey, isMainMenu);
	}

}
