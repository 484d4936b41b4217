// Stand-in for the missing IDE framework: an editing sheet of the IDE, an internal frame on the main window's desk.
package com.quatafen.ide.common;

import com.quatafen.cellset.ICellSet;

import javax.swing.JInternalFrame;

public abstract class IPrjxSheet extends JInternalFrame {
	private static final long serialVersionUID = 1L;

	/** The sheet is maximized when its style is reset. */
	private boolean forceMax = false;

	/**
	 * title: the file path (or new name) of the sheet.
	 */
	public IPrjxSheet(String title) {
		super(title, true, true, true, true);
	}

	public abstract String getSheetTitle();

	public abstract void setSheetTitle(String title);

	public abstract String getFileName();

	public abstract void changeFileName(String newName);

	public abstract boolean save();

	public abstract boolean saveAs();

	public abstract boolean close();

	public abstract boolean isDataChanged();

	public abstract void setChanged(boolean isChanged);

	public abstract void executeCmd(short cmdId) throws Exception;

	public abstract ICellSet getCellSet();

	public abstract void setCellSet(Object cellSet);

	public abstract void refresh();

	public abstract boolean submitEditor();

	public void setForceMax() {
		forceMax = true;
	}

	/**
	 * Maximizes a sheet marked by setForceMax.
	 */
	public void resetSheetStyle() {
		if (forceMax) {
			forceMax = false;
			try {
				setMaximum(true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Restores a maximized sheet to its normal size.
	 */
	public void resumeSheet() {
		try {
			if (isMaximum()) {
				setMaximum(false);
			}
		} catch (Exception e) {
		}
	}
}
