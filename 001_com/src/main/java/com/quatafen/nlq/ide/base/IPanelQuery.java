/*
 * Contract for query panels covering row moves, row adds and removes, and data checks. SPLIT_POS
 * is set once, to 35% of the main frame height, when the interface is initialized.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GVQuery;

public interface IPanelQuery {
	public static int SPLIT_POS = new Double(GVQuery.appFrame.getHeight() * 0.35).intValue();

	public boolean rowUp();

	public boolean rowDown();

	public boolean addRow();

	public boolean removeRow();

	public boolean isValidData();
}
