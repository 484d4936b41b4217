/*
 * Builds a toolbar of command buttons in three separator-divided groups: file new, open and save;
 * table add, remove and move; and row add, remove and move.
 */
package com.quatafen.ide.spl.dql;

/**
 * 数据库连接对话框-可视化表定义工具条
 *
 */
public class ToolBarVisibility extends ToolBarFactory {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造
	 */
	public ToolBarVisibility() {
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
		add(getButton(GCDql.iSAVE, "file.save"));
		addSeparator();
		// Uses the same command ids as the other toolbars, but the resource keys
		// "edit.addtableitem" and "edit.removetableitem" instead of "edit.addtable" and
		// "edit.removetable".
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
