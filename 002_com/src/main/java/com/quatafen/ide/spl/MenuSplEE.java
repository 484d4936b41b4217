/*
 * Assembles the program editor's menu bar, adding AIO, cloud and docker entries to the inherited
 * file, edit, program, tool, window and help menus. Commands go to the extra handler first and
 * fall back to the inherited one. The docker item is created during tool menu construction, and
 * its label then tracks the docker session. The cloud menus are added only when their flags are
 * set, and their items are enabled from the login state at build time.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuSplEE extends MenuSplSE {

	private static final long serialVersionUID = 1L;

	/**
	 * 初始化
	 */
	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		if(GVSplEE.isAIOEnabled){
			add(getAIOMenu());
		}
		if(GVSplEE.isECloudEnabled){
			add(getCloudMenu());
		}
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());

		// Everything starts disabled. resetDockerMenu must come after getToolMenu, because only
		// that method assigns dockerMenuItem; before that the field is null.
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
		// Insertion starts at position 9 of the inherited tool menu: a separator at 9, docker at
		// 10 and the store option at 11.
		int index = 9;
		toolMenu.insertSeparator(index);
		index++;
		dockerMenuItem = newSplMenuItem(GCSplEE.iDOCKER,
				"tool.dockerlogin", 'K', 64);
		toolMenu.insert(dockerMenuItem, index);
		index++;
		JMenuItem miStore = newSplMenuItem(GCSplEE.iCLOUD_STORE_OPTION,
				"cloud.storeoption", 'P', 64, false);
		// Without the cloud feature the store option still exists in the menu, but it is invisible
		// and disabled.
		miStore.setEnabled(GVSplEE.isECloudEnabled);
		miStore.setVisible(GVSplEE.isECloudEnabled);
		toolMenu.insert(miStore, index);
		return toolMenu;
	}

	// docker管理菜单项
	private JMenuItem dockerMenuItem;
	private static final String dockerLoginText= IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogin");
	private static final String dockerLogoutText= IdeSplMessage.get()
			.getMessage("menu.tool.dockerlogout");

	/**
	 * 重置docker文本
	 */
	public void resetDockerMenu(){
		// A session value of 0 or more shows the logout text. A negative value, such as -1, shows
		// the login text.
		if(GVSplEE.dockerSession>=0){
			dockerMenuItem.setText(dockerLogoutText);
		}else{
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
			// If the extra handler returns false, the inherited handler runs. Any exception is
			// caught and shown in a dialog over the main frame, so it never leaves this method.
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
		// AIO login state is sampled once while building. Logout and all transfer and upload items
		// copy it, and only login is unconditionally enabled.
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
				"cloud.updatesystem",'S',64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_EXTLIB,"cloud.uploadextlib",
				'E',64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_DRIVER,"cloud.uploaddriver",
				'D',64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		menu.addSeparator();

		mi = newSplMenuItem(GCSplEE.iAIO_UPLOAD_FILE, "cloud.uploadfile", 'U',
				64, false);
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
		// The cloud login state is sampled at build time. Logout, upload and download are enabled
		// only if it was true then.
		boolean hasCloud = GVSplEE.getResourceTree().isECloudLogin();
		JMenu menu = getSplMenuItem("cloud", 'R', true);

		menu.add(newSplMenuItem(GCSplEE.iCLOUD_LOGIN, "cloud.login", 'L',
				2, true));
		
		JMenuItem mi = newSplMenuItem(GCSplEE.iCLOUD_LOGOUT, "cloud.logout",
				'O', 2);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		menu.addSeparator();

		mi = newSplMenuItem(GCSplEE.iCLOUD_UPLOAD_FILE, "cloud.uploadfile", 'U',
				64, true);
		mi.setEnabled(hasCloud);
		menu.add(mi);

		mi = newSplMenuItem(GCSplEE.iCLOUD_DOWNLOAD_FILE, "cloud.downloadfile",'W',
				64, false);
		mi.setEnabled(hasCloud);
		menu.add(mi);
		
		return menu;
	}
}
