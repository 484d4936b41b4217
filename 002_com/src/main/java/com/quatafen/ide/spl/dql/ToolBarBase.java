package com.quatafen.ide.spl.dql;

/**
 * Maintains the items of the base tool bar.
 *
 */
public class ToolBarBase extends ToolBarFactory {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public ToolBarBase() {
		// Only new and open are offered when no sheet needs editing commands.
		add(getButton(GCDql.iNEW, "file.new"));
		add(getButton(GCDql.iOPEN, "file.open"));
	}
	
	/**
	 * Left empty: these two buttons stay enabled.
	 */
	public void setBarEnabled(boolean enabled) {
	}
	
}
