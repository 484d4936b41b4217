// Stand-in for the missing report engine: lets the user pick a licence file (it only returns the path).
package com.brirotec.report.ide.dialog.license;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class DialogScanLicense extends JDialog {
	private static final long serialVersionUID = 1L;

	private final String initFile;
	private final Component owner;
	private String selectedFile;

	public DialogScanLicense(String file, byte type, Dialog owner) {
		super(owner, true);
		this.initFile = file;
		this.owner = owner;
	}

	public void setVisible(boolean b) {
		if (!b) {
			super.setVisible(false);
			return;
		}
		JFileChooser fc = new JFileChooser();
		if (initFile != null && initFile.length() > 0) {
			File f = new File(initFile);
			fc.setSelectedFile(f);
			if (f.getParentFile() != null) {
				fc.setCurrentDirectory(f.getParentFile());
			}
		}
		if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			selectedFile = fc.getSelectedFile().getAbsolutePath();
		} else {
			selectedFile = null;
		}
	}

	/** The chosen file, null when cancelled. */
	public String getSelectedFile() {
		return selectedFile;
	}
}
