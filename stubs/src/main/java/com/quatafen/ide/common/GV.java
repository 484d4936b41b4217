// Stand-in for the missing IDE framework: the global state of the running IDE window.
package com.quatafen.ide.common;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.spl.base.FileTree;

import java.util.ArrayList;

import javax.swing.JToolBar;

public class GV {
	/** The main window. */
	public static AppFrame appFrame = null;
	/** Every main window opened in this process. */
	public static ArrayList<AppFrame> allFrames = new ArrayList<AppFrame>();
	/** The menu bar now shown. */
	public static AppMenu appMenu = null;
	/** The tool bar now shown. */
	public static JToolBar appTool = null;
	/** The active sheet. */
	public static IPrjxSheet appSheet = null;
	/** The bar of open sheets. */
	public static ToolBarWindow toolWin = null;
	/** The property bar of the cell editor. */
	public static ToolBarPropertyBase toolBarProperty = null;
	/** The file tree of the main window. */
	public static FileTree fileTree = null;
	/** The IDE console (output of System.out and System.err). */
	public static Console console = null;
	public static DialogMemory dialogMemory = null;
	/** The data sources known to the IDE. */
	public static DataSourceListModel dsModel = null;
	/** The application configuration (data sources, paths, libraries). */
	public static BrirotecConfig config = null;
	/** The directory of the last file chosen. */
	public static String lastDirectory = System.getProperty("user.home");
	/** A file named on the command line, opened once the window shows. */
	public static String directOpenFile = null;
}
