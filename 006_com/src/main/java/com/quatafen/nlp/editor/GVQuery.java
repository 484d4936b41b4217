/*
 * Holds the editor's mutable global state in public static fields that other classes read and
 * assign: the active data source, sheet, menu and tool bar objects, an icon cache and a few
 * startup settings. It also produces default names by appending a running counter to a caller's
 * prefix.
 */
package com.quatafen.nlp.editor;

import com.quatafen.app.common.Section;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.nlp.editor.base.ToolBarWindow;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Frame全局变量类
 *
 */
public class GVQuery extends GV {
	public static DataSource dsActive = null; 		// 当前激活的数据源
	// 定义全局菜单、全局工具条变量
	public static MenuFactory appMenu = null; 	// 当前应用的菜单对象
	public static String autoOpenFileName = "";
	public static String autoConnectDSName = null;
	public static Section fileExtNames = new Section(GMQuery.getFileExts());
	public static ISheetQuery activeSheet = null;	// 当前的表格窗口
	public static ToolBarFactory appTool = null; 	// 当前应用的工具条对象
	public static DialogMemory dialogMemory = null;
	public static Context context = null;		//环境变量

	private static short newCount = 0;
	public static Map<String, Icon> iconMap = new HashMap<String, Icon>();
	
	public static ToolBarWindow toolWin = null;
	
	/**
	 * Casts the inherited appFrame, so this returns null while appFrame is unset and throws
	 * ClassCastException if appFrame is a different frame type.
	 */
	public static NLPEditor getInstance(){
		return (NLPEditor)appFrame;
	}


	/**
	 * Passes the counter's current value and then increments it, so successive calls give "Sheet"
	 * + 0 = "Sheet0", then "Sheet1", and so on. Because the counter is a short, it wraps from
	 * 32767 to -32768.
	 */
	public static String getNewName(String prefix) {
		return getNewName(prefix, newCount++);
	}

	private static String getNewName(String prefix, short c) {
		return prefix + c;
	}

	public static String logo = null;
	public static String defaultNlc= "default.nlc";
	public static boolean isDBStarted = false;
}
