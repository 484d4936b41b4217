/*
 * Builds the enterprise base menu bar: file, tool, optional AIO and cloud menus chosen by GVSplEE
 * flags, window and help. Every item starts disabled, then the live and docker menus are
 * refreshed. The tool menu gains a docker login item and a store option. Commands go to GMSplEE
 * first and fall back to the superclass. resetDockerMenu needs dockerItem, which only getToolMenu
 * creates, so the tool menu must be built first.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 企业版基础菜单
 * 
 */
public class MenuBaseEE extends MenuBaseSE {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until getToolMenu runs.
	 */
	private JMenuItem dockerItem;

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
		// Disables everything first; the following resets then set the live menu and the docker
		// item text.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
		resetDockerMenu();
	}

	@Override
	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		// Separator at 5. Without Excel on Windows, the docker item takes 5 (pushing the separator
		// to 6) and the store item takes 6; with it, docker takes 6 and store takes 7.
		int index = 5;
		toolMenu.insertSeparator(index);
		if (GVSplSE.isExcelEnabled && GM.isWindowsOS()) {
			index++;
		}
		dockerItem = newSplMenuItem((short) 2301,
				"tool.dockerlogin", 'K', 64);
		toolMenu.insert(dockerItem, index++);

		JMenuItem miStore = newSplMenuItem((short) 2491,
				"cloud.storeoption", 'P', 64, false);
		// Always inserted, only hidden and disabled without ECloud, so the positions above hold
		// either way.
		miStore.setEnabled(GVSplEE.isECloudEnabled);
		miStore.setVisible(GVSplEE.isECloudEnabled);
		toolMenu.insert(miStore, index);

		return toolMenu;
	}

	private static final String dockerLoginText = IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogin");
	private static final String dockerLogoutText = IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogout");

	public void resetDockerMenu() {
		// A non-negative session means logged in, so the item offers logout.
		if (GVSplEE.dockerSession >= 0) {
			dockerItem.setText(dockerLogoutText);
		} else {
			dockerItem.setText(dockerLoginText);
		}
	}

	@Override
	public void executeCmd(short cmdId) {
		try {
			// GMSplEE returns true when it handled the command; errors from either handler are
			// shown to the user.
			if (!GMSplEE.executeCmd(cmdId))
				super.executeCmd(cmdId);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	protected JMenu getAIOMenu() {
		// Login state is read once here, so these enable states only change when the menu is
		// rebuilt.
		boolean hasCloud = GVSplEE.getResourceTree().isAIOLogin();
		// 云服务
		JMenu menu = getSplMenuItem("aio", 'A', true);
		// Login stays enabled whatever the state.
		menu.add(newSplMenuItem((short) 2401, "cloud.login",'L',
				2, true));

		JMenuItem mi = newSplMenuItem((short) 2403,
				"cloud.logout", 'O', 2);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();

		mi = newSplMenuItem((short) 2411,
				"cloud.updatesystem", 'S', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2413,
				"cloud.uploadextlib", 'E', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2415,
				"cloud.uploaddriver", 'D', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();

		mi = newSplMenuItem((short) 2441, "cloud.uploadfile",
				'U', 64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2443,
				"cloud.downloadfile", 'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		return menu;
	}

	protected JMenu getCloudMenu() {
		boolean hasCloud = GVSplEE.getResourceTree().isECloudLogin();
		// 云服务
		JMenu menu = getSplMenuItem("cloud", 'R', true);
		menu.add(newSplMenuItem((short) 2461, "cloud.login",'L',
				2, true));

		JMenuItem mi = newSplMenuItem((short) 2463,
				"cloud.logout", 'O', 2);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		menu.addSeparator();
	
		mi = newSplMenuItem((short) 2471, "cloud.uploadfile",
				'U', 64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2473,
				"cloud.downloadfile", 'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		return menu;
	}

}
