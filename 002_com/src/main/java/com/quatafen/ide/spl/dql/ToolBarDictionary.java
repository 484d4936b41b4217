/*
 * Builds three groups of buttons split by separators (file commands, table node commands, then row
 * commands); getButton keeps each one by its command id, so setButtonEnabled with that id reaches
 * it.
 */
package com.quatafen.ide.spl.dql;

/**
 * Tool bar of the dictionary sheet; the ids match MenuDictionary.
 */
public class ToolBarDictionary extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarDictionary() {
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
		add(getButton(GCDql.iSAVE, "file.save"));
		addSeparator();
		// The node buttons act on the table tree, while the row buttons below act on the rows of
		// the panel shown.
		add(getButton(GCDql.iADD_TABLE, "edit.addtableitem"));
		add(getButton(GCDql.iREMOVE_TABLE, "edit.removetableitem"));
		add(getButton(GCDql.iMOVE_NODE_UP, "edit.nodeup"));
		add(getButton(GCDql.iMOVE_NODE_DOWN, "edit.nodedown"));
		addSeparator();
		add(getButton(GCDql.iADD_ROW, "edit.addrow"));
		add(getButton(GCDql.iREMOVE_ROW, "edit.removerow"));
		add(getButton(GCDql.iMOVE_ROW_UP, "edit.rowup"));
		add(getButton(GCDql.iMOVE_ROW_DOWN, "edit.rowdown"));
	}

	public void setBarEnabled(boolean enabled) {
	}
}
