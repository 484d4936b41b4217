package com.quatafen.nlp.editor;

/**
 * 词库编辑的工具条
 *
 */
public class ToolBarLexicon extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * The ids are those of MenuLexicon, so a button and its menu item run the same command and are
	 * enabled together by SheetLexicon.
	 */
	public ToolBarLexicon() {
		add(getButton(GCQuery.iNEW, GCQuery.NEW));
		add(getButton(GCQuery.iOPEN, GCQuery.OPEN));
		add(getButton(GCQuery.iSAVE, GCQuery.SAVE));
		addSeparator();
		add(getButton(GCQuery.iADD_TABLE, GCQuery.ADD_TABLE));
		add(getButton(GCQuery.iREMOVE_TABLE, GCQuery.REMOVE_TABLE));
		add(getButton(GCQuery.iMOVE_NODE_UP, GCQuery.MOVE_NODE_UP));
		add(getButton(GCQuery.iMOVE_NODE_DOWN, GCQuery.MOVE_NODE_DOWN));
		addSeparator();
		add(getButton(GCQuery.iADD_ROW, GCQuery.ADD_ROW));
		add(getButton(GCQuery.iREMOVE_ROW, GCQuery.REMOVE_ROW));
		add(getButton(GCQuery.iMOVE_ROW_UP, GCQuery.MOVE_ROW_UP));
		add(getButton(GCQuery.iMOVE_ROW_DOWN, GCQuery.MOVE_ROW_DOWN));
	}

	/**
	 * Enabling follows the per-command calls of the sheet.
	 */
	public void setBarEnabled(boolean bEnabled) {
	}
}
