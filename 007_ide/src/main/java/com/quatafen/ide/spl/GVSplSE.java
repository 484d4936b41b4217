/*
 * Static IDE state for this edition, built on GVSpl: the add-in menu flags, a desktop flag, the
 * name-matching window and file-tree pane. Factories here replace the shared appMenu and
 * toolBarProperty with this edition's menus and property toolbar.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ToolBarPropertyBase;
import com.quatafen.ide.spl.base.JSplitPaneFile;
import com.quatafen.ide.spl.control.JWindowNames;

/*
 * esproc专用的数据管理类。
 */
public class GVSplSE extends GVSpl {
	public static Boolean isExcelXllEnabled = Boolean.FALSE; // 是否启用excelxll菜单
	public static Boolean isOfficeAddinEnabled = Boolean.FALSE; // 是否启用office addin菜单

	public static boolean isDesktop = false;

	// esproc菜单
	public static AppMenu newSplMenu() {
		appMenu = new MenuSplSE();
		return appMenu;
	}

	public static AppMenu newBaseMenu() {
		appMenu = new MenuBaseSE();
		return appMenu;
	}

	// esproc属性工具栏
	public static ToolBarPropertySE newSplPropertySE() {
		toolBarProperty = new ToolBarPropertySE();
		return (ToolBarPropertySE) toolBarProperty;
	}

	public static ToolBarPropertySE getSplProperty() {
		// The toolbar is created on first use, and later calls return the same instance.
		if (toolBarProperty == null) {
			newSplPropertySE();
		}
		return (ToolBarPropertySE) toolBarProperty;
	}

	// esproc属性工具栏
	public static ToolBarPropertyBase newSplProperty() {
		return newSplPropertySE();
	}

	public static JWindowNames matchWindow = null;

	public static JSplitPaneFile jSPFileTree = null;

}
