/*
 * Builds the BTX menu bar with file, tool, optional cloud, window and help menus, and routes every
 * command to the running BTX frame. The cloud menu is added only when GVSplEE.isAIOEnabled is set
 * and starts with logout and cloud files disabled; BTX.refreshCloud later toggles them by the same
 * command ids.
 */
package com.quatafen.ide.btx;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.spl.GVSplEE;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * BTX用菜单
 * 
 *
 */
public class MenuBaseBtx extends MenuBase {

	// 云服务
	public static final short iCLOUDFILES = 1087;

	/**
	 * 资源文件中的名称
	 */
	public static final String CLOUDFILES = "cloud.files";

	protected MessageManager mm = DftMessage.get();
	
	/**
	 * 构造方法
	 */
	public MenuBaseBtx() {
		super();
	}
	
	/**
	 * 构造方法
	 * @param arg String
	 */
	public MenuBaseBtx(String arg) {
		// The window menu is stored in tmpLiveMenu before resetLiveMenu runs at the end of
		// construction.
		JMenu menu = getFileMenu();
		this.add(menu);

		menu = getToolMenu();
		this.add(menu);

		if(GVSplEE.isAIOEnabled){
			menu = getAIOMenu();
			this.add(menu);			
		}

		tmpLiveMenu = getWindowMenu();
		this.add(tmpLiveMenu);
		
		menu = getHelpMenu();
		this.add(menu);
		setStatus(false);
		
		enableSave(false);

		resetLiveMenu();
	}
	
	protected JMenu getAIOMenu(){
		JMenu menu = getSplMenuItem("aio", 'A', true);

		menu.add(newSplMenuItem((short) 2401, "cloud.login", 'L', 2, true));
		JMenuItem mi = newSplMenuItem((short) 2403, "cloud.logout", 'O', 2);
		mi.setEnabled(false);
		menu.add(mi);
		
		menu.addSeparator();
		
		mi = newMenuItem(iCLOUDFILES, "cloud.files", 'F', 64, false);
		mi.setEnabled(false);
		menu.add(mi);
		return menu;
	}
	
	/**
	 * 菜单命令处理
	 * @param cmdId short 命令id
	 */

	public void executeCmd(short cmdId) {
		// Assumes GV.appFrame is a BTX; exceptions from the command are shown in a dialog instead
		// of being propagated.
		try{
			((BTX) GV.appFrame).executeCmd(cmdId);
		}catch(Exception x){
			GM.showException(x);
		}
	}
	
	
}
