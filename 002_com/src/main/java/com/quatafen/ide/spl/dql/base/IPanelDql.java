package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GVDql;

/**
 * An editing panel of a DQL designer sheet: the row commands of the edit menu act on it, and it
 * checks its data before the sheet takes it.
 */
public interface IPanelDql {
	/**
	 * Divider position of the split panels: 35 percent of the frame height, taken when the
	 * interface is first used.
	 */
	public static int SPLIT_POS = new Double(GVDql.appFrame.getHeight() * 0.35).intValue();

	public boolean rowUp();

	public boolean rowDown();

	public boolean addRow();

	public boolean removeRow();

	public boolean isValidData();
}
