/*
 * Builds the full lexicon editor menu bar. File gains close, save and save-as; an Edit menu holds
 * table, node and row commands; and the system menu is extended with metadata and search entries.
 * resetMenuText later renames any item registered in menuItems by its command code.
 */
package com.quatafen.nlq.ide;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuLexicon extends MenuFactory {
	private static final long serialVersionUID = 1L;

	public MenuLexicon() {
		JMenu menu = getMenu(GCQuery.FILE, 'F', true);
		menu.add(newMenuItem(GCQuery.iNEW, GCQuery.NEW, 'N', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCQuery.iOPEN, GCQuery.OPEN, 'O', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCQuery.iCLOSE, GCQuery.CLOSE, 'W', Boolean.TRUE));
		menu.add(newMenuItem(GCQuery.iCLOSE_ALL, GCQuery.CLOSE_ALL, 'C',
				Boolean.FALSE));
		menu.addSeparator();
		menu.add(newMenuItem(GCQuery.iSAVE, GCQuery.SAVE, 'S', Boolean.TRUE,
				true));
		menu.add(newMenuItem(GCQuery.iSAVEAS, GCQuery.SAVEAS, 'A',
				Boolean.FALSE, true));
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newMenuItem(GCQuery.iQUIT, GCQuery.QUIT, 'Q', Boolean.FALSE,
				true));
		super.add(menu);
		menu = getMenu(GCQuery.EDITOR, 'E', true);
		// The table items use the ADD_LMD_TABLE and REMOVE_LMD_TABLE keys with the generic
		// iADD_TABLE and iREMOVE_TABLE codes.
		menu.add(newMenuItem(GCQuery.iADD_TABLE, GCQuery.ADD_LMD_TABLE,
				'T', Boolean.TRUE, true));
		menu.add(newMenuItem(GCQuery.iREMOVE_TABLE,
				GCQuery.REMOVE_LMD_TABLE, 'D', Boolean.TRUE, true));
		menu.add(newMenuItem(GCQuery.iMOVE_NODE_UP, GCQuery.MOVE_NODE_UP, 'U',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCQuery.iMOVE_NODE_DOWN, GCQuery.MOVE_NODE_DOWN,
				'W', Boolean.TRUE, true));
		menu.addSeparator();
		menu.add(newMenuItem(GCQuery.iADD_ROW, GCQuery.ADD_ROW, 'I',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCQuery.iREMOVE_ROW, GCQuery.REMOVE_ROW, 'R',
				Boolean.TRUE, true));
		menu.add(newMenuItem(GCQuery.iMOVE_ROW_UP, GCQuery.MOVE_ROW_UP, 'V',
				Boolean.FALSE, true));
		menu.add(newMenuItem(GCQuery.iMOVE_ROW_DOWN, GCQuery.MOVE_ROW_DOWN,
				'N', Boolean.FALSE, true));
		super.add(menu);
		menu = getSystemMenu();
		super.add(menu);
		menu = getAppMenu();
		super.add(menu);
		// Assigned before resetLiveMenu is called at the end of the constructor.
		menu = tmpLiveMenu = getWindowMenu();
		super.add(menu);
		menu = getHelperMenu();
		super.add(menu);
		resetLiveMenu();
	}

	@Override
	protected JMenu getSystemMenu() {
		JMenu menu = super.getSystemMenu();
		JMenuItem miLmd = newMenuItem(GCQuery.iLOAD_METADATA,
				GCQuery.LOAD_METADATA, 'L', Boolean.FALSE, true);
		// Insert positions build on each other. Load metadata goes in at 1 and pushes the existing
		// item down, then search test at 2 and local metadata at 3 land right after it; the last
		// one is placed but kept hidden and disabled.
		menu.insert(miLmd, 1);
		JMenuItem miSearch = newMenuItem(GCQuery.iSEARCH_TEST,
				GCQuery.SEARCH_TEST, 'T', Boolean.FALSE);
		menu.insert(miSearch, 2);
		JMenuItem miLocalLmd = newMenuItem(GCQuery.iLOAD_LOCAL_METADATA,
				GCQuery.LOAD_LOCAL_METADATA, 'M', Boolean.FALSE);
		menu.insert(miLocalLmd, 3);
		miLocalLmd.setVisible(false);
		miLocalLmd.setEnabled(false);
		return menu;
	}

	public void resetMenuText(short menuId, String newText) {
		// Looks the item up by its short code and casts it to JMenuItem; a code with no entry is
		// ignored.
		JMenuItem mi = (JMenuItem) menuItems.get(menuId);
		if (mi != null) {
			mi.setText(newText);
		}
	}

}
