/*
 * Holds the DQL window's shared state as public static fields that any class can read or replace:
 * menu and toolbar factories, the active sheet, file tree, context, icon cache and feature flags.
 * fileExtNames is built once from GMDql.getFileExts() when the class initializes. getDQL casts the
 * inherited appFrame to DQL, so it throws ClassCastException if a frame of another type was
 * installed.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.app.common.Section;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.ToolBarWindow;
import com.quatafen.ide.spl.dql.base.ViewConfig;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * DQL窗口全局变量类
 * 
 */
public class GVDql extends GV {

	public static MenuFactory appMenu = null;

	public static String autoOpenFileName = "";

	public static Section fileExtNames = new Section(GMDql.getFileExts());

	public static FileTree fileTree;

	/**
	 * 当前激活的sheet
	 */
	public static ISheetDql activeSheet = null;

	public static ToolBarFactory appTool = null;

	public static DialogMemory dialogMemory = null;

	public static Context context = null;
	private static short newNameCounter = 0;

	public static Map<String, Icon> iconMap = new HashMap<String, Icon>();

	public static ToolBarWindow toolWin = null;

	public static ViewConfig[] viewConfigs;

	/**
	 * 取应用程序框架引用,类型为DQL
	 * 
	 * @return DQL
	 */
	public static DQL getDQL() {
		return (DQL) appFrame;
	}

	public static String getNewName(String prefix) {
		// The counter starts at 0 and is incremented after use, so getNewName("t") yields t0, then
		// t1; as a short, it wraps to -32768 after 32767.
		return buildName(prefix, newNameCounter++);
	}

	private static String buildName(String prefix, short c) {
		return prefix + c;
	}

	public static boolean isDBEnabled = false;
	
	public static String logo = null;
	public static String defaultLmd = null;
	public static String defaultLxc = null;
	
	public static boolean isLexiconEnabled = false;
	
	public static boolean isVisiblityEnabled = false;
	
	public static boolean isDataMaintenanceEnabled = false;
}
