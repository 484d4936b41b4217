package com.quatafen.ide.spl.dql;

/**
 * 工具条
 *
 */
public class ToolBarMetaData extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarMetaData() {
		// The ids match PopupMetaData. 4111, 4114 and 4116 exist only in this toolbar among the
		// toolbars shown.
		add(getButton((short) 4001, "file.new"));
		add(getButton((short) 4003, "file.open"));
		add(getButton((short) 4011, "file.save"));
		addSeparator();
		add(getButton((short) 4111, "edit.addpseudotable"));
		add(getButton((short) 4113, "edit.addtable"));
		add(getButton((short) 4114, "edit.addptable"));
		addSeparator();
		add(getButton((short) 4115, "edit.removetable"));
		// 4116 is the same id the type 1 popup uses for its second remove-group item.
		add(getButton((short) 4116, "edit.duplicate"));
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
