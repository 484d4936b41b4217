package com.quatafen.ide.spl.dql;

/**
 * Tool bar of the data maintenance sheet; the ids match MenuDataMaintenance, which has no edit
 * menu.
 */
public class ToolBarDataMaintenance extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarDataMaintenance() {
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
		add(getButton(GCDql.iSAVE, "file.save"));
	}

	/**
	 * Left empty: save follows the sheet's changed flag through setButtonEnabled.
	 */
	public void setBarEnabled(boolean enabled) {
	}
}
