/*
 * Desktop edition of the IDE frame, built on RalbetixSE. main runs the shared startup checks under
 * its own product id and name. It then applies system-config flags through initDesktopMode before
 * the frame is constructed. The first time the window is activated, it may start the Excel server.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class RalbetixDesk extends RalbetixSE {
	private static final long serialVersionUID = 1L;
	/**
	 * Guards startExcelServerOnce so the server start is attempted at most once per frame.
	 */
	private boolean excelStarted = false;

	/**
	 * 构造函数
	 * 
	 * @param openFile
	 *            准备打开的文件
	 */
	public RalbetixDesk(String openFile) {
		super(openFile);
	}

	@Override
	protected boolean exitCustom() {
		// Adds no exit condition of its own; the result is whatever the RalbetixSE chain decides.
		boolean isExit = super.exitCustom();
		if (!isExit) {
			return false;
		}
		return true;
	}

	/**
	 * 产品名称
	 * 
	 * @return 产品名称
	 */
	public String getProductName() {
		return IdeSplMessage.get().getMessage("esprocdesk.productname");
	}

	protected void windowActivated(WindowEvent e) {
		super.windowActivated(e);
		// Runs on every activation, but the excelStarted flag turns each call after the first into
		// a no-op.
		startExcelServerOnce();
	}

	private void startExcelServerOnce() {
		if (!excelStarted) {
			// Set before the start attempt, so a server start that throws is reported once and is
			// not retried on later activations.
			excelStarted = true;
			if (ConfigOptions.bAutoExcelServer
					&& GMSplSE.isOfficeAddinEnabled()) {
				try {
					ExcelServer.start();
				} catch (Throwable t) {
					GM.showException(t);
				}
			}
		}
	}

	/**
	 * Desktop defaults are set first, so they apply when there is no system config file or an
	 * attribute is absent.
	 */
	private static void applySystemConfig() {
		// 设为桌面版并启用 XLL
		GVSplSE.isDesktop = true;
		GVSplSE.isExcelXllEnabled = true;

		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			String sExcelApiEnabled = sysConfig
					.getAttrValue("isOfficeAddinEnabled");
			// Only a non-empty attribute overrides the default; Boolean.parseBoolean turns any
			// value other than "true" (any case) into false rather than throwing.
			if (StringUtils.isValidString(sExcelApiEnabled)) {
				try {
					GVSplSE.isOfficeAddinEnabled = Boolean
							.parseBoolean(sExcelApiEnabled);
				} catch (Exception ex) {
					GM.outputMessage(ex);
				}
			}

			String sExcelXllEnabled = sysConfig
					.getAttrValue("isExcelXllEnabled");
			if (StringUtils.isValidString(sExcelXllEnabled)) {
				try {
					GVSplSE.isExcelXllEnabled = Boolean
							.parseBoolean(sExcelXllEnabled);
				} catch (Exception ex) {
					GM.outputMessage(ex);
				}
			}
		}
	}

	public static void main(final String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		check(splashFile, ii == null ? null : ii.getImage(), true,
				IdeSplMessage.get().getMessage("esprocdesk.productname"),
				"esprocdesk", 4, "ralbetix_port");
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				SPL.initLNF();
				SPL.loadExtLibs();
				try {
					String openFile = SPL.prepareEnv(args);
					// Must run before the frame is created so the GVSplSE flags are in place for
					// code that reads them during construction.
					initDesktopMode();
					RalbetixDesk frame = new RalbetixDesk(openFile);
					SPL.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(t);
					} catch (Exception e) {
					}
					System.exit(0);
				}
			}
		});
	}

	public static final String RELEASE_DATE = "2024-09-24";

	/**
	 * Overrides the base class value, since static constants are not polymorphic.
	 */
	@Override
	public String getReleaseDate() {
		return RELEASE_DATE;
	}

	static void initDesktopMode() {
		applySystemConfig();
	}
}
