/*
 * Starts the IDE in the variant that passes `{6}` where RalbetixSTD passes `{5}`, and otherwise
 * reuses all behaviour of RalbetixSTD. `main` runs `mainInit` and the splash check on the calling
 * thread. On the Swing thread it then sets up look-and-feel, external libraries, environment and
 * system config before it builds and shows the frame. The frame's constructor, inherited through
 * `super`, runs `initEnt`, so function and cloud loading happen during construction.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * ralbeTix Enterprise Edition
 */
public class RalbetixEE extends RalbetixSTD {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Current release date.
	 */
	public static final String RELEASE_DATE = "2026-11-11";

	public RalbetixEE(String openFile) {
		super(openFile);
	}

	/**
	 * Verify the serial number
	 */
	public static void setSerialNo() throws Exception {
		String configDir = GM.getAbsolutePath("config");
		String filePath = new File(configDir, "brirotecConfig.xml").getAbsolutePath();
		// ConfigUtil.load is called with both flags false.
		BrirotecConfig config = ConfigUtil.load(filePath, false, false);
		// This is the same check as RalbetixSTD.setSerialNo, but with {6} instead of {5}. The config
		// is read from config/brirotecConfig.xml under the application path.
		SPL.checkNoUI(config, new int[] { 6 }, IdeSplMessage.get().getMessage("spl.productname"));
	}

	/**
	 * Program entrance
	 * 
	 * @param args Parameter array
	 */
	public static void main(String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		// Unlike EsprocsEE, this call passes "ralbetix_port" and no check handler.
		SPL.check(splashFile, ii == null ? null : ii.getImage(), false, IdeSplMessage.get().getMessage("spl.productname"), "ralbeTix", new int[] { 6 }, "ralbetix_port");
		SwingUtilities.invokeLater(new Thread() {

			/**
			 * Override
			 * 
			 * @see java.lang.Thread#run()
			 */
			public void run() {
				IDEBase.initLNF();
				IDEBase.loadExtLibs();
				try {
					// prepareEnv turns the arguments into the file to open, which may then be
					// opened by the frame.
					String openFile = IDEBase.prepareEnv(args);
					loadSystemConfig();
					RalbetixEE frame = new RalbetixEE(openFile);
					IDEBase.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(GV.appFrame, t);
					} catch (Exception e) {
						//
					}
					System.exit(0);
				}
			}
		});
	}

	@Override
	public String getProductName() {
		// The product name comes from the message resource, not from a constant, so it follows the
		// loaded language.
		return IdeSplMessage.get().getMessage("spl.productname");
	}

	@Override
	public String getReleaseDate() {
		return RELEASE_DATE;
	}

}
