/*
 * Specializes the unit-configuration dialog for editing one cluster node: the constructor fixes
 * that node's address and opens a ServerClient to it. Double-clicking a data-path cell then
 * browses that node's directories, and the chosen path is written back into the hosts table.
 */
package com.quatafen.ide.monitor;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.dialog.DialogUnitConfig;
import com.quatafen.parallel.UnitConfig;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DialogUnitConfigC extends DialogUnitConfig {
	private static final long serialVersionUID = -3373161797578838329L;
	ServerClient sc = null;
	
	public DialogUnitConfigC(JFrame parent, String title, UnitConfig uc, String ip, int port) {
		super(parent, title);
		unitConfig = uc;
		isClusterEditing = true;
		fixedIP = ip;
		fixedPort = port;
		sc = new ServerClient(ip, port);
	}
	
	public void doubleClickDataPath(int row, int col) {
		String old = (String) tableHosts.data.getValueAt(row, col);
		String path = dialogSelectDirectory(old, sc);
		if (path != null) {
			tableHosts.acceptText();
			tableHosts.data.setValueAt(path, row, col);
		}
	}
	
	/**
	 * With nc null the choice is delegated to GM; otherwise a remote chooser over nc is shown and
	 * its first selected entry is returned, or null when the user does not press OK.
	 */
	public static String dialogSelectDirectory(String oldPath, ServerClient nc) {
		String path = null;
		if (nc == null) {
			path = GM.dialogSelectDirectory(oldPath);
		} else {
			DialogSelectRemoteFile dsrf = new DialogSelectRemoteFile(
					nc, oldPath, "", true);
			dsrf.setVisible(true);
			if (dsrf.getOption() != JOptionPane.OK_OPTION) {
				return path;
			}
			String[] paths = dsrf.getFiles();
			path = paths[0];
		}
		return path;
	}
}
