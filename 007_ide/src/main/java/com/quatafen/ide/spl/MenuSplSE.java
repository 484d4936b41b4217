/*
 * Extends the SPL menu bar by reusing MenuSpl's menus and inserting function assist, cell swap,
 * password, command, SQL generator, encryption and Excel entries, some shown only on Windows, with
 * encryption enabled, or with Excel support enabled. executeCmd offers each id to GMSplSE first
 * and falls back to MenuSpl. addCMenus appends the new ids to both id lists.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.control.SplEditorSE;

import java.awt.event.InputEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * SPL菜单栏(SE)
 */
public class MenuSplSE extends MenuSpl {
	private static final long serialVersionUID = 1L;

	/**
	 * Must keep no initializer: it is assigned in getToolMenu while MenuSpl's constructor runs,
	 * before this class's field initializers, which would overwrite it.
	 */
	protected JMenuItem pswMenuItem;
	
	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	protected JMenu getEditMenu() {
		JMenu editMenu = super.getEditMenu();
		JMenuItem miCmd = newSplMenuItem(GCSplSE.iFUNC_ASSIST, "edit.funcassist",
				'A', InputEvent.ALT_MASK, false);
		// Index 14 counts separators in the base Edit menu, so the item lands after the chart
		// entry and before zoom.
		editMenu.insert(miCmd, 14);
		
		pasteMenu.add(newSplMenuItem((short) 2132, "edit.swapcell",
				'X', 3));
		
		if (GMSplSE.isExcelXllEnabled() || GMSplSE.isOfficeAddinEnabled()) {
			// Index 5 in copyMenu, counting the hidden HTML copy item, places Excel copy just
			// before cut.
			copyMenu.insert(newSplMenuItem(GCSplSE.iEXCEL_COPY, 
					"edit.excelcopy",
					'C', InputEvent.ALT_MASK), 5);
			pasteMenu.add(newSplMenuItem(GCSplSE.iEXCEL_PASTE, 
					"edit.excelpaste", 'V', InputEvent.ALT_MASK));
		}
		return editMenu;
	}

	protected JMenu getToolMenu() {
		JMenu toolMenu = super.getToolMenu();
		pswMenuItem = newCommonMenuItem(GCSplSE.iPWD, "file.password",
				'W', 64);
		if (!SplEditorSE.isEncrypt()) {
			pswMenuItem.setEnabled(false);
			pswMenuItem.setVisible(false);
		}
		// Inserted even when hidden so the later fixed indexes stay valid: password sits at 2,
		// ahead of the separator now at 3.
		toolMenu.insert(pswMenuItem, 2);
		JMenuItem miCmd = newSplMenuItem(GCSplSE.iEXEC_CMD, "tool.execcmd",
				'C', 64, true);
		boolean isWin = GM.isWindowsOS();
		miCmd.setVisible(isWin);
		miCmd.setEnabled(isWin);
		// The command item goes at 4, then the SQL generator at 5 and encryption at 6, all ahead
		// of the data source entry, which ends up at 7.
		toolMenu.insert(miCmd, 4);

		toolMenu.insert(newSplMenuItem(GCSplSE.iSQLGENERATOR,
				"program.sqlgenerator", 'Q', 64,
				true), 5);

		JMenuItem miEnc = newSplMenuItem(GCSplSE.iSPLX_ENCRYPT,
				"tool.splxencrypt", 'T', 64,
				false);
		boolean isEncEnabled = SplEditorSE.isEncrypt()
				&& !(GVSplSE.isDesktop);
		miEnc.setVisible(isEncEnabled);
		miEnc.setEnabled(isEncEnabled);
		toolMenu.insert(miEnc, 6);

		// Both Excel items go to index 7; when both are enabled the server item is inserted second
		// and sits above the plugin.
		if (GMSplSE.isExcelXllEnabled()) {
			toolMenu.insert(newSplMenuItem(GCSplSE.iEXCEL_PLUGIN,
					"tool.excelplugin", 'X', 64), 7);
		}
		if (GMSplSE.isOfficeAddinEnabled()) {
			toolMenu.insert(newSplMenuItem(GCSplSE.iEXCEL_SERVER,
					"tool.excelserver", 'E', 64), 7);
		}
		return toolMenu;
	}

	public JMenu getHelpMenu() {
		// Built once and cached in helpMenu; later calls return the same menu.
		if (helpMenu != null)
			return helpMenu;
		JMenu menu = getCommonMenuItem("help", 'H', true);
		List<Object>  configMenus = buildMenuFromConfig();
		// Config entries keep their list order with a blank icon and precede the about, serial
		// number and memory tidy items.
		for (int i = 0; i < configMenus.size(); i++) {
			Object o = configMenus.get(i);
			if (o instanceof JMenu) {
				menu.add((JMenu) o, i);
				((JMenu) o).setIcon(GM.getMenuImageIcon("blank"));
			} else if (o instanceof JMenuItem) {
				menu.add((JMenuItem) o, i);
				((JMenuItem) o).setIcon(GM.getMenuImageIcon("blank"));
			} else if (o instanceof JSeparator) {
				menu.add((JSeparator) o, i);
			}
		}
		menu.add(newCommonMenuItem((short) 305, "help.about", 'A',
				64,true));
		JMenuItem miSN = newCommonMenuItem((short) 2451,
				"help.serialnumber", 'S', 64,false);
		menu.add(miSN);
		JMenuItem menuMemory = newCommonMenuItem((short) 310,
				"help.memorytidy", 'M', 64);
		menu.add(menuMemory);
		helpMenu = menu;
		return helpMenu;
	}

	public void executeCmd(short cmdId) {
		try{
			// When GMSplSE returns false, the id goes to MenuSpl; exceptions from either are
			// passed to GM.showException with GV.appFrame instead of being thrown.
			if(!GMSplSE.executeCmd(cmdId)){
				super.executeCmd(cmdId);
			}
		}catch(Exception e){
			GM.showException(GV.appFrame, e);
		}
	}

	public short[] getMenuItems() {
		short[] menus = super.getMenuItems();
		return addCMenus(menus);
	}
	
	public short[] getAllMenuItems() {
		short[] menus = super.getAllMenuItems();
		return addCMenus(menus);
	}

	public void resetPasswordMenu(boolean isFull) {
		// true selects the "menu.file.password" label, false "menu.file.password1".
		String str = isFull ? "file.password" : "file.password1";
		pswMenuItem.setText(IdeCommonMessage.get().getMessage("menu." + str));
	}

	private short[] addCMenus(short[] menus) {
		// Appends eight ids after a copy of the given list; with the 58 ids of
		// MenuSpl.getMenuItems the result has 66 entries, with iEXCEL_COPY at 58 and 2132 at 65.
		// The Excel ids are listed whether or not their items were created.
		short[] cmenus = new short[menus.length + 8];
		System.arraycopy(menus, 0, cmenus, 0, menus.length);
		cmenus[menus.length] = GCSplSE.iEXCEL_COPY;
		cmenus[menus.length + 1] = GCSplSE.iEXCEL_PASTE;
		cmenus[menus.length + 2] = GCSplSE.iEXEC_CMD;
		cmenus[menus.length + 3] = GCSplSE.iSQLGENERATOR;
		cmenus[menus.length + 4] = GCSplSE.iPWD;
		cmenus[menus.length + 5] = GCSplSE.iFUNC_ASSIST;
		cmenus[menus.length + 6] = GCSplSE.iEXCEL_SERVER;
		cmenus[menus.length + 7] = 2132;
		return cmenus;
	}
}
