/*
 * Builds the enterprise menu bar for the SPL editor: file, edit, program, tool, optional AIO and
 * cloud menus chosen by GVSplEE flags, window and help. All items start disabled, then the live
 * and docker menus are refreshed. The tool menu gets a docker login item and a store option.
 * executeCmd offers each command to GMSplEE before the superclass. resetDockerMenu depends on
 * dockerItem, which getToolMenu sets, so init builds the tool menu before calling it.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * ralbeTix 企业版菜单类
 *
 */
public class MenuSplEE extends MenuSplSE {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned only in getToolMenu; null before init builds the tool menu.
	 */
	private JMenuItem dockerItem;

	/**
	 * 初始化菜单
	 * 
	 */
	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		if(GVSplEE.isAIOEnabled) {
			add(getAIOMenu());			
		}
		if(GVSplEE.isECloudEnabled) {
			add(getCloudMenu());			
		}
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);		
		add(getHelpMenu());
		// Disables every item first; the resets that follow then set the live menu and the docker
		// item text.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
		resetDockerMenu();
	}

	@Override
	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		// Separator at 9. Without Excel on Windows, the docker item takes 9 (pushing the separator
		// to 10) and the store option 10; with it, docker takes 10 and store 11.
		int index = 9;
		toolMenu.insertSeparator(index);
		if (GVSplSE.isExcelEnabled && GM.isWindowsOS()) {
			index++;
		}
		dockerItem = newSplMenuItem((short) 2301,
				"tool.dockerlogin", 'K', 64);
		toolMenu.insert(dockerItem, index++);

		JMenuItem miStore = newSplMenuItem((short) 2491,
				"cloud.storeoption", 'P', 64, false);
		// Inserted in every case, only hidden and disabled without ECloud, so later insert
		// positions do not shift.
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
		// Any session id of zero or more counts as logged in and shows the logout text.
		if (GVSplEE.dockerSession >= 0) {
			dockerItem.setText(dockerLogoutText);
		} else {
			dockerItem.setText(dockerLoginText);
		}
	}

	@Override
	public void executeCmd(short cmdId) {
		try {
			// Falls back to the superclass only when GMSplEE reports the command unhandled;
			// exceptions are shown, not propagated.
			if (!GMSplEE.executeCmd(cmdId))
				super.executeCmd(cmdId);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	protected JMenu getAIOMenu() {
		// Login state is sampled at build time, so the enabled flags below stay fixed until the
		// menu is rebuilt.
		boolean hasCloud = GVSplEE.getResourceTree().isAIOLogin();
		// 云服务
		JMenu menu = getSplMenuItem("aio", 'A', true);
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
				'U', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2443,
				"cloud.downloadfile", 'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		return menu;
	}

	protected JMenu getCloudMenu() {
		// Same pattern as the AIO menu, but keyed on the ECloud login state.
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
	
		mi = newSplMenuItem((short) 2471, "cloud.uploadfile", 'U',
				64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		mi = newSplMenuItem((short) 2473,
				"cloud.downloadfile", 'W', 64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		return menu;
	}

}
