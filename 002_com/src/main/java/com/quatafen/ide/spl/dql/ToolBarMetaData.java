/*
 * Builds a toolbar of command buttons in four separator-divided groups: file new, open and save;
 * adding pseudo, plain and parameter tables; removing, duplicating and moving nodes; and row
 * editing.
 */
package com.quatafen.ide.spl.dql;

/**
 * 工具条
 *
 */
public class ToolBarMetaData extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarMetaData() {
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
		add(getButton(GCDql.iSAVE, "file.save"));
		addSeparator();
		// Pseudo-table add comes before plain and parameter table add, the reverse of their order
		// in the metadata popup.
		add(getButton(GCDql.iADD_PSEUDO_TABLE, "edit.addpseudotable"));
		add(getButton(GCDql.iADD_TABLE, "edit.addtable"));
		add(getButton(GCDql.iADD_PTABLE, "edit.addptable"));
		addSeparator();
		add(getButton(GCDql.iREMOVE_TABLE, "edit.removetable"));
		// Duplicate sits with the node commands, matching its place next to remove-table in the
		// table-node popup.
		add(getButton(GCDql.iDUPLICATE, "edit.duplicate"));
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
