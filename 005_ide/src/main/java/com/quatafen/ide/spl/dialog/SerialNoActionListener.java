/*
 * Opens a serial-number dialog over the given options dialog. It starts from that dialog's current
 * serial text and hands updates and the download URL to GMSplSE. The field is written back only
 * when the dialog returns option 0.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GMSplSE;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

class SerialNoActionListener implements ActionListener {
	final DialogOptionsSE dialog;

	SerialNoActionListener(DialogOptionsSE se) {
		dialog = se;
	}

	public void actionPerformed(ActionEvent e) {
		ImageIcon ii = GMSpl.getLogoImage(true);
		// A missing logo icon is passed on as a null image rather than making the lookup fail.
		DialogSerialNo dsn = new DialogSerialNo(dialog, DialogOptionsSE.getSerialNoText(dialog).getText(), null,
				ii == null ? null : ii.getImage()) {
			public void updateSerialNo(String str) throws Exception {
				GMSplSE.updateSerialNo(str);
			}

			public String getDownloadUrl() {
				return GMSplSE.getDownloadUrl();
			}
		};

		dsn.setVisible(true);
		// Any option other than 0 leaves the options field unchanged.
		if (dsn.getOption() == 0) {
			DialogOptionsSE.getSerialNoText(dialog).setText(dsn.getSerialNo());
		}
	}
}
