/*
 * Static global state for the SE edition. The factory methods replace the inherited appMenu and
 * toolBarProperty with SE subclasses. Flags record whether the Excel add-ins are registered and
 * whether the desktop build is running.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.spl.base.JSplitPaneFile;
import com.quatafen.ide.spl.control.JWindowNames;

/**
 * 集算器全局变量
 * 
 */
public class GVSplSE extends GVSpl {

	/**
	 * 获取主菜单
	 * 
	 * @return 主菜单对象
	 */
	public static AppMenu newSplMenu() {
		appMenu = new MenuSplSE();
		return appMenu;
	}

	/**
	 * 获取主菜单
	 * 
	 * @return 主菜单对象
	 */
	public static AppMenu newBaseMenu() {
		appMenu = new MenuBaseSE();
		return appMenu;
	}

	/**
	 * 获取工具条
	 * 
	 * @return 工具条对象
	 */
	public static ToolBarPropertySE newSplProperty() {
		toolBarProperty = new ToolBarPropertySE();
		return (ToolBarPropertySE) toolBarProperty;
	}

	public static ToolBarPropertySE getSplProperty() {
		// The toolbar is created lazily on first request. The cast assumes any earlier toolbar is
		// also the SE type.
		if (toolBarProperty == null)
			newSplProperty();
		return (ToolBarPropertySE) toolBarProperty;
	}

	/**
	 * Excel集算器加载项已登记
	 */
	public static Boolean isExcelXllEnabled = Boolean.FALSE;
	/**
	 * Excel集算器服务已登记
	 */
	public static Boolean isOfficeAddinEnabled = Boolean.FALSE;
	
	public static boolean isDesktop = false;
	
	public static JWindowNames matchWindow = null;
	public static JSplitPaneFile jSPFileTree = null;

}
