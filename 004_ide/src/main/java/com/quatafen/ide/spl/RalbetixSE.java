/*
 * The SE entry point. main runs the product check with this edition's key and number, then on the
 * event thread sets up the look and feel, libraries, environment and custom functions. It then
 * shows a plain SPL frame. Any startup failure prints the trace, tries a dialog and exits with
 * status 0.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * 集算器SE工作环境
 *
 */
public class RalbetixSE extends SPL {
	private static final long serialVersionUID = 1L;

	/**
	 * @param openFile String
	 */
	public RalbetixSE(String openFile) {
        super(openFile);
	}

	/**
	 * 程序入口
	 * @param args String[]
	 */
	public static void main(final String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		check(splashFile, ii == null ? null : ii.getImage(), false,
				IdeSplMessage.get().getMessage("spl.productname"), "ralbetix", 5, "ralbetix_port");
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				initLNF();
				loadExtLibs();
				try {
					String openFile = prepareEnv(args);
					loadCustomFunctions();
					SPL frame = new SPL(openFile);
					showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(GV.appFrame, t);
					} catch (Exception e) {
					}
					System.exit(0);
				}
			}
		});
	}

}
