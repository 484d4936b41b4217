/*
 * Serial-number dialog that DialogSplashSE shows when a mandatory connection check fails; like the
 * options dialog's version, it passes the entered number and download-address requests to GMSplSE.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.spl.GMSplSE;

import java.awt.Frame;
import java.awt.Image;

/**
 * 启动时无法联网时使用的序列号对话框
 * 
 */
class DialogSplashSESerialNo extends DialogSerialNo{
	private static final long serialVersionUID = 1L;
	final DialogSplashSE owner;

	DialogSplashSESerialNo(DialogSplashSE se, Frame parent, String serialNo, String message, Image icon) {
		super(parent, serialNo, message, icon);
		this.owner = se;
	}

	public void updateSerialNo(String serialNo) throws Exception{
		GMSplSE.updateSerialNo(serialNo);
	}
	public String getDownloadUrl(){
		return GMSplSE.getDownloadUrl();
	}
}
