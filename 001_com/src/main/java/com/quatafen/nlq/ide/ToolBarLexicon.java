/*
 * Tool bar for the lexicon editor, split by separators into four groups: file buttons, the
 * data-source button, table-node commands and table-row commands. Each button pairs a GCQuery
 * command constant with a key passed to getButton. setBarEnabled has an empty body, so buttons
 * keep whatever enabled state they already have.
 */
package com.quatafen.nlq.ide;

public class ToolBarLexicon extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarLexicon() {
		add(getButton(GCQuery.iNEW, "file.new"));
		add(getButton(GCQuery.iOPEN, "file.open"));
		add(getButton(GCQuery.iSAVE, "file.save"));
		addSeparator();
		add(getButton(GCQuery.iDATA_SOURCE, "system.datasource"));
		addSeparator();
		add(getButton(GCQuery.iADD_TABLE, "edit.addtable"));
		add(getButton(GCQuery.iREMOVE_TABLE, "edit.removetable"));
		add(getButton(GCQuery.iMOVE_NODE_UP, "edit.nodeup"));
		add(getButton(GCQuery.iMOVE_NODE_DOWN, "edit.nodedown"));
		addSeparator();
		add(getButton(GCQuery.iADD_ROW, "edit.addrow"));
		add(getButton(GCQuery.iREMOVE_ROW, "edit.removerow"));
		add(getButton(GCQuery.iMOVE_ROW_UP, "edit.rowup"));
		add(getButton(GCQuery.iMOVE_ROW_DOWN, "edit.rowdown"));
	}

	/**
	 * 设置所有工具条是否可用
	 * 
	 * @param bEnabled
	 *            是否可用
	 */
	public void setBarEnabled(boolean bEnabled) {
	}
}
