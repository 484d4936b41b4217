// Stand-in for the missing IDE framework: edits the hosts of a node server (address, port, data path); a double click on a path chooses a directory.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.parallel.UnitConfig;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class DialogUnitConfig extends RQDialog {
	private static final long serialVersionUID = 1L;

	protected static final int COL_IP = 0, COL_PORT = 1, COL_PATH = 2;

	/** The configuration edited. */
	protected UnitConfig unitConfig;
	/** Editing one node of a cluster: its address is fixed. */
	protected boolean isClusterEditing = false;
	protected String fixedIP;
	protected int fixedPort;

	protected JTableEx tableHosts = new JTableEx(new String[] { mm.getMessage("dialogunitconfig.ip"),
			mm.getMessage("dialogunitconfig.port"), mm.getMessage("dialogunitconfig.path") }) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row >= 0 && col == COL_PATH) {
				doubleClickDataPath(row, col);
			}
		}
	};

	public DialogUnitConfig(JFrame parent, String title) {
		super(parent, title, 560, 360);
		tableHosts.setColumnEditable(COL_PATH, false);
		panelCenter.add(new JScrollPane(tableHosts));
	}

	/**
	 * Chooses the data path of the row's host.
	 */
	public void doubleClickDataPath(int row, int col) {
		String old = (String) tableHosts.data.getValueAt(row, col);
		String path = GM.dialogSelectDirectory(old);
		if (path != null) {
			tableHosts.acceptText();
			tableHosts.data.setValueAt(path, row, col);
		}
	}
}
