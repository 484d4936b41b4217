/*
 * Builds the context menu for a lexicon tree node: types 2 and 3 get copies of two lexicon menu
 * items, type 0 gets an empty menu, and any other type gets null. It requires the current app menu
 * to be a MenuLexicon.
 */
package com.quatafen.nlp.editor;

import com.quatafen.nlp.editor.base.QueryTreeNode;

import javax.swing.JPopupMenu;

public class PopupLexicon {

	public JPopupMenu getPopupMenu(QueryTreeNode node) {
		MenuLexicon mMain = (MenuLexicon) GVQuery.appMenu;
		JPopupMenu pop = new JPopupMenu();
		switch (node.getType()) {
		case 0:
			break;
		case 2:
		case 3:
			pop.add(mMain
					.cloneMenuItem((short) 5113));
			pop.add(mMain
					.cloneMenuItem((short) 5115));
			break;
		default:
			return null;
		}
		return pop;
	}

}
