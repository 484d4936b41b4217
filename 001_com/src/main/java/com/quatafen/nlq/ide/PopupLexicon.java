/*
 * Builds the right-click menu for a lexicon tree node by cloning items from the main application
 * menu. Table-view nodes get add-table and remove-table items, folder nodes get an empty menu, and
 * any other node type gets null.
 */
package com.quatafen.nlq.ide;

import com.quatafen.nlq.ide.base.QueryTreeNode;

import javax.swing.JPopupMenu;

public class PopupLexicon {
	public PopupLexicon() {
	}
	
	public JPopupMenu getPopupMenu(QueryTreeNode node) {
		MenuLexicon mMain = (MenuLexicon) GVQuery.appMenu;
		JPopupMenu pop = new JPopupMenu();
		switch (node.getType()) {
		case QueryTreeNode.TYPE_FOLDER:
			break;
		case QueryTreeNode.TYPE_FIELD_VIEW_CONFIG:
			pop.add(mMain.cloneMenuItem(GCQuery.iADD_TABLE));
			pop.add(mMain.cloneMenuItem(GCQuery.iREMOVE_TABLE));
			break;
		default:
			return null;
		}
		return pop;
	}
}
