// Stand-in for the missing IDE framework: the menu of the script IDE when no sheet is open: file, tool, window and help.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.GM;

import javax.swing.JMenu;

public abstract class MenuBase extends AppMenu {
	private static final long serialVersionUID = 1L;

	public MenuBase() {
		init();
	}

	protected void init() {
		add(getFileMenu());
		add(getToolMenu());
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	protected JMenu getFileMenu() {
		JMenu menu = getCommonMenuItem("file", 'F', true);
		menu.add(newCommonMenuItem((short) 5, "file.new", 'N', 2, true));
		menu.add(newCommonMenuItem((short) 10, "file.open", 'O', 2, true));
		menu.addSeparator();
		menu.add(getRecentConfigFiles());
		menu.add(getRecentMainPaths());
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 80, "file.quit", 'X', NO_MASK, true));
		return menu;
	}

	/**
	 * Indices: 0 data source, 1 separator, 2 options (callers insert before and after these).
	 */
	protected JMenu getToolMenu() {
		JMenu menu = getSplMenuItem("tool", 'T', true);
		menu.add(newCommonMenuItem((short) 105, "env.datasource", 'S', NO_MASK, true));
		menu.add(newSplMenuItem((short) 1341, "tool.filereplace", 'R', NO_MASK));
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 115, "tool.console", 'L', NO_MASK, true));
		menu.add(newCommonMenuItem((short) 110, "configure.options", 'O', NO_MASK, true));
		return menu;
	}

	public short[] getMenuItems() {
		return new short[0];
	}

	public void executeCmd(short cmdId) {
		try {
			GMSpl.executeCmd(cmdId);
		} catch (Throwable t) {
			GM.showException(t);
		}
	}
}
