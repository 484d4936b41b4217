/*
 * Builds the menu bar for the ETL steps sheet from paired constants, a short command ID and a
 * message key for each item. The String constructor adds the File, Edit, Tool, Window and Help
 * menus in that order, then starts with status off, saving off and the window menu reset. The Edit
 * menu holds editing, navigation and export items, and the Tool menu extends the common tool menu
 * with parameter, SPLX conversion and environment entries.
 */
package com.quatafen.ide.dft.etl;

import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.dft.MenuBase;

import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuEtlSteps extends MenuBase{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each short ID is passed to newMenuItem together with the string key of the same name
	 * declared below it.
	 */
	public static final short iEDIT = 1350;// 编辑
	public static final short iDELETE = 1351;// 删除
	public static final short iFIRST = 1355;// 首
	public static final short iNEXT = 1356;// 下一
	public static final short iPREVIOUS = 1357;// 前一
	public static final short iLAST = 1358;// 尾
	public static final String EDIT = "edit.edit"; // 编辑
	public static final String DELETE = "edit.delete"; // 删除
	public static final String FIRST = "edit.first"; // 到首
	public static final String NEXT = "edit.next"; // 下一
	public static final String PREVIOUS = "edit.previous"; // 前一
	public static final String LAST = "edit.last"; // 到尾
	
	public static final short iENUM_TABLE = 1370;// 数出表
	public static final String ENUM_TABLE = "edit.enumtable"; // 数出表

	public static final short iETL_EXPORT = 1371;// 结果输出到文件
	public static final String ETL_EXPORT = "edit.etlexport"; //  结果输出到文件

	//菜单执行
	public static final short iDATA_TEXT= -20001;
	public static final short iDATA_EXCEL = -20004;
	public static final short iDATA_BTX = -20002;
	public static final short iDATA_TABLE = -20005;
	public static final short iEXPORT = -20016;

	public static final String DATA_TEXT = "calculate.dataText";
	public static final String DATA_EXCEL = "calculate.dataExcel";
	public static final String DATA_BTX = "calculate.dataBtx";
	public static final String DATA_TABLE = "calculate.dataTable";
	public static final String EXPORT = "calculate.export";

	
	public static final short iPARAM = 1390;// 参数设置
	public static final short iTOSPLX = 1395;// 转成SPLX
	public static final short iTOINCREASE_SPLX = 1396;// 转成增量SPLX
	public static final short iEXECUTE = 1398;// 执行
	public static final short iREFRESH = 1399;// 刷新
	public static final String PARAM = "tool.param"; // 参数设置
	public static final String TOSPLX = "tool.toSplx"; // 转成SPLX格式
	public static final String TOINCREASE_SPLX = "tool.toIncreaseSplx"; // 转成增量SPLX格式
	public static final String EXECUTE = "tool.execute"; // 执行
	public static final String REFRESH = "tool.refresh"; // 刷新

	/**
	 * Adds no menus itself; only the String constructor assembles them, and it ignores its
	 * argument.
	 */
	public MenuEtlSteps() {
	}

	public MenuEtlSteps(String str) {
	
		JMenu menu;

		menu = getFileMenu();
		add(menu);

		menu = getEditMenu();
		add(menu);

		menu = getToolMenu();
		add(menu);

		// Kept in the inherited tmpLiveMenu field instead of a local, so the window menu stays
		// reachable after construction.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		menu = getHelpMenu();
		add(menu);
		// Runs after every menu has been added, so the status and save switches reach items that
		// already exist.
		setStatus(false);
		enableSave(false);
		resetLiveMenu();
	}

	
	public JMenu getEditMenu(){
    	String menuText = mm.getMessage("menu.edit");
    	JMenu menu =  new JMenu(menuText);
    	menu.setMnemonic('E');

    	JMenuItem mi;
    	// Edit and delete take Ctrl with E and D, while the four navigation items pass punctuation
    	// characters with Ctrl as their key.
    	mi = newMenuItem(iEDIT, EDIT, 'E', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);
    	mi = newMenuItem(iDELETE, DELETE, 'D', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);

    	mi = newMenuItem(iFIRST, FIRST, '$', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);
    	mi = newMenuItem(iNEXT, NEXT, '"', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);
    	mi = newMenuItem(iPREVIOUS, PREVIOUS, '!', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);
    	mi = newMenuItem(iLAST, LAST, '#', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);

    	menu.addSeparator();
    	// Shares the letter E with the edit item but passes a different modifier argument, so the
    	// two shortcuts stay apart.
    	mi = newMenuItem(iENUM_TABLE, ENUM_TABLE, 'E', 64, true);
    	menu.add(mi);
    	mi = newMenuItem(iETL_EXPORT, ETL_EXPORT, 'X', 64, true);
    	menu.add(mi);
    	
		return menu;
	}
	
	public JMenu getToolMenu(){
		// Starts from the common tool menu supplied by the base class, then appends the
		// ETL-specific items to it.
		JMenu menu = getCommonMenuItem("tool", 'T', true);
		
		JMenuItem mi;
		mi = newMenuItem(iPARAM, PARAM, 'P', 64, true);
		menu.add(mi);
		menu.addSeparator();
    	// Both SPLX conversions use x, and only the Ctrl versus Alt mask tells their shortcuts
    	// apart.
    	mi = newMenuItem(iTOSPLX, TOSPLX, 'x', KeyEvent.CTRL_MASK, true);
    	menu.add(mi);
    	mi = newMenuItem(iTOINCREASE_SPLX, TOINCREASE_SPLX, 'x', KeyEvent.ALT_MASK, true);
    	menu.add(mi);
		menu.addSeparator();
    	// Shared environment entries use fixed numeric IDs (105, 110, 115) through
    	// newCommonMenuItem instead of constants from this class.
    	mi = newCommonMenuItem((short) 105, "env.datasource", 'S', 64, true);
    	menu.add(mi);
		menu.add(newMenuItem(iDATA_PATH, "tool.dataPath", 'P', 64, false));

		//环境设置
		menu.addSeparator();
    	mi = newCommonMenuItem((short) 110, "configure.options", 'O', 64, true);
    	menu.add(mi);
    	
		// The console entry depends on ConfigOptions.bIdeConsole at the moment this menu is built,
		// so a later change to the option does not add or remove it.
		if(ConfigOptions.bIdeConsole){
			menu.addSeparator();
	    	mi = newCommonMenuItem((short) 115, "configure.console", 'C', 64, false);
	    	menu.add(mi);
		}

		return menu;
	}
	
}
