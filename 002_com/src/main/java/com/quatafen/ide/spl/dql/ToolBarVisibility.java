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
		// The ids match MenuVisibility and PopupVisibility. 4113 and 4115 use table-item captions
		// here.
		add(getButton((short) 4001, "file.new"));
		add(getButton((short) 4003, "file.open"));
		// Save follows the active sheet's dirty flag through setButtonEnabled.
		add(getButton((short) 4011, "file.save"));
		addSeparator();
		add(getButton((short) 4113, "edit.addtableitem"));
		add(getButton((short) 4115, "edit.removetableitem"));
		add(getButton((short) 4119, "edit.nodeup"));
		add(getButton((short) 4120, "edit.nodedown"));
		addSeparator();
		add(getButton((short) 4121, "edit.addrow"));
		add(getButton((short) 4123, "edit.removerow"));
		add(getButton((short) 4125, "edit.rowup"));
		add(getButton((short) 4127, "edit.rowdown"));
	}
	

	/**
	 * Left empty: buttons are toggled per command id.
	 */
	public void setBarEnabled(boolean enabled) {
	}
}
