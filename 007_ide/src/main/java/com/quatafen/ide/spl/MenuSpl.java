/*
 * Builds the SPL editor's menu bar on top of AppMenu. The constructor calls init, which adds the
 * File, Edit, Program, Tool, Window and Help menus in that order and then switches off the ids
 * listed by getMenuItems. Each item is made from a short command id, a message key, a key char and
 * a modifier mask, and the same ids make up the getMenuItems and getAllMenuItems lists. The copy,
 * paste, format and pause items are kept in fields so subclasses can extend them and callers can
 * toggle or retitle them after construction.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * SPL菜单栏
 */
public class MenuSpl extends AppMenu {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared above S_CONTINUE and S_PAUSE because their initializers read it, and Java runs
	 * field initializers in textual order.
	 */
	protected MessageManager mm = IdeSplMessage.get();

	/**
	 * Assigned while getEditMenu runs inside init, so it is set once construction finishes.
	 */
	protected JMenu menuRowCol;
	/**
	 * The Program menu's pause item, kept so resetPauseMenu can swap its label and icon.
	 */
	protected JMenuItem pauseMenuItem;
	/**
	 * Kept as fields so a subclass's getEditMenu can insert or append items into the copy and
	 * paste submenus after super.getEditMenu returns.
	 */
	protected JMenu copyMenu;
	protected JMenu pasteMenu;
	
	/**
	 * init is overridable and runs from this constructor, so a subclass override executes before
	 * the subclass's own field initializers.
	 */
	public MenuSpl() {
		init();
	}

	// 初始化菜单
	protected void init() {
		add(getFileMenu());
		add(getEditMenu());
		add(getProgramMenu());
		add(getToolMenu());
		// The Window menu is kept in the inherited tmpLiveMenu field as well as being added to the
		// bar.
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);
		add(getHelpMenu());
		// Runs only after every menu is built, so each id in getMenuItems already has an item; the
		// six ids that only getAllMenuItems lists (60, 1031, 1005, 1194, 1210, 1213) are left out
		// of this call.
		setEnable(getMenuItems(), false);
		resetLiveMenu();
	}

	/**
	 * 文件菜单项
	 */
	protected JMenu getFileMenu() {
		// The char and int arguments act as a KeyEvent code and an InputEvent modifier mask: 2
		// equals InputEvent.CTRL_MASK, so 'N' with 2 is Ctrl+N.
		JMenu menu = getCommonMenuItem("file", 'F', true);
		JMenuItem menuTemp = newCommonMenuItem((short) 5, "file.new",
				'N', 2, true);
		menu.add(menuTemp);
		menuTemp = newCommonMenuItem((short) 10, "file.open", 'O',
				2, true);
		menu.add(menuTemp);
		menuTemp = newSplMenuItem((short) 1031, "file.reopen", 'R',
				64, true);
		menu.add(menuTemp);
		menuTemp = newCommonMenuItem((short) 25, "file.close",
				'W', 2);
		menu.add(menuTemp);
		// A second, hidden close entry with id 27 and the same label; as a key code 's' is 115,
		// KeyEvent.VK_F4, so with mask 2 it binds Ctrl+F4 while the visible File menu shows a
		// single close entry.
		JMenuItem mClose = newCommonMenuItem((short) 27,
				"file.close", 's', 2);
		mClose.setVisible(false);
		menu.add(mClose);
		menuTemp = newCommonMenuItem((short) 30, "file.closeall",
				'C', 64);
		menu.add(menuTemp);
		menu.addSeparator();
		menu.add(newCommonMenuItem((short) 50, "file.save", 'S', 2,
				true));
		menuTemp = newCommonMenuItem((short) 55, "file.saveas",
				'A', 64, true);
		menu.add(menuTemp);
		menuTemp = newCommonMenuItem((short) 60, "file.saveall",
				'V', 64, true);
		menu.add(menuTemp);
		menuTemp = newSplMenuItem((short) 1005, "file.saveftp", 'P',
				64, true);
		menu.add(menuTemp);
		menu.addSeparator();
		menu.add(getRecentConfigFiles());
		menu.add(getRecentMainPaths());
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menuTemp = newCommonMenuItem((short) 80, "file.quit", 'X',
				64, true);
		menu.add(menuTemp);
		return menu;
	}

	/**
	 * 编辑菜单项
	 */
	protected JMenu getEditMenu() {
		// Stores copyMenu, pasteMenu and menuRowCol while building; in the masks below 10 is
		// CTRL_MASK|ALT_MASK (2+8), 3 is SHIFT_MASK|CTRL_MASK and 9 is SHIFT_MASK|ALT_MASK.
		JMenu menu = getSplMenuItem("edit", 'E', true);
		menu.add(newSplMenuItem((short) 1101, "edit.undo", 'Z', 2,
				true));
		JMenuItem menuRedo = newSplMenuItem((short) 1103, "edit.redo",
				'Y', 2, true);
		// On macOS, redo's accelerator is replaced with Shift+Meta+Z.
		if (GM.isMacOS()) {
			KeyStroke ks = KeyStroke
					.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK + InputEvent.META_MASK);
			menuRedo.setAccelerator(ks);
		}
		menu.add(menuRedo);

		menu.addSeparator();

		// 复制
		copyMenu = getSplMenuItem("edit.copymenu", 'C', false);
		copyMenu.add(newSplMenuItem((short) 1111, "edit.copy", 'C',
				2, true));
		copyMenu.add(newSplMenuItem((short) 1113, "edit.copyvalue",
				'C', 10));
		JMenuItem mi = newSplMenuItem((short) 1115, "edit.codecopy",
				'C', 3);
		copyMenu.add(mi);
		// 复制成html,隐藏
		JMenuItem miCopyHtml = newSplMenuItem((short) 1117,
				"edit.copyhtml", 'C', 9);
		// The hidden item still occupies a position in copyMenu, which counts for index-based
		// inserts such as MenuSplSE's insert at 5.
		miCopyHtml.setVisible(false);
		copyMenu.add(miCopyHtml);
		copyMenu.add(newSplMenuItem((short) 1119,
				"edit.copyhtmldialog", 'P', 64));
		copyMenu.add(newSplMenuItem((short) 1121, "edit.cut", 'X', 2,
				true));
		menu.add(copyMenu);

		// 粘贴
		pasteMenu = getSplMenuItem("edit.pastemenu", 'P', false);
		pasteMenu.add(newSplMenuItem((short) 1123, "edit.paste",
				'V', 2, true));
		pasteMenu.add(newSplMenuItem((short) 1125, "edit.pasteadjust",
				'V', 10));
		pasteMenu.add(newSplMenuItem((short) 1127, "edit.pastespecial",
				'V', 3));
		menu.add(pasteMenu);

		// 插入
		JMenu temp = getSplMenuItem("edit.insert", 'I', false);
		// '\n' is KeyEvent.VK_ENTER (10), so insert row is Ctrl+Enter and duplicate row is
		// Ctrl+Alt+Enter.
		temp.add(newSplMenuItem((short) 1145, "edit.insertrow",
				'\n', 2, true));
		temp.add(newSplMenuItem((short) 1141, "edit.duprow",
				'\n', 10, true));
		temp.add(newSplMenuItem((short) 1143,
				"edit.duprowadjust", '\n', 9));
		temp.add(newSplMenuItem((short) 1131, "edit.insertcol",
				'C', 64, true));
		temp.add(newSplMenuItem((short) 1133, "edit.addcol",
				'A', 64, true));
		JMenuItem ctrlInsert = newSplMenuItem((short) 1151,
				"edit.ctrlinsert", '\u009b', 2);
		if (GM.isMacOS()) {
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_I,
					InputEvent.META_MASK);
			ctrlInsert.setAccelerator(ks);
		}
		temp.add(ctrlInsert);
		temp.add(newSplMenuItem((short) 1153, "edit.altinsert",
				'D', 64));
		menu.add(temp);

		// 删除
		temp = getSplMenuItem("edit.delete", 'D', false);
		temp.add(newSplMenuItem((short) 1160, "edit.clear", '\u007f',
				0, true));
		temp.add(newSplMenuItem((short) 1162, "edit.fullclear",
				'\u007f', 8));
		temp.add(newSplMenuItem((short) 1164, "edit.deleterow",
				'\u007f', InputEvent.SHIFT_MASK));
		temp.add(newSplMenuItem((short) 1165, "edit.deletecol",
				'C', 64));
		temp.add(newSplMenuItem((short) 1167, "edit.ctrlback",
				'\b', InputEvent.CTRL_MASK));
		temp.add(newSplMenuItem((short) 1169, "edit.ctrldelete",
				'\u007f', GM.isMacOS() ? 10 : 2));
		menu.add(temp);

		// 移动/复制
		temp = getSplMenuItem("edit.movecopy", 'M', false);
		// As key codes, '&', '(', '%' and '\'' are VK_UP, VK_DOWN, VK_LEFT and VK_RIGHT (38, 40,
		// 37, 39); the modifier is Meta on macOS and Alt elsewhere.
		temp.add(newSplMenuItem((short) 1175, "edit.movecopyup",
				'&', GM.isMacOS() ? InputEvent.META_MASK
						: InputEvent.ALT_MASK));
		temp.add(newSplMenuItem((short) 1176, "edit.movecopydown",
				'(', GM.isMacOS() ? InputEvent.META_MASK
						: InputEvent.ALT_MASK));
		temp.add(newSplMenuItem((short) 1177, "edit.movecopyleft",
				'%', GM.isMacOS() ? InputEvent.META_MASK
						: InputEvent.ALT_MASK));
		temp.add(newSplMenuItem((short) 1178, "edit.movecopyright",
				'\'', GM.isMacOS() ? InputEvent.META_MASK
						: InputEvent.ALT_MASK));
		menu.add(temp);

		// 文本编辑器
		menu.add(newSplMenuItem((short) 1171, "edit.texteditor",
				'E', 64));
		// 注释
		JMenuItem menuItem = newSplMenuItem((short) 1180, "edit.note",
				'/', 2);
		menu.add(menuItem);

		JMenuItem menuTemp = newCommonMenuItem((short) 401,
				"edit.tips", 'T', 64);
		menu.add(menuTemp);

		menu.addSeparator();

		// 格式
		menuRowCol = getSplMenuItem("edit.format", 'O', false);
		// The format submenu is held in menuRowCol so setMenuRowColEnabled can enable or disable
		// its eight row and column items as one unit.
		menuRowCol.add(newSplMenuItem((short) 1182, "edit.rowheight",
				'H', 64, true));
		menuRowCol.add(newSplMenuItem((short) 1183,
				"edit.rowadjust", 'R', 64, false));
		menuRowCol.add(newSplMenuItem((short) 1184, "edit.rowhide",
				'I', 64, false));
		menuRowCol.add(newSplMenuItem((short) 1185, "edit.rowvisible",
				'V', 64, false));
		menuRowCol.add(newSplMenuItem((short) 1186, "edit.colwidth",
				'W', 64, true));
		menuRowCol.add(newSplMenuItem((short) 1187, "edit.coladjust",
				'C', 64, false));
		menuRowCol.add(newSplMenuItem((short) 1188, "edit.colhide",
				'D', 64, false));
		menuRowCol.add(newSplMenuItem((short) 1189, "edit.colvisible",
				'S', 64, false));
		menu.add(menuRowCol);

		// 图形
		menuTemp = newSplMenuItem((short) 1191, "edit.chart",
				'G', 8, true);
		menu.add(menuTemp);
		// 放大 / 取消放大
		menuTemp = newSplMenuItem((short) 1194, "edit.zoom",
				'L', 64, false);
		menu.add(menuTemp);

		menu.addSeparator();

		// 查找
		menu.add(newSplMenuItem((short) 1195, "edit.search", 'F',
				2, true));
		// 替换
		menu.add(newSplMenuItem((short) 1197, "edit.replace",
				'R', 2, true));

		return menu;
	}

	protected JMenu getToolMenu() {
		// MenuSplSE inserts items into this menu by fixed index, so reordering these entries
		// shifts where those inserts land.
		JMenu menu = getSplMenuItem("tool", 'T', true);
		JMenuItem menuTemp = newCommonMenuItem((short) 130, "edit.property1",
				'D', 64);
		menu.add(menuTemp);
		// 全局常量
		menuTemp = newSplMenuItem((short) 1301, "program.const",
				'N', 64);
		menu.add(menuTemp);
		menu.addSeparator();
		// 配置数据源
		menu.add(newCommonMenuItem((short) 105, "env.datasource",
				'S', 64,true));

		// 多文件替换
		JMenuItem miRep = newSplMenuItem((short) 1341,
				"tool.filereplace", 'R', 64);
		menu.add(miRep);

		menu.addSeparator();
		// 选项
		menu.add(newCommonMenuItem((short) 110, "configure.options",
				'O', 64, true));

		return menu;
	}

	/**
	 * 程序菜单
	 */
	protected JMenu getProgramMenu() {
		// Lower-case chars in this menu are function-key codes: 'x' is VK_F9, 'w' VK_F8, 'u'
		// VK_F6, 't' VK_F5, 'v' VK_F7, 'y' VK_F10 and 's' VK_F4, so execute is Ctrl+F9 and debug
		// execute is plain F9.
		JMenu menu = getSplMenuItem("program", 'P', true);
		JMenuItem menuTemp = newSplMenuItem((short) 1201, "program.param",
				'P', 64, true);
		menu.add(menuTemp);
		menu.addSeparator();
		// 重置网格
		menu.add(newSplMenuItem((short) 1210, "program.resetcellset",
				'R', 64));
		// 清除全局变量
		menu.add(newSplMenuItem((short) 1213,
				"program.resetglobal", 'G', 64));
		menu.addSeparator();
		// 执行
		menu.add(newSplMenuItem((short) 1221, "program.exec",
				'x', 2, true));
		menuTemp = newSplMenuItem((short) 1223, "program.exe_debug",
				'x', 0, true);
		menu.add(menuTemp);
		// On macOS, step-to-cursor adds the Ctrl mask (2), giving Ctrl+F8 instead of plain F8.
		if (GM.isMacOS()) {
			menuTemp = newSplMenuItem((short) 1225,
					"program.stepcursor", 'w', 2, true);
		} else {
			menuTemp = newSplMenuItem((short) 1225,
					"program.stepcursor", 'w', 0, true);
		}
		menu.add(menuTemp);

		menuTemp = newSplMenuItem((short) 1231,
				"program.stepnext", 'u', 0, true);
		menu.add(menuTemp);
		
		menuTemp = newSplMenuItem((short) 1233,
				"program.stepinto", 't', 0, true);
		menu.add(menuTemp);
		
		menuTemp = newSplMenuItem((short) 1235,
				"program.stepreturn", 'v', 0, true);
		menu.add(menuTemp);
		
		menuTemp = newSplMenuItem((short) 1237,
				"program.stepstop", 'D', 64, true);
		menu.add(menuTemp);
		// Pause follows the same split, Ctrl+F10 on macOS and F10 elsewhere, and is kept in
		// pauseMenuItem.
		if (GM.isMacOS()) {
			pauseMenuItem = newSplMenuItem((short) 1241, "program.pause",
					'y', 2, true);
		} else {
			pauseMenuItem = newSplMenuItem((short) 1241, "program.pause",
					'y', 0, true);
		}
		menu.add(pauseMenuItem);
		menuTemp = newSplMenuItem((short) 1243, "program.stop", 'T', 64,
				true);
		menu.add(menuTemp);
		menuTemp = newSplMenuItem((short) 1251, "program.breakpoints",
				'B', 2, true);
		
		menu.add(menuTemp);
		menu.addSeparator();

		// Area execution is bound to Alt+Enter and the next entry to Shift+Enter.
		JMenuItem calcArea = newSplMenuItem((short) 1263,
				"program.execarea", '\n', InputEvent.ALT_MASK, true);
		menu.add(calcArea);
		menu.add(newSplMenuItem((short) 1261, "program.execlock",
				'\n', InputEvent.SHIFT_MASK));
		menu.add(newSplMenuItem((short) 1265, "programe.showcellvalue",
				's', 0));
		menu.add(newSplMenuItem((short) 1267, "program.clearvalue",
				'C', 64));
		menu.addSeparator();

		// 图表之窗
		menuTemp = newSplMenuItem((short) 1271, "program.drawchart",
				'A', 64, true);
		menu.add(menuTemp);

		return menu;
	}

	/**
	 * Relies on init having run getEditMenu, which creates menuRowCol.
	 */
	public void setMenuRowColEnabled(boolean isEnabled) {
		menuRowCol.setEnabled(isEnabled);
	}

	/**
	 * Labels and icons for both pause states are loaded once, as field initializers that complete
	 * before the constructor body calls init.
	 */
	private final String S_CONTINUE = mm.getMessage("menu.program.continue");
	private final String S_PAUSE = mm.getMessage("menu.program.pause");

	private final ImageIcon I_CONTINUE = GM
			.getMenuImageIcon("program.continue");
	private final ImageIcon I_PAUSE = GM.getMenuImageIcon("program.pause");

	/**
	 * true means execution is paused, so the item offers continue; false restores the pause label
	 * and icon.
	 */
	public void resetPauseMenu(boolean isPause) {
		if (isPause) {
			pauseMenuItem.setIcon(I_CONTINUE);
			pauseMenuItem.setText(S_CONTINUE);
		} else {
			pauseMenuItem.setIcon(I_PAUSE);
			pauseMenuItem.setText(S_PAUSE);
		}
	}

	@Override
	public short[] getMenuItems() {
		// The 58 ids that init disables right after building, taken from File (50, 55), Edit,
		// Program and Tool; the step entries 1233, 1235 and 1237 are in neither list.
		short[] menus = { 50, 55, 1101,
				1103, 1111, 1113,
				1115, 1119, 1121,
				1123, 1125, 1127,
				1133, 1131,
				1145, 1151, 1153,
				1141, 1143,
				1160, 1162, 1164,
				1165, 1167, 1169,
				1171, 1180, 401, 1182,
				1183, 1184,
				1185, 1186, 1187,
				1188, 1189, 1191,
				1195, 1197, 1175,
				1176, 1177,
				1178, 1201,
				1221, 1223,
				1263, 1261,
				1231, 1225,
				1243, 1265,
				1267, 1241,
				1251, 1271, 130, 1301 };
		return menus;
	}

	/**
	 * 获取已经用到的所有菜单
	 * 
	 * @return 菜单编号数组
	 */
	public short[] getAllMenuItems() {
		// The 58 ids of getMenuItems plus 60, 1031, 1005, 1194, 1210 and 1213, 64 in all, in a
		// partly different order.
		short[] menus = { 50, 55, 60,
				1031, 1005, 1101, 1103,
				1111, 1113, 1115,
				1119, 1121, 1123,
				1125, 1127,
				1133, 1145,
				1151, 1153, 1131,
				1141, 1143,
				1160, 1162, 1164,
				1165, 1167, 1169,
				1171, 1180, 401, 1182,
				1183, 1184,
				1185, 1186, 1187,
				1188, 1189, 1191, 1194,
				1195, 1197, 1175,
				1176, 1177,
				1178, 1201,
				1221, 1223,
				1210, 1213,
				1263, 1261,
				1231, 1225,
				1243, 1265,
				1267, 1241,
				1251, 1271, 130, 1301 };
		return menus;
	}

    @Override
    public void dataSourceConnected() {
    	// Resets only GVSpl.tabParam's environment, and only when that tab exists.
    	if (GVSpl.tabParam != null) GVSpl.tabParam.resetEnv();
    }
	
}
