package com.quatafen.ide.spl.dql;

/**
 * Tool bar of the dictionary sheet; the ids match MenuDictionary.
 */
public class ToolBarDictionary extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarDictionary() {
		add(getButton((short) 4001, "file.new"));
		add(getButton((short) 4003, "file.open"));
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
