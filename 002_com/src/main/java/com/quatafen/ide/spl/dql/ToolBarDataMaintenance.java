package com.quatafen.ide.spl.dql;

/**
 * Tool bar of the data maintenance sheet; the ids match MenuDataMaintenance, which has no edit
 * menu.
 */
public class ToolBarDataMaintenance extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarDataMaintenance() {
		add(getButton((short) 4001, "file.new"));
		add(getButton((short) 4003, "file.open"));
		add(getButton((short) 4011, "file.save"));
	}

	/**
	 * Left empty: save follows the sheet's changed flag through setButtonEnabled.
	 */
	public void setBarEnabled(boolean enabled) {
	}
}
