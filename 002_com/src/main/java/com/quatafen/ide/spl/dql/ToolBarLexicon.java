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
		// The ids match MenuLexicon and PopupLexicon, so a button and its menu item run the same
		// command.
		add(getButton((short) 4001, "file.new"));
		add(getButton((short) 4003, "file.open"));
		// Button 4011 is enabled and disabled together with the menu item by the sheets'
		// setDataChanged.
		add(getButton((short) 4011, "file.save"));
		addSeparator();
		add(getButton((short) 4113, "edit.addtable"));
		add(getButton((short) 4115, "edit.removetable"));
		add(getButton((short) 4119, "edit.nodeup"));
		add(getButton((short) 4120, "edit.nodedown"));
		addSeparator();
		add(getButton((short) 4121, "edit.addrow"));
		add(getButton((short) 4123, "edit.removerow"));
		add(getButton((short) 4125, "edit.rowup"));
		add(getButton((short) 4127, "edit.rowdown"));
	}
	

	/**
	 * Left empty: enabling follows per-command calls such as setButtonEnabled.
	 */
	public void setBarEnabled(boolean enabled) {
	}
}
