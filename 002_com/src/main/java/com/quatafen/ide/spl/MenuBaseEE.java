/*
 * Builds the main menu bar from the inherited menus plus cloud and docker entries, and sends each
 * command to the extra handler first. The docker item is created while the tool menu is built, and
 * its text is later set from the docker session state. The AIO and cloud menus are added only when
 * their flags are on. Their items are enabled from the login state as it stands when the menu is
 * built.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuBaseEE extends MenuBaseSE {

	private static final long serialVersionUID = 1L;

	/**
	 * 初始化
	 */
	protected void init() {
		add(getFileMenu());
		add(getToolMenu());
		if (GVSplEE.isAIOEnabled) {
			add(getAIOMenu());
		}
		if (GVSplEE.isECloudEnabled) {
			add(getCloudMenu());
		}
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());

		// All items start disabled. The docker text is set last because dockerMenuItem only exists
		// once getToolMenu has run above; calling resetDockerMenu earlier would hit a null field.
		setEnable(getMenuItems(), false);
		resetLiveMenu();

		resetDockerMenu();
	}

	/**
	 * 获取工具菜单项
	 * @return JMenu
	 */
	@Override
	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		// The separator goes at position 5 of the inherited tool menu, then the docker item at 6
		// and the store option at 7. Each insert pushes the later items down by one.
		int index = 5;
		toolMenu.insertSeparator(index);
		index++;
		dockerMenuItem = newSplMenuItem(GCSplEE.iDOCKER,
				"tool.dockerlogin", 'K', 64);
		toolMenu.insert(dockerMenuItem, index);
		index++;
		JMenuItem miStore = newSplMenuItem(GCSplEE.iCLOUD_STORE_OPTION,
				"cloud.storeoption", 'P', 64, false);
		// The store option is always built, but it stays hidden and disabled unless the cloud
		// feature is on.
		miStore.setEnabled(GVSplEE.isECloudEnabled);
		miStore.setVisible(GVSplEE.isECloudEnabled);
		toolMenu.insert(miStore, index);
		return toolMenu;
	}

	// docker管理菜单项
	private JMenuItem dockerMenuItem;
	private static final String dockerLoginText = IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogin");
	private static final String dockerLogoutText = IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogout");

	/**
	 * 重置docker文本
	 */
	public void resetDockerMenu() {
		// A session value of zero or more counts as logged in, so the item offers logout. A value
		// of -1, or any negative value, offers login.
		if (GVSplEE.dockerSession >= 0) {
			dockerMenuItem.setText(dockerLogoutText);
		} else {
			dockerMenuItem.setText(dockerLoginText);
		}
	}

	/**
	 * 按钮/菜单的事件由此出处理
	 * 
	 * @param cmdId short
	 */
	@Override
	public void executeCmd(short cmdId) {
		try {
			// A false return means the extra handler did not take this command, so it falls back
			// to the inherited handling. An exception from either path is shown in a dialog over
			// the main frame instead of propagating.
			if (!GMSplEE.executeCmd(cmdId)) {
				super.executeCmd(cmdId);
			}
		} catch (Exception e) {
			GM.showException(GV.appFrame, e);
		}
	}

	/**
	 * 获取AIO逻辑的菜单
	 * @return JMenu
	 */
	protected JMenu getAIOMenu() {
		// Login state is read once, here. This method does not update the enabled flags later.
		// Login itself is always enabled.
		boolean hasCloud = GVSplEE.getResourceTree().isAIOLogin();
		JMenu menu = getSplMenuItem("aio", 'A', true);

		menu.add(newSplMenuItem(GCSplEE.iAIO_LOGIN, "cloud.login", 'L',
				2, true));

		JMenuItem mi = newSplMenuItem(GCSplEE.iAIO_LOGOUT, "cloud.logout",
				'O', 2);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();

		mi = newSplMenuItem(GCSplEE.iAIO_UPDATE_SYSTEM,
				"cloud.updatesystem", 'S', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_EXTLIB, "cloud.uploadextlib",
				'E', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_DRIVER, "cloud.uploaddriver",
				'D', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();

		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_FILE, "cloud.uploadfile", 'U',
				64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		mi = newSplMenuItem(GCSplEE.iAIO_DOWNLOAD_FILE, "cloud.downloadfile",
				'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		return menu;
	}

	/**
	 * 获取ECloud逻辑的菜单
	 * @return JMenu
	 */
	protected JMenu getCloudMenu() {
		// As with the AIO menu, the cloud login state is a snapshot taken while the menu is built.
		// Every item except login depends on it.
		boolean hasCloud = GVSplEE.getResourceTree().isECloudLogin();
		JMenu menu = getSplMenuItem("cloud", 'R', true);

		menu.add(newSplMenuItem(GCSplEE.iCLOUD_LOGIN, "cloud.login", 'L',
				2, true));

		JMenuItem mi = newSplMenuItem(GCSplEE.iCLOUD_LOGOUT,
				"cloud.logout", 'O', 2);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();

		mi = newSplMenuItem(GCSplEE.iCLOUD_UPLOAD_FILE, "cloud.uploadfile",
				'U', 64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		mi = newSplMenuItem(GCSplEE.iCLOUD_DOWNLOAD_FILE, "cloud.downloadfile",
				'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		return menu;
	}
}
