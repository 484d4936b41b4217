// Stand-in for the missing IDE framework: layout helpers of the data designer screens.
package com.quatafen.ide.vdb.commonvdb;

import java.awt.GridBagConstraints;

public class GM {
	public static GridBagConstraints getGBC(int row, int col) {
		return com.quatafen.ide.common.GM.getGBC(row, col);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return com.quatafen.ide.common.GM.getGBC(row, col, hFill);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill) {
		return com.quatafen.ide.common.GM.getGBC(row, col, hFill, vFill);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap, int vGap) {
		return com.quatafen.ide.common.GM.getGBC(row, col, hFill, vFill, hGap, vGap);
	}
}
