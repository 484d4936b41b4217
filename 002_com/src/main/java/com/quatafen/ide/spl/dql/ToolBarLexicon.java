/*
 * Builds a toolbar of command buttons in three groups separated by separators: new, open and save;
 * table add, remove and move; and row add, remove and move.
 */
package com.quatafen.ide.spl.dql;

/**
 * 数据库连接对话框-词法定义工具条
 *
 */
public class ToolBarLexicon extends ToolBarFactory {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造
	 */
	public ToolBarLexicon() {
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
		// This Save button is the one SheetDataMaintenance.setDataChanged enables or disables
		// through setButtonEnabled with GCDql.iSAVE.
		add(getButton(GCDql.iSAVE, "file.save"));
		addSeparator();
		add(getButton(GCDql.iADD_TABLE, "edit.addtable"));
		add(getButton(GCDql.iREMOVE_TABLE, "edit.removetable"));
		add(getButton(GCDql.iMOVE_NODE_UP, "edit.nodeup"));
		add(getButton(GCDql.iMOVE_NODE_DOWN, "edit.nodedown"));
		addSeparator();
		// The row buttons use the same command ids as the row items in the edit menus and popups
		// built elsewhere in this package.
		add(getButton(GCDql.iADD_ROW, "edit.addrow"));
		add(getButton(GCDql.iREMOVE_ROW, "edit.removerow"));
		add(getButton(GCDql.iMOVE_ROW_UP, "edit.rowup"));
		add(getButton(GCDql.iMOVE_ROW_DOWN, "edit.rowdown"));
	}
	

	public void setBarEnabled(boolean enabled) {
	}
}
