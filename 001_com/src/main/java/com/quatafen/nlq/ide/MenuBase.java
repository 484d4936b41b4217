/*
 * Builds the menu bar for the base window: a File menu with new, open, recent files, recent
 * connections and quit, followed by the system, app, window and help menus.
 */
package com.quatafen.nlq.ide;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuBase extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuBase() {
		JMenu menu = getMenu(GCQuery.FILE, 'F', true);
		menu.add(newMenuItem(GCQuery.iNEW, GCQuery.NEW, 'N', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCQuery.iOPEN, GCQuery.OPEN, 'O', Boolean.TRUE,
				true));
		menu.addSeparator();
		JMenu subMenu = getRecentFile();
		// Registered under its code so that it can later be looked up in menuItems.
		menuItems.put(GCQuery.iRECENT_FILE, subMenu);
		menu.add(subMenu);
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newMenuItem(GCQuery.iQUIT, GCQuery.QUIT, 'Q', Boolean.FALSE,
				true));
		super.add(menu);
		menu = getSystemMenu();
		JMenuItem miLexicon = newMenuItem(GCQuery.iCREATE_LEXICON,
				GCQuery.CREATE_LEXICON, 'X', Boolean.FALSE, true);
		menu.insert(miLexicon, 1);
		super.add(menu);
		menu = getAppMenu();
		super.add(menu);
		// tmpLiveMenu must point at the window menu before resetLiveMenu runs at the end.
		menu = tmpLiveMenu = getWindowMenu();
		super.add(menu);
		menu = getHelperMenu();
		super.add(menu);
		resetLiveMenu();
	}

}
