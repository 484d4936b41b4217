/*
 * Builds the lexicon editor's menu bar in its constructor, with file, edit, system and window
 * menus added in that order. The file menu includes the recent-files submenu. The window menu is
 * handed over as tmpLiveMenu and made the live menu through resetLiveMenu. Command items go
 * through newMenuItem, so they are registered by id for later enabling and relabelling.
 */
package com.quatafen.nlp.editor;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * 词库编辑的菜单
 *
 */
public class MenuLexicon extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuLexicon() {
		JMenu menu = getMenu("file", 'F', true);
		// Boolean.TRUE binds Ctrl plus the mnemonic as the accelerator, so this item answers to
		// Ctrl+N.
		menu.add(newMenuItem((short) 5001, "file.new", 'N', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5003, "file.open", 'O', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5021, "file.close", 'W', Boolean.TRUE));
		menu.add(newMenuItem((short) 5023, "file.closeall", 'C', Boolean.FALSE));

		menu.addSeparator();

		menu.add(newMenuItem((short) 5011, "file.save", 'S', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5013, "file.saveas", 'A', Boolean.FALSE, true));
		menu.add(getRecentFile());

		menu.addSeparator();

		menu.add(newMenuItem((short) 5051, "file.quit", 'Q', Boolean.FALSE, true));
		add(menu);

		menu = getMenu("edit", 'E', true);
		menu.add(newMenuItem((short) 5113, "edit.addtable", 'T', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5115, "edit.removetable", 'D', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5119, "edit.nodeup", 'U', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5120, "edit.nodedown", 'W', Boolean.TRUE, true));

		menu.addSeparator();

		menu.add(newMenuItem((short) 5121, "edit.addrow", 'I', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5123, "edit.removerow", 'R', Boolean.TRUE, true));
		menu.add(newMenuItem((short) 5125, "edit.rowup", 'V', Boolean.FALSE, true));
		menu.add(newMenuItem((short) 5127, "edit.rowdown", 'N', Boolean.FALSE, true));
		add(menu);

		menu = getSystemMenu();
		add(menu);

		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		// Must follow the assignment to tmpLiveMenu, since resetLiveMenu copies it into the static
		// live-menu field.
		resetLiveMenu();
	}

	/**
	 * Replaces the base system menu with one that puts the search test item, then a separator,
	 * ahead of the options item.
	 */
	protected JMenu getSystemMenu() {
		JMenu menu = getMenu("system", 'T', true);
		JMenuItem miSearch = newMenuItem((short) 5465, "system.searchtest", 'T', Boolean.FALSE);
		menu.add(miSearch);
		menu.addSeparator();
		menu.add(newMenuItem((short) 5433, "system.options", 'O', Boolean.FALSE, true));
		return menu;
	}

	/**
	 * 修改菜单项的文本
	 *
	 * @param menuId
	 *            菜单项ID
	 * @param newText
	 *            新文本
	 */
	public void resetMenuText(short menuId, String newText) {
		// The short id is autoboxed to a Short, matching the keys that newMenuItem stores; ids
		// with no registered item are ignored.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setText(newText);
		}
	}

}
