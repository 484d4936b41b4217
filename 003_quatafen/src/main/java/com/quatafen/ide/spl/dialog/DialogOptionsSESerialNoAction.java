/*
 * Handles the Set button. It opens a serial-number dialog seeded with the field's current text,
 * sends updates and download-address requests to GMSplSE, and writes the result back to the field
 * only when the dialog reports option 0.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GMSplSE;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

/**
 * 设置序列号按钮的监听器
 * 
 */
class DialogOptionsSESerialNoAction implements ActionListener{
	final DialogOptionsSE owner;

	DialogOptionsSESerialNoAction(DialogOptionsSE se) {
		this.owner = se;
	}

	public void actionPerformed(ActionEvent arg0) {
		ImageIcon ii = GMSpl.getLogoImage(true);
		// A null logo leaves the dialog without an icon image.
		DialogSerialNo dsn = new DialogSerialNo(GV.appFrame,DialogOptionsSE.getSerialNoField(owner).getText(),null,ii==null?null:ii.getImage()){
			private static final long serialVersionUID = 1L;
			public void updateSerialNo(String serialNo) throws Exception{
				GMSplSE.updateSerialNo(serialNo);
			}
			public String getDownloadUrl(){
				return GMSplSE.getDownloadUrl();
			}
		};
		dsn.setVisible(true);
		// Any other option leaves the field unchanged, so cancelling keeps the old serial number.
		if(dsn.getOption()==0){
			DialogOptionsSE.getSerialNoField(owner).setText(dsn.getSerialNo());
		}
	}
}
