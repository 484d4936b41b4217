package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.spl.base.FileTreeEE;

/**
 * 集算器IDE全局变量
 * 
 */
public class GVSplEE extends GVSplSE {
	/**
	 * 创建新集算器菜单，用于切换菜单对象
	 * @return 对象
	 */
	public static AppMenu newSplMenu() {
		// Replaces the shared appMenu, so the previous menu is no longer the global one.
		appMenu = new MenuSplEE();
		return appMenu;
	}

	/**
	 *创建基础菜单，用于切换菜单对象
	 * @return 对象
	 */
	public static AppMenu newBaseMenu() {
		appMenu = new MenuBaseEE();
		return appMenu;
	}

	/** docker ip */
	public static String dockerIP = null;
	/** docker 端口 */
	public static int dockerPort = -1;
	/** docker session ID */
	public static int dockerSession = -1;
	/** 是否开启AIO工具 */
	public static Boolean isAIOEnabled = Boolean.FALSE;
	/** 是否开启ECloud工具 */
	public static Boolean isECloudEnabled = Boolean.FALSE;
	
	/**
	 * The cast fails unless fileTree is a FileTreeEE, which RalbetixEE.newResourceTree installs.
	 */
	public static FileTreeEE getResourceTree(){
		return (FileTreeEE)GVSpl.fileTree;
	}
}
