/*
 * Holds the query IDE's mutable global state as public statics shared by all windows: the active
 * data source and sheet, the menu and tool bar factories, the icon cache, start-up settings and a
 * counter for generated names. Fields start null, empty or false and keep those values until other
 * code assigns them.
 */
package com.quatafen.nlq.ide;

import com.quatafen.app.common.Section;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.spl.base.FileTree;
import com.quatafen.nlq.ide.base.ToolBarWindow;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class GVQuery extends GV {

	/**
	 * 数据源
	 */
	public static DataSource dsActive = null;

	public static MenuFactory appMenu = null;

	/**
	 * 启动时自动打开的文件
	 */
	public static String autoOpenFileName = "";
	public static String autoConnectDSName = null;
	public static Section fileExtNames = new Section(GMQuery.getFileExts());

	public static FileTree fileTree;

	public static ISheetQuery activeSheet = null;

	/**
	 * 工具栏
	 */
	public static ToolBarFactory appTool = null;

	public static DialogMemory dialogMemory = null;

	/**
	 * Casts the frame inherited from GV, so this throws ClassCastException if appFrame holds
	 * another frame type.
	 */
	public static NLQ getInstance() {
		return (NLQ) appFrame;
	}

	public static Context context = null;

	private static short nameIndex = 0;

	/**
	 * Uses post-increment: getNewName("t") returns "t0", then "t1". After 32767 the short wraps,
	 * and the next name is "t-32768".
	 */
	public static String getNewName(String prefix) {
		return buildName(prefix, nameIndex++);
	}

	private static String buildName(String prefix, short c) {
		StringBuffer sb = new StringBuffer(prefix);
		sb.append(c);
		return sb.toString();
	}

	public static Map<String, Icon> iconMap = new HashMap<String, Icon>();

	public static String logo = null;
	public static String defaultNlq = null;
	public static boolean isDBStarted = false;
	public static ToolBarWindow toolWin = null;

}
